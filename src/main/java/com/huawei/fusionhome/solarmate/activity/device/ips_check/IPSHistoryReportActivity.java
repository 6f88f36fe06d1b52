/*
 * Lists the report files found under LogActionNewActivity.LOG_PATH and lets the user open, delete
 * or share them. Background threads walk that directory with getFile while holding the lock on
 * list, filling chooseFiles and list, and getFile posts MSG_GET_ALL_DATA so that mHandler rebuilds
 * the rows on the main thread. Each row is a ListItemView bound to one FileInfo, and that object's
 * selected flag is the only selection state. Row checkboxes flip the flag, the delete and share
 * handlers read it, and select-all rescans the directory with every flag set or cleared. After a
 * delete the directory is scanned again, so the rows are rebuilt from what remains on disk.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.log.LogActionNewActivity;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.FileInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPSHistoryReportActivity extends MateBaseActivity implements View.OnClickListener{


    private TextView tvTitleCenter;
    private ImageView ivBack;
    private TextView tvFileDelete;
    private TextView tvFileShare;
    private ImageView ivSelectAll;
    /**
     * Tracks whether the header select-all box is shown checked. MSG_SELECT_ALL_DATA reads it to
     * choose which way to toggle, and msgAllSelect and an empty rebuild reset it.
     */
    private boolean isSelectAll;
    private LinearLayout llContainer;

    /**
     * Holds the report files from the latest scan. Scan threads append to it and the main thread
     * copies it, hence the synchronized wrapper. Each scan clears it first while holding the lock
     * on list.
     */
    private List<FileInfo> chooseFiles = Collections.synchronizedList(new ArrayList<FileInfo>());
    /**
     * Holds the rows currently shown, in chooseFiles order as of the last rebuild. The delete,
     * share and select-all counts all read the selection through these rows.
     */
    private List<ListItemView> itemViews = new ArrayList<>();
    /**
     * Holds one map per scanned file, with the full path under text_content. It is also the lock
     * that keeps two scans from clearing and refilling the shared lists at the same time.
     */
    private List<Map<String,Object>> list = new ArrayList<>();
    private static final int MSG_GET_ALL_DATA = 0;
    private static final int MSG_DELECT_SELECT_DATA = 1;
    private static final int MSG_SHARE_SELECT_DATA = 2;
    private static final int MSG_SELECT_ALL_DATA = 3;
    private static final int MSG_IS_ALL_SELLECT = 4;

    /**
     * Runs on the main thread, so every view change goes through here. Scan threads and click
     * handlers only send message codes.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_GET_ALL_DATA:
                    llContainer.removeAllViews();
                    itemViews.clear();
                    // Builds the rows from a copy of chooseFiles rather than from the list the
                    // scan threads fill. Every rebuild replaces all rows, so each row's checkbox
                    // state comes from its FileInfo.selected.
                    List<FileInfo> allChooseFiles = new ArrayList<>();
                    allChooseFiles.addAll(chooseFiles);
                    if (allChooseFiles.size() > 0) {
                        for(FileInfo fileInfo: allChooseFiles){
                            ListItemView itemView = new ListItemView(IPSHistoryReportActivity.this, fileInfo);
                            itemViews.add(itemView);
                            llContainer.addView(itemView);
                        }
                    }
                    if (itemViews.size() == 0) {
                        ivSelectAll.setImageResource(R.drawable.check_box_normal);
                        isSelectAll = false;
                    }
                    break;
                case MSG_DELECT_SELECT_DATA:
                    if (itemViews.size() > 0) {
                        // Counts the selected rows. With none selected it only shows a hint;
                        // otherwise it asks for confirmation before deleting anything.
                        int number = 0;
                        for (int i = 0; i < itemViews.size(); i++) {
                            FileInfo fileInfo = itemViews.get(i).getChooseFile();
                            number = getSelectCount(number, fileInfo);
                        }
                        if (number == 0) {
                            Toast.makeText(IPSHistoryReportActivity.this, R.string.please_check_report, Toast.LENGTH_SHORT).show();
                        } else {
                            DialogUtil.createTwoButtonDialog(IPSHistoryReportActivity.this, "", getString(R.string.sure_delete_files), "", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes every selected file. A failed delete shows a toast
                                    // with the file name, and the loop goes on with the rest.
                                    for (int i = 0; i < itemViews.size(); i++) {
                                        FileInfo fileInfo = itemViews.get(i).getChooseFile();
                                        if (fileInfo.selected) {
                                            if (!fileInfo.file.delete()) {
                                                Toast.makeText(IPSHistoryReportActivity.this, fileInfo.file.getName() + getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                    // Rescans off the main thread with nothing selected, so the
                                    // rows of deleted files disappear and the remaining rows come
                                    // back unchecked.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (list) {
                                                list.clear();
                                                chooseFiles.clear();
                                                getFile(new File(LogActionNewActivity.LOG_PATH), false);
                                            }
                                        }
                                    }).start();
                                }
                            });
                        }
                    }

                    break;
                case MSG_SHARE_SELECT_DATA:
                    if (itemViews.size() > 0) {
                        int number = 0;
                        for (int i = 0; i < itemViews.size(); i++) {
                            FileInfo fileInfo = itemViews.get(i).getChooseFile();
                            number = getSelectCount(number, fileInfo);
                        }

                        if (number == 0) {
                            Toast.makeText(IPSHistoryReportActivity.this, R.string.please_check_report, Toast.LENGTH_SHORT).show();
                        } else {

                            // When access_type is 1, the user is first warned about data charges.
                            // The middle button opens Wi-Fi settings instead of sharing, and any
                            // other button in that dialog shares. Otherwise sharing starts at
                            // once.
                            if (PreferencesUtils.getInstance().getInt("access_type") == 1) {
                                DialogUtil.createNetworkSettingsDialog(IPSHistoryReportActivity.this, getString(R.string.tip_title),
                                        getString(R.string.fh_send_mail_charge_confirm),
                                        "", "", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (v.getId() == R.id.btn_pos_middle) {
                                                    context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                } else {
                                                    shareFiles();
                                                    Logger2.info(TAG, "User confirms sending mail!");
                                                }
                                            }
                                        }, true);
                            } else {
                                shareFiles();
                            }


                        }
                    }

                    break;
                case MSG_SELECT_ALL_DATA:
                    // With no rows there is nothing to toggle, so the header stays as it is.
                    if (itemViews.size() == 0) {
                        return;
                    }

                    // Toggles the header and rescans with the new state as isAll. Every FileInfo
                    // is recreated already checked or unchecked, instead of the existing rows
                    // being edited in place.
                    if (!isSelectAll) {
                        ivSelectAll.setImageResource(R.drawable.check_box_select);
                        isSelectAll = true;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (list) {
                                    list.clear();
                                    chooseFiles.clear();
                                    getFile(new File(LogActionNewActivity.LOG_PATH),true);
                                }
                            }
                        }).start();
                    } else {
                        ivSelectAll.setImageResource(R.drawable.check_box_normal);
                        isSelectAll = false;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (list) {
                                    list.clear();
                                    chooseFiles.clear();
                                    getFile(new File(LogActionNewActivity.LOG_PATH),false);
                                }
                            }
                        }).start();
                    }
                    break;
                case MSG_IS_ALL_SELLECT:
                    msgAllSelect();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the header checkbox in step with the rows: it is checked only when the selected count
     * equals the row count. For example, 3 of 3 checks it and 2 of 3 clears it. With no rows it
     * changes nothing.
     */
    private void msgAllSelect() {
        if (itemViews.size() > 0) {
            int number = 0;
            for(int i =0; i<itemViews.size(); i++){
                FileInfo fileInfo = itemViews.get(i).getChooseFile();
                number = getSelectCount(number, fileInfo);
            }
            if (number == itemViews.size()) {
                ivSelectAll.setImageResource(R.drawable.check_box_select);
                isSelectAll = true;
            } else {
                ivSelectAll.setImageResource(R.drawable.check_box_normal);
                isSelectAll = false;
            }
        }
    }

    /**
     * Returns number plus one when the file is selected, otherwise number unchanged. Callers fold
     * it over the rows to count selections.
     */
    private int getSelectCount(int number, FileInfo fileInfo) {
        if (fileInfo.selected) {
            number++;
        }
        return number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ips_history_report);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();

        // First scan, with nothing selected. It runs off the main thread because it walks the file
        // system, and the rows appear when getFile posts MSG_GET_ALL_DATA.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (list) {
                    list.clear();
                    chooseFiles.clear();
                    getFile(new File(LogActionNewActivity.LOG_PATH), false);
                }
            }
        }).start();

    }

    private void initView() {
        tvTitleCenter = findViewById(R.id.center_text);
        tvTitleCenter.setText(R.string.ips_history_report);
        ivBack = findViewById(R.id.iv_arrow);
        ivBack.setOnClickListener(this);

        ivSelectAll = findViewById(R.id.sel_all_image);
        ivSelectAll.setOnClickListener(this);
        tvFileDelete = findViewById(R.id.tv_file_delete);
        tvFileDelete.setOnClickListener(this);
        tvFileShare = findViewById(R.id.tv_file_share);
        tvFileShare.setOnClickListener(this);
        llContainer = findViewById(R.id.ll_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shares every selected file through a chooser as application/octet-stream. Each file becomes
     * a content URI from the app's FileProvider authority so that the receiving app can read it.
     */
    public void shareFiles() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for(int i =0; i<itemViews.size(); i++){
            FileInfo fileInfo = itemViews.get(i).getChooseFile();
            if (fileInfo.selected) {
                Uri apkUri = FileProvider.getUriForFile(SolarApplication.getContext(), DeviceConfig.getFileProviderAuthority(), fileInfo.file);
                // EXTRA_OUTPUT is overwritten on each pass, so it ends up holding the URI of the
                // last selected row. The full set goes in EXTRA_STREAM.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, apkUri);
                imageUris.add(apkUri);
            }
        }

        // With no selected row, only a toast is shown and no chooser opens.
        if(imageUris.size() == 0){
            Toast.makeText(IPSHistoryReportActivity.this, getString(R.string.no_choose_any), Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        intent.setType("application/octet-stream");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }


    /**
     * Walks the directory recursively, newest files first, and adds every .html report to chooseFiles.
     */
    public List<Map<String, Object>> getFile(File f,final boolean isAll) {
        // Returns null for a null directory or one that cannot be listed, and in that case posts
        // no refresh message.
        if (f == null) {
            return null;
        }
        File[] files = f.listFiles();
        if(files == null) {
            return null;
        }

        // Sorts newest first. With file1 modified at 100 and file2 at 200, k is 100 and the result
        // 1 puts file2 ahead. Directories and files are mixed in this order, so recursion visits
        // each subfolder where it falls among the files.
        Arrays.sort(files, new Comparator(){
            public int compare(Object o1, Object o2) {
                return compareByLastModified((File)o1,(File)o2);
            }
            public int compareByLastModified(File file1, File file2){
                long k = file2.lastModified() - file1.lastModified();
                if(k > 0){
                    return 1;
                }else if(k == 0){
                    return 0;
                }else {
                    return -1;
                }
            }

        });

        // An unreadable or empty directory adds nothing but still posts the refresh below.
        if (f.canRead() && files.length>0){
            int size = files.length;
            for (int i =0; i<size; i++){
                File fs = files[i];
                if (fs.isDirectory()){
                    List<Map<String, Object>> list1 = getFile(fs,isAll);
                    if (list1 != null) {
                        list.addAll(list1);
                    }
                } else{
                    // Records every file of any type in list. Only files whose lowercase name
                    // contains .html anywhere in it become selectable reports, and each starts
                    // with the isAll selection.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("text_content", fs.getParent()+"/"+fs.getName());
                    list.add(map);

                    if(fs.getName().toLowerCase().contains(".html")) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.file = fs;
                        fileInfo.selected = isAll;
                        chooseFiles.add(fileInfo);
                    }

                }
            }
        }

        // Posted at the end of each directory level, so one scan of nested folders rebuilds the
        // rows several times, the last time after the top level finishes.
        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
        // Returns the field list itself, not a list built for this call.
        return list;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_arrow) {
            finish();
        } else if (id == R.id.tv_file_delete) {
            mHandler.sendEmptyMessage(MSG_DELECT_SELECT_DATA);
        } else if (id == R.id.tv_file_share) {
            mHandler.sendEmptyMessage(MSG_SHARE_SELECT_DATA);
        } else if (id == R.id.sel_all_image) {
            mHandler.sendEmptyMessage(MSG_SELECT_ALL_DATA);
        }
    }

    /**
     * One row, bound to one FileInfo. It holds the same object that chooseFiles held, so toggling
     * its checkbox changes what delete, share and the header count see.
     */
    public class ListItemView extends FrameLayout {

        private FileInfo mChooseFile;
        private Context mContext;
        private TextView tvFileName;
        private TextView tvFileSize;
        private TextView tvFileTime;
        private ImageView cbChoosed;
        private LinearLayout llItem;
        private TextView tvFilePath;

        public ListItemView(Context context, final FileInfo fileInfo) {
            super(context);
            mContext = context;
            mChooseFile = fileInfo;
            View v = LayoutInflater.from(context).inflate(R.layout.ips_history_item, this);
            tvFileName = v.findViewById(R.id.tv_name);
            tvFileSize = v.findViewById(R.id.tv_size);
            tvFileTime = v.findViewById(R.id.tv_time);
            cbChoosed = v.findViewById(R.id.iv_checkbox);
            tvFilePath = v.findViewById(R.id.tv_path);
            llItem = v.findViewById(R.id.ll_item);

            tvFileName.setText(fileInfo.file.getName());
            tvFileTime.setText(SolarUtils.formatDate(fileInfo.file.lastModified()));
            long size = fileInfo.file.length();
            String fileSize = "";
            // Picks the unit by size. Below 1024 bytes it shows whole bytes, for example 500B.
            // 1536 bytes passes 1.5 with the pattern ###.00 and a KB suffix. From 1048576 bytes up
            // it divides twice and uses M.
            if (size < 1024) {
                fileSize = size + "B";
            } else {
                fileSize = size < 1024 * 1024 ? SolarUtils.formatDecimal(new BigDecimal(size / 1024d), "###.00") + "KB" : SolarUtils.formatDecimal(new BigDecimal(size / 1024d / 1024d), "###.00") + "M";
            }
            tvFileSize.setText(fileSize);

            String path = fileInfo.file.getAbsolutePath();
            // Shows a short folder label. For /storage/emulated/0/Logs/ips/a.html, the part from
            // emulated splits into emulated, 0, Logs, ips and a.html; with more than three parts
            // the label is Logs/ips, and with three or fewer it is the last part. Other absolute
            // paths start with /, so the first split piece is empty and /sdcard/x/a.html gives
            // /sdcard.
            if (path.toLowerCase().contains("emulated")) {
                String[] path2 = path.substring(path.toLowerCase().indexOf("emulated")).split("/");
                path = path2.length > 3 ? path2[2] + "/" + path2[3] : path2[path2.length - 1];
            } else {
                path = path.split("/")[0] + "/" + path.split("/")[1];
            }

            tvFilePath.setText(path);

            if (fileInfo.selected) {
                cbChoosed.setImageResource(R.drawable.check_box_select);
            } else {
                cbChoosed.setImageResource(R.drawable.check_box_normal);
            }

            // Flips the shared selected flag and the icon together, then asks the handler to
            // recheck whether every row is now selected.
            cbChoosed.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChooseFile.selected) {
                        cbChoosed.setImageResource(R.drawable.check_box_normal);
                        mChooseFile.selected = false;
                    } else {
                        cbChoosed.setImageResource(R.drawable.check_box_select);
                        mChooseFile.selected = true;
                    }

                    mHandler.sendEmptyMessage(MSG_IS_ALL_SELLECT);
                }
            });

            llItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the report view with only the file name; the full path is not passed.
                    Intent intent = new Intent(mContext, IPSCheckReportActivity.class);
                    intent.putExtra("reportName",mChooseFile.file.getName());
                    startActivity(intent);
                }
            });
        }

        public FileInfo getChooseFile() {
            return mChooseFile;
        }
    }

}
