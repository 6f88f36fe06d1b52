/*
 * Lists zip log files under a log directory on a background thread and shows them newest first in
 * a checkable list, with select-all, delete and share actions. onResume clears allDatas and starts
 * a thread that calls getFile. getFile walks the directory tree recursively and posts each
 * matching file to mHandler as MSG_UPDATE_DATA. After each directory it posts MSG_GET_ALL_DATA,
 * which dismisses the loading dialog, sorts and rebinds the list. Each FileInfo's downloaded flag
 * is the selection mark that delete, share, select-all and item clicks read and write.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.FileListAdapter;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.FileInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogForInverterFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Message codes: 0 means a directory level finished and the list should be sorted and rebound;
     * 1 carries one FileInfo in msg.obj to append.
     */
    private static final int MSG_GET_ALL_DATA = 0;
    private static final int MSG_UPDATE_DATA = 1;

    // 显示用的变量
    private FileListAdapter adapter;
    private ListView listView;

    // 内部方法用的变量
    List<FileInfo> allDatas = new ArrayList<>();

    /**
     * Shown by onResume and dismissed on MSG_GET_ALL_DATA; getFile posts that message once per
     * directory it visits, so dismiss can run several times per scan.
     */
    private Dialog dialog;

    // 模块内使用的Handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_ALL_DATA:
                    dialog.dismiss();
                    // Newest first: Long.compare(time2, time1) puts the larger lastModified
                    // earlier, so files modified at 100 and 200 end up ordered 200, 100.
                    Collections.sort(allDatas, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByModifiedDesc((FileInfo) o1, (FileInfo) o2);
                        }

                        public int compareByModifiedDesc(FileInfo file1, FileInfo file2) {
                            long time1 = file1.file.lastModified();
                            long time2 = file2.file.lastModified();
                            return Long.compare(time2, time1);
                        }
                    });
                    adapter.setFileList(allDatas);
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_DATA:
                    FileInfo fileInfo = (FileInfo) msg.obj;
                    allDatas.add(fileInfo);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Reports the listed item count to the activity after either message; getActivity
            // returns null once the fragment is detached, hence the check.
            LogManageActivity logManageActivity = (LogManageActivity) getActivity();
            if (logManageActivity != null) {
                logManageActivity.setiocon(adapter.getCount());
            }
        }
    };

    public FileListAdapter getogManageAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root and attachToRoot false, so the root view gets no layout params
        // from the container.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_log_for_phone, null, false);
        listView = (ListView) view.findViewById(R.id.lv_log_list);
        View emptyView = view.findViewById(R.id.ll_empty);
        listView.setEmptyView(emptyView);
        adapter = new FileListAdapter(getContext(), new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 如果分享完了，不自动刷新;
        if (!((LogManageActivity) getContext()).isSharepressed()) {
            // Cleared before scanning because MSG_UPDATE_DATA only appends; without this every
            // resume would duplicate the entries.
            allDatas.clear();
            dialog = DialogUtil.showLoadingDialog(getActivity());
            // 开一个新线程异步去做事，做完事以后，发一个消息给handler，然后操作
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File inverterLog = new File(LogActionNewActivity.LOG_PATH);
                    // The returned map list is ignored here; results reach the UI only through
                    // handler messages.
                    getFile(inverterLog);
                }
            }).start();
        }
    }

    /**
     * Scans the whole external storage root when it is mounted and returns one map per file found.
     * MSG_GET_ALL_DATA is posted even when storage is not mounted. If getCanonicalPath fails, file
     * stays null and getFile posts and returns null.
     */
    public List<Map<String, Object>> getList() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File file = null;
            try {
                file = new File(sdCardDir.getCanonicalPath());
            } catch (IOException e) {
                Logger2.error("LogForInverterFragment", "getList exception");
            }
            list = getFile(file);
        }

        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);

        return list;

    }

    /**
     * 遍历出文件夹下的所有的文件，不包括文件夹的名字
     *
     * @param f
     * @return aList
     */

    public List<Map<String, Object>> getFile(File f) {
        List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
        if (f == null) {
            mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
            return null;
        }
        // listFiles returns null when f is not a readable directory; both null cases still post
        // MSG_GET_ALL_DATA so the loading dialog is dismissed.
        File[] files = f.listFiles();
        if (files == null) {
            mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
            return null;
        }

        // Oldest first via FileTimeComparator, which sets the order in which entries are posted;
        // the handler's sort then reverses it for display.
        Arrays.sort(files, new FileTimeComparator());
        if ((f.canRead()) && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // 如果是文件夹,则递归
                    List<Map<String, Object>> subList = getFile(file);
                    if (subList != null) {
                        aList.addAll(subList);
                    }
                } else {
                    Map<String, Object> listItem = new HashMap();
                    // Every file gets a map entry holding its full path under "text_content", not
                    // only the zips that are shown.
                    listItem.put("text_content", file.getParent() + "/" + file.getName());
                    aList.add(listItem);
                    String fileName = file.getName();
                    // Only names ending in .zip that also contain an underscore are shown, e.g.
                    // "a_b.zip" is posted while "ab.zip" and "a_b.log" are not.
                    if (fileName.endsWith(".zip") && fileName.contains("_")) {
                        FileInfo tmpFile = new FileInfo();
                        tmpFile.file = file;
                        Message msg = Message.obtain();
                        msg.obj = tmpFile;
                        msg.what = MSG_UPDATE_DATA;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
        // Runs at the end of every call, including each recursive level, so the handler sorts and
        // rebinds after each directory finishes.
        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
        return aList;
    }

    /**
     * Marks every listed entry selected or unselected; the adapter redraws to show the marks.
     */
    public void onTitleRightClick(boolean isSelectAll) {
        for (FileInfo fileInfo : adapter.getFileList()) {
            fileInfo.downloaded = isSelectAll;
        }
        adapter.notifyDataSetChanged();
    }

    public void deleteFiles() {
        // Collects the selected entries first only to decide whether to show the hint toast or the
        // confirmation dialog.
        List<FileInfo> deleteFiles = new ArrayList<>();
        for (FileInfo fileInfo : adapter.getFileList()) {
            if (fileInfo.downloaded) {
                deleteFiles.add(fileInfo);
            }
        }
        if (deleteFiles.isEmpty()) {
            Toast.makeText(getActivity(), R.string.please_check_log, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.createTwoButtonDialog(getActivity(), "", getString(R.string.sure_delete_files), "", "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries whose delete fails are still removed from the list, because only
                // unselected entries go into remainFiles; a toast names each failed file.
                List<FileInfo> remainFiles = new ArrayList<>();
                for (FileInfo fileInfo : adapter.getFileList()) {
                    if (fileInfo.downloaded) {
                        boolean delete = fileInfo.file.delete();
                        if (!delete) {
                            Toast.makeText(getActivity(), fileInfo.file.getName() + getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        remainFiles.add(fileInfo);
                    }
                }
                allDatas = remainFiles;
                adapter.setFileList(allDatas);
                adapter.notifyDataSetChanged();
                LogManageActivity logManageActivity = (LogManageActivity) getActivity();
                logManageActivity.setIsOneC(false);

                // With nothing left, the activity shows its arrow and its item count is set to 0.
                if (allDatas.isEmpty()) {
                    logManageActivity.ivArrow.setVisibility(View.VISIBLE);
                    logManageActivity.setiocon(0);
                }
            }
        });

    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent carrying FileProvider content URIs for every selected
     * file. EXTRA_OUTPUT is overwritten on each pass, so it ends up holding the last selected URI.
     */
    public void shareFiles() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> shareFiles = new ArrayList<>();
        for (FileInfo fileInfo : adapter.getFileList()) {
            if (fileInfo.downloaded) {
                Uri uri = FileProvider.getUriForFile(getContext(), DeviceConfig.getFileProviderAuthority(), fileInfo.file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                shareFiles.add(uri);
            }
        }
        if (shareFiles.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.no_choose_any), Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFiles);
        // A generic binary MIME type lets any receiver that accepts arbitrary files appear in the
        // chooser.
        intent.setType("application/octet-stream");
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Orders files by ascending lastModified and returns only the sign of the difference, e.g.
     * times 300 and 100 give diff 200 and return 1, so the newer file sorts after the older one.
     */
    private static class FileTimeComparator implements Serializable, Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByLastModified((File) o1, (File) o2);
        }

        public int compareByLastModified(File file1, File file2) {
            long diff = file1.lastModified() - file2.lastModified();
            if (diff > 0)
                return 1;
            else if (diff == 0)
                return 0;
            else
                return -1;//如果 if 正数，说明o1>o2，返回1，交换位置；如果是负数，说明o1<o2，返回-1，不交换位置。
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClickLong(parent, view, position, id);
        // Returning true consumes the long press, so ListView does not also fire onItemClick and
        // the entry is toggled only once.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClickLong(parent, view, position, id);
    }

    /**
     * Toggles the clicked entry, then scans every entry to tell the activity whether all are
     * selected and whether any is. For example, three entries with one selected report false and
     * true.
     */
    private void onItemClickLong(AdapterView<?> parent, View view, int position, long id) {
        FileInfo fileInfo = (FileInfo) parent.getItemAtPosition(position);
        fileInfo.downloaded = !fileInfo.downloaded;
        adapter.notifyDataSetChanged();
        boolean isCheckAll = true;
        boolean isCheckOne = false;
        for (FileInfo fileInfo1 : adapter.getFileList()) {
            if (!fileInfo1.downloaded) {
                isCheckAll = false;
            }
            if (fileInfo1.downloaded) {
                isCheckOne = true;
            }

        }
        LogManageActivity activity = (LogManageActivity) getActivity();
        activity.handlerRightClick(isCheckAll, isCheckOne);
    }

    @Override
    public void onClick(View v) {
    }
}
