/*
 * Lists the app's private files together with the logger's log directory on a background thread.
 * Entries are sorted with app files first and each group newest first, and taps toggle selection
 * while the activity is in edit mode. A scan starts when the page becomes visible; if that happens
 * before an activity is attached, pendingScan defers it to onResume. The worker thread hands a
 * File array to mHandler, whose handleFiles rebuilds allDatas and the adapter on the handler's
 * thread. onDestroy deletes the mail folder on a new thread.
 */
package com.huawei.fusionhome.solarmate.activity.log;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.FileListAdapter;
import com.huawei.fusionhome.solarmate.entity.FileInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogForPhoneFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "LogForPhoneFragment";
    private View emptyView;
    // 显示用的变量
    private FileListAdapter adapter;
    private ListView listView;
    /**
     * Folder under the external storage root that onDestroy deletes recursively.
     */
    private final String MAIL_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "FusionHome" + File.separator + "mailFile";
    // 内部方法用的变量
    List<FileInfo> allDatas = new ArrayList<>();
    /**
     * Set when a scan is requested before an activity is attached; onResume consumes it.
     */
    private boolean pendingScan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_for_phone, container, false);
        listView = (ListView) view.findViewById(R.id.lv_log_list);
        emptyView = view.findViewById(R.id.ll_empty);
        emptyView.setVisibility(View.GONE);
        adapter = new FileListAdapter(getContext(), new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getAllLogs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans only if a deferred request exists and this page is still the visible one.
        if (pendingScan && getUserVisibleHint()) {
            pendingScan = false;
            getAllLogs();
        }
    }

    /**
     * If logDir cannot be listed and there are no app files, nothing is posted and the list stays
     * as it was. An existing but empty logDir with no app files also posts nothing.
     */
    private void getAllLogs() {
        // The context is captured once, before the thread starts, so the worker never calls
        // getActivity itself.
        final Context context = getActivity();
        if (context == null) {
            pendingScan = true;
            return;
        }
        new Thread() {
            @Override
            public void run() {
                List<File> tmpList = new ArrayList<>();
                String[] fileList = context.fileList(); //app files 下的路径
                File filesDir = context.getFilesDir();
                try {
                    String tmpAbsolPath = filesDir.getAbsolutePath();
                    if (fileList != null) {
                        for (String s : fileList) {
                            // Paths are built from the absolute files directory. An IOException
                            // skips all app files, but the logDir step below still runs.
                            File tmp = new File(tmpAbsolPath + File.separator + s);
                            if (tmp.exists()) {
                                Logger2.debug(TAG, "tmp :" + tmp.getCanonicalPath());
                                tmpList.add(tmp);
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger2.error(TAG, "getAllLogs exception");
                }
                File logDirFile = new File(Logger2.logDir);
                // If logDir lists null and no app files were found, the scan only logs. Otherwise
                // it posts when logDir cannot be listed but app files exist, or when logDir has
                // entries, or when app files exist. For example, two log files and no app files
                // post an array of two. Each listFiles call reads the directory again.
                if (logDirFile.listFiles() == null && tmpList.size() == 0) {
                    Logger2.info(TAG, "getAllLogs is null");
                } else if (logDirFile.listFiles() == null || logDirFile.listFiles().length > 0
                        || tmpList.size() > 0) {
                    Message message = Message.obtain();
                    File[] files = logDirFile.listFiles();
                    if (files != null) {
                        for (File tmpFile : files) {
                            tmpList.add(tmpFile);
                        }
                    }
                    File[] list = new File[tmpList.size()];
                    for (int i = 0; i < tmpList.size(); i++) {
                        list[i] = tmpList.get(i);
                    }
                    message.obj = list;
                    message.what = 0;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    // 模块内使用的Handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results are dropped if the fragment was detached meanwhile, since the sort in
            // handleFiles calls getActivity.
            if (msg.what == 0 && getActivity() != null) {
                File[] files = (File[]) msg.obj;
                handleFiles(files);
            }
        }
    };


    private void handleFiles(File[] files) {
        adapter.getFileList().clear();
        for (File file : files) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.file = file;
            allDatas.add(fileInfo);
        }
        Collections.sort(allDatas, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLocationThenTime((FileInfo) o1, (FileInfo) o2);
            }

            // Files under the app files directory rank 1, others 0, and nulls -1; rank2 - rank1
            // puts the higher rank first. For a log file (0) against an app file (1) it returns 1,
            // so the app file comes first. Equal ranks sort newest first.
            public int compareByLocationThenTime(FileInfo file1, FileInfo file2) {
                int rank1 = rankByLocation(file1);
                int rank2 = rankByLocation(file2);
                if (rank1 == rank2) {
                    long time1 = file1.file.lastModified();
                    long time2 = file2.file.lastModified();
                    return Long.compare(time2, time1);
                }
                return rank2 - rank1;
            }

            private int rankByLocation(FileInfo fileInfo) {
                if (fileInfo == null) {
                    return -1;
                }
                if (fileInfo.file == null) {
                    return -1;
                }
                String absolutePath = fileInfo.file.getAbsolutePath();
                if (absolutePath.startsWith(getActivity().getFilesDir().getAbsolutePath())) {
                    return 1;
                }
                return 0;
            }
        });
        adapter.setFileList(allDatas);
        // The empty view is attached only after a result arrives, so it stays hidden (GONE since
        // onCreateView) until a scan posts.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onClick(View v) {
        if(((LogManageActivity) getActivity()).getmViewPager().getCurrentItem() == 0){
            return;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long press is consumed with no action, so it does not also trigger onItemClick.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfo fileInfo = (FileInfo) parent.getItemAtPosition(position);
        // Selection toggles only while the activity reports edit mode.
        boolean isLongClick = ((LogManageActivity) getActivity()).isEditAble();
        if (isLongClick) {
            fileInfo.downloaded = !fileInfo.downloaded;
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the mail folder on a worker thread so the recursive file I/O stays off the main
        // thread; this runs on every destroy.
        new Thread() {
            @Override
            public void run() {
                SolarUtils.deleteRecursively(MAIL_PATH);
            }
        }.start();

    }
}
