/*
 * Uploads a list of files one after another through a TransferTask and collects one FileItem per
 * file. upload and cancel post their work to the handler, and results, errors and progress reach
 * the listener through its own post. Each file's callback starts the next file, on success and on
 * most failures, and the list ends with onComplete holding every item. One failure code instead
 * stops the list and reports onError.
 */
package com.huawei.filetransfer.upload;

import android.os.Handler;

import com.huawei.upload.FileUploader;
import com.huawei.app.core.protocol.api.Protocol;
import com.huawei.util.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class FileListUploader {

    /**
     * Task for the file in progress; null before the first upload and after the list completes.
     */
    private TransferTask task;

    /**
     * Highest overall percent reported so far for the current list; reset to 0 when a list starts.
     */
    private int progress;

    private Handler handler;

    private UploadListener listener;

    private Protocol transport;

    public FileListUploader(Handler handler, Protocol transport) {
        this.handler = handler;
        this.transport = transport;
    }

    /**
     * Always returns 0, because the work runs later on the handler, so failures reach the caller
     * only through the listener.
     */
    public int upload(final List<FileInfo> files, final UploadListener callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startUpload(files, callback);
            }
        });

        return 0;
    }

    /**
     * Builds the items in list order and starts at index 0; an empty list completes at once with
     * an empty result.
     */
    private int startUpload(final List<FileInfo> files, UploadListener listener) {
        this.listener = listener;
        progress = 0;

        final List<FileItem> items = new ArrayList<FileItem>();
        for (FileInfo f : files) {
            FileItem item = new FileItem();
            item.setInfo(f);
            items.add(item);
        }

        uploadItem(items, 0);

        return 0;
    }

    /**
     * Stops only the current file's task and runs after any start already queued on the handler;
     * with no task it only logs.
     */
    public void cancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    Logger2.info("", "stop file list up load");
                    task.cancel();
                } else {
                    Logger2.info("", "");
                }
            }
        });
    }

    /**
     * Files run strictly one at a time, because each success or non-stopping failure calls back
     * here with index + 1; every file gets a fresh FileUploader that is given the transport before
     * start.
     */
    private void uploadItem(final List<FileItem> items, final Integer index) {
        if (index >= items.size()) {
            notifyComplete(items);
            task = null;
            return;
        }

        task = new FileUploader(handler);
        task.deliver(transport);

        final FileItem fileItem = items.get(index);
        FileInfo info = fileItem.getInfo();
        Logger2.info("", String.format("start download type:0x%02X, name: %s",
                info.getType(), info.getName()));

        task.start(info, new FileCallback(handler) {
            @Override
            public void onSuccess(byte[] data) {
                fileItem.setData(data);
                fileItem.setErrorCode(0);
                uploadItem(items, index + 1);
            }

            @Override
            public void onFailure(int errCode) {
                // This code ends the whole list through onError, so onComplete is not called and
                // later files are not attempted.
                if (131336 == errCode) {
                    notifyError(errCode);
                } else {
                    // The code is stored in errorCode, and data stays null, which marks the item as
                    // failed.
                    fileItem.setErrorCode(errCode);
                    uploadItem(items, index + 1);
                }
            }

            @Override
            public void onProgress(int progress, int completed, int total) {
                // Maps the file's own percent into its share of the list with integer division:
                // with 4 files, 50 percent on index 2 gives 200/4 + 50/4 = 50 + 12 = 62.
                int p = index * 100 / items.size() + progress / items.size();
                // Equal or lower values are dropped, so the listener sees only rising percentages.
                if (p > FileListUploader.this.progress) {
                    FileListUploader.this.progress = p;
                    notifyProgress(FileListUploader.this.progress);
                }
            }
        });
    }

    /**
     * The items go out as they are, with data set for successes and errorCode set for failures.
     */
    private void notifyComplete(final List<FileItem> items) {
        listener.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(items);
            }
        });
    }

    private void notifyError(final int errCode) {
        listener.post(new Runnable() {
            @Override
            public void run() {
                Logger2.info("", "err notify: " + errCode);
                listener.onError(errCode);
            }
        });
    }

    private void notifyProgress(final int percent) {
        listener.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }

}
