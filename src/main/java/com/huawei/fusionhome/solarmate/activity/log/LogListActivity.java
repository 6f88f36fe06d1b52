/*
 * Lists zip log files found on external storage for the current inverter and lets the user mark,
 * delete or share them. Each onResume clears allDatas and starts a worker thread that walks
 * storage through getList and getFile. Every matching file is posted to mHandler as
 * MSG_UPDATE_DATA and appended on the main thread. A final MSG_GET_ALL_DATA then dismisses the
 * loading dialog and binds allDatas to the adapter. Marking uses the FileInfo downloaded flag:
 * item taps toggle it, the title bar's select-all sets it on every entry, leaving edit mode clears
 * it, and the delete and share buttons act on every marked entry.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.FileInfo;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogListActivity extends MateBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * The worker thread sends this one message after the scan to end loading; MSG_UPDATE_DATA is
     * sent once for each matching file.
     */
    private static final int MSG_GET_ALL_DATA = 0;
    private static final int MSG_UPDATE_DATA = 1;
    private static final String TAG = LogListActivity.class.getSimpleName();

    private Context mContext;

    /**
     * listView展示文件部分
     **/
    private ListView fileList;
    private LogListActivity.FileItemAdapter fileItemAdapter;
    private String logPath;
    private boolean editAble = false;

    /**
     * This list is changed only from the main thread, through mHandler, onResume and the delete
     * confirm. After the first MSG_GET_ALL_DATA the adapter holds this same list object.
     */
    ArrayList<FileInfo> allDatas = new ArrayList<>();

    /***底部区域菜单*/
    private LinearLayout llFileAction;
    private TextView tvDelete;
    private TextView tvShare;
    private Dialog dialog;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. So messages from the scanning thread are handled where views may be
     * touched.
     */
    private Handler mHandler = new Handler() {


        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_ALL_DATA:
                    // The dialog is created at the end of onCreate, which runs before onResume
                    // starts any scan, so it exists by the time this message arrives.
                    dialog.dismiss();
                    // setItems stores the reference, not a copy, so later adds and the delete's
                    // removeAll show through the adapter. Until this runs, the adapter's items are
                    // null and getCount reports 0, so files added by earlier MSG_UPDATE_DATA
                    // messages stay hidden.
                    fileItemAdapter.setItems(allDatas);
                    fileItemAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_DATA:
                    // Appends one scanned file. It is drawn at once only if the adapter is already
                    // bound to allDatas.
                    allDatas.add((FileInfo) msg.obj);
                    fileItemAdapter.notifyDataSetChanged();
                    break;
            }

            if (fileItemAdapter.getCount() == 0) {
                llFileAction.setVisibility(View.GONE);
            }

            if (fileItemAdapter.getCount() == 0) {
                llFileAction.setVisibility(View.VISIBLE);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;

        initTitle(this, getResources().getString(R.string.log_list), null, null);
        fileList = (ListView) findViewById(R.id.file_list);
        // The empty view shows whenever the adapter count is 0, which includes the time before the
        // first MSG_GET_ALL_DATA.
        fileList.setEmptyView(findViewById(R.id.ll_empty));
        fileList.setOnItemClickListener(this);

        /**
         * 此处获取上一个页面传递过来的文件下载路径
         */
        try {
            logPath = getIntent().getStringExtra("logSavePath");
        } catch (Exception e) {
            Logger2.error(TAG, "getStringExtra error ", e);
        }

        fileItemAdapter = new LogListActivity.FileItemAdapter();
        fileList.setAdapter(fileItemAdapter);

        llFileAction = (LinearLayout) findViewById(R.id.file_action);
        tvDelete = (TextView) findViewById(R.id.tv_delete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<FileInfo> selected = new ArrayList<>();

                // Marked files are collected in this loop and deleted from disk only after the
                // user confirms.
                for (FileInfo fileInfo : allDatas) {
                    if (fileInfo.downloaded) {
                        selected.add(fileInfo);
                    }
                }

                if (selected.size() == 0) {
                    Toast.makeText(LogListActivity.this, R.string.no_choose_any, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Title and button labels are passed empty; the listener below runs when the user
                // confirms.
                DialogUtil.createTwoButtonDialog(mContext, "", getString(R.string.sure_delete_files), "", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirm button deletes the marked files, drops the marked entries from
                        // the list and hides the action bar. A failed delete only shows a toast.
                        for (FileInfo fileInfo : selected) {
                            if (!fileInfo.file.delete()) {
                                Toast.makeText(LogListActivity.this, fileInfo.file.getName() + getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                        allDatas.removeAll(selected);
                        fileItemAdapter.setItems(allDatas);
                        fileItemAdapter.notifyDataSetChanged();
                        llFileAction.setVisibility(View.GONE);
                    }
                });
            }
        });
        tvShare = (TextView) findViewById(R.id.tv_share);
        tvShare.setText(getString(R.string.share));
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> imageUris = new ArrayList<>();

                for (FileInfo fileInfo : allDatas) {
                    if (fileInfo.downloaded) {
                        // The content URI is built under the authority from DeviceConfig.
                        // FileProvider throws IllegalArgumentException if the file lies outside
                        // the paths that authority is configured for.
                        Uri uri = FileProvider.getUriForFile(mContext, DeviceConfig.getFileProviderAuthority(), fileInfo.file);
                        // Each call replaces the previous "output" value, so only the last marked
                        // file's URI stays there. The full set goes into EXTRA_STREAM below.
                        shareIntent.putExtra("output", uri);
                        imageUris.add(uri);
                    }
                }

                if (imageUris.size() == 0) {
                    Toast.makeText(LogListActivity.this, R.string.no_choose_any, Toast.LENGTH_SHORT).show();
                    return;
                }

                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                // One generic binary MIME type is declared for all attached files.
                shareIntent.setType("application/octet-stream");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        });

        // Created last in onCreate. It is dismissed only by the MSG_GET_ALL_DATA branch of
        // mHandler.
        dialog = DialogUtil.showLoadingDialog(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan walks all of external storage, so it runs off the main thread. Each resume
        // starts another scan, and its results are added to allDatas, which is cleared first.
        allDatas.clear();
        // The adapter may share this list from an earlier scan, so it is notified to drop the
        // cleared rows before the new scan posts results.
        fileItemAdapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getList();
            }
        }).start();
    }

    /**
     * Sets up the title bar. The right button switches edit mode, and the left button either marks
     * every entry or closes the screen. onCreate passes null for both callbacks, so the default
     * left handler below is used.
     */
    public void initTitle(Activity ct, String center, View.OnClickListener rightButtonCallback, View.OnClickListener leftButtonCallBack) {
        final TextView left = (TextView) ct.findViewById(R.id.left_text);
        TextView center_tv = (TextView) ct.findViewById(R.id.center_text);
        final TextView rightButton = (TextView) ct.findViewById(R.id.right_text);
        rightButton.setText(R.string.edit);
        //编辑按钮
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips edit mode, and every listed entry's selected flag follows it.
                editAble = !editAble;
                Iterator<FileInfo> iterator = fileItemAdapter.getItems().iterator();
                while (iterator.hasNext()) {
                    FileInfo next = iterator.next();
                    // getView draws the mark from downloaded, not from selected, so this loop
                    // changes no row image.
                    next.selected = editAble;
                }
                fileItemAdapter.notifyDataSetChanged();
                if (editAble) {
                    llFileAction.setVisibility(View.VISIBLE);
                    rightButton.setText(R.string.cancel_edit);
                    left.setText(R.string.choose_all);
                } else {
                    // Leaving edit mode clears the mark on every entry, so delete and share find
                    // nothing until entries are marked again.
                    iterator = fileItemAdapter.getItems().iterator();
                    while (iterator.hasNext()) {
                        FileInfo next = iterator.next();
                        next.downloaded = false;
                    }

                    llFileAction.setVisibility(View.GONE);
                    rightButton.setText(R.string.edit);
                    left.setText(R.string.cancel);
                }
            }
        });
        rightButton.setTextColor(getResources().getColor(R.color.actionsheet_blue));

        if (leftButtonCallBack == null) {
            //左侧按钮
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode this acts as select-all by marking every entry and showing the
                    // action bar. Outside edit mode it closes the screen.
                    if (editAble) {
                        Iterator<FileInfo> iterator = fileItemAdapter.getItems().iterator();
                        while (iterator.hasNext()) {
                            FileInfo next = iterator.next();
                            next.downloaded = true;
                        }
                        fileItemAdapter.notifyDataSetChanged();
                        llFileAction.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                }
            });
        } else {
            left.setOnClickListener(leftButtonCallBack);
        }

        center_tv.setText(center);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo fileInfo = (FileInfo) parent.getItemAtPosition(position);
        // Taps toggle the mark whether or not edit mode is on, and delete and share use these
        // marks directly.
        fileInfo.downloaded = !fileInfo.downloaded;
        fileItemAdapter.notifyDataSetChanged();
    }

    /**
     * 此处为获取本地文件信息
     **/
    public List<Map<String, Object>> getList() {
        List<Map<String, Object>> result = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = Environment.getExternalStorageDirectory();
            File filea = null;
            try {
                // Resolves the storage root to its canonical path. On IOException filea stays
                // null, getFile returns an empty list, and only the finishing message is sent.
                filea = new File(file.getCanonicalPath());
            } catch (IOException e) {
                Logger2.error(TAG, "getList exception");
            }
            result = getFile(filea);
        }
        // Sent even when storage is not mounted or the path could not be resolved, so the loading
        // dialog is dismissed once the scan returns.
        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);

        return result;
    }

    /**
     * Walks the tree depth-first, recursing into each subdirectory. It returns one map per file,
     * holding its full path under "text_content", for every file whether or not it matches the log
     * filter.
     */
    public List<Map<String, Object>> getFile(File targetFile) {
        List<Map<String, Object>> files = new ArrayList<>();

        // A null or unreadable directory yields an empty list, which ends that branch of the
        // recursion.
        if (targetFile == null || !targetFile.canRead()) {
            return files;
        }

        if (targetFile.listFiles() == null || targetFile.listFiles().length <= 0) {
            return files;
        }

        for (File f : targetFile.listFiles()) {
            if (f.isDirectory()) {
                files.addAll(getFile(f));
            } else {
                Map<String, Object> map = new HashMap<>();
                // The map is added before the name filter, so non-matching files appear in the
                // returned list too.
                map.put("text_content", f.getParent() + "/" + f.getName());
                files.add(map);

                String name = f.getName();
                // The ESN is read from preferences again for each file visited.
                String esn = PreferencesUtils.getInstance().getString("inverter_esn");

                if (SolarUtils.isDemoUser()) {
                    esn = "templog";
                }

                String pattern = "^.*?\\.(zip)$";
                // A name is kept only if it ends in ".zip", contains the ESN and is exactly 19
                // characters longer than the ESN. For the demo ESN "templog" (7 characters), a
                // match must be 26 characters long, for example 15 further characters plus
                // "templog" plus ".zip".
                if (!name.matches(pattern) || !name.contains(esn) || name.length() != 19 + esn.length()) {
                    continue;
                }

                FileInfo fileInfo = new FileInfo();
                fileInfo.file = f;
                // Message.obtain takes a pooled message. It is posted from the worker thread, and
                // the main-thread handler adds the FileInfo to allDatas.
                Message message = Message.obtain();
                message.obj = fileInfo;
                message.what = MSG_UPDATE_DATA;
                mHandler.sendMessage(message);
            }
        }

        return files;
    }

    /**
     * Renders FileInfo rows from a list reference set through setItems. A null list counts as
     * empty.
     */
    private class FileItemAdapter extends BaseAdapter {
        private ArrayList<FileInfo> items;

        public ArrayList<FileInfo> getItems() {
            return items;
        }

        public void setItems(ArrayList<FileInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // There is no bounds or null check. The ListView only asks for positions below
            // getCount.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views so a recycled row skips repeated findViewById calls.
         */
        class ViewHolder {
            public TextView typeName;
            public TextView fileSize;
            public ImageView typeImg;
            public ImageView chooseImg;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder = null;
            // A null convertView means a new row must be inflated. Otherwise the holder stored in
            // its tag is reused.
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(mContext).inflate(R.layout.file_item, null, false);

                holder.typeName = (TextView) v.findViewById(R.id.type_name);
                holder.typeImg = (ImageView) v.findViewById(R.id.type_img);
                holder.chooseImg = (ImageView) v.findViewById(R.id.choose_img);
                holder.fileSize = (TextView) v.findViewById(R.id.file_size);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            FileInfo projectInfo = items.get(position);
            // The check image follows the downloaded mark, so toggling it and notifying redraws
            // the row.
            if (projectInfo.downloaded) {
                holder.chooseImg.setImageResource(R.drawable.choise);
            } else {
                holder.chooseImg.setImageResource(R.drawable.no_choise);
            }

            if (projectInfo != null) {
                holder.typeName.setText(projectInfo.file.getName());
                holder.typeImg.setImageResource(R.drawable.ic_document_box);
                // The length is in bytes, so a 2048-byte file shows "2048" followed by the bytes
                // label.
                holder.fileSize.setText(projectInfo.file.length() + getString(R.string.bytes));
            }
            return v;
        }
    }
}
