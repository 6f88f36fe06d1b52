/*
 * Compresses one file or a folder tree into a single zip archive, as a Runnable so it can run on
 * another thread. The constructor fixes the target folder and name and records the resulting path
 * in DeviceConfig before any compression. run() passes these to compress(), which opens the
 * archive, recurses through compressEntry, compressDirectory and compressFile, and reports through
 * ZipCallback.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件夹(或单个文件)
 */
public class ZipCompressor implements Runnable {

    private ZipCallback callback;
    private String zipPath;
    private String zipFileName;
    private File inputFile;

    public ZipCompressor(String zipPath, String zipFileName, File inputFile,
                         ZipCallback callback) {
        this.callback = callback;
        this.zipPath = zipPath;
        // Callers give the name without an extension; ".zip" is always appended.
        this.zipFileName = zipFileName + ".zip";
        this.inputFile = inputFile;
        try {
            Logger2.debug("ZipCompressing", "zipPath:" + zipPath + ",mZipFileName:" + this.zipFileName + ",mInputFile:" + this.inputFile.getCanonicalPath());
        } catch (IOException e) {
            Logger2.error("ZipCompressing", "getCanonicalPath IOException");
        }
        // The log zip path is recorded when the object is built, even if compression later fails
        // or never runs.
        DeviceConfig.setLogZipPath(this.zipPath + "/" + this.zipFileName);
    }

    /**
     * 压缩文件或文件夹
     */
    public void compress(String zipPath, String zipFileName, File inputFile) {
        String zipFname = "";
        BufferedOutputStream bo = null;
        ZipOutputStream out = null;
        try {
            File file = new File(zipPath);
            if (!file.exists()) {
                // A failed mkdirs is only logged; opening the output stream below then fails and
                // ends in onFailure.
                if (file.mkdirs()) {
                    Logger2.info("ZipCompressing", "zip mkdir success");
                } else {
                    Logger2.info("ZipCompressing", "zip mkdir failed");
                }
            }

            zipFname = zipPath + File.separator + zipFileName;
            out = new ZipOutputStream(new FileOutputStream(zipFname));
            bo = new BufferedOutputStream(out);
            compressEntry(out, inputFile, inputFile.getName(), bo);
        } catch (Exception e) {
            callback.onFailure();

            Logger2.error("ZipCompressing", "zip failed", e);
            return;
        } finally {

            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    Logger2.error("ZipCompressing", "bo.close IOException");
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger2.error("ZipCompressing", "out.close IOException");

                }
            }
        }
        // Reached only when no exception was caught here, after both streams have been closed in
        // finally.
        callback.onSuccess(zipFname);
    }

    private void compressEntry(ZipOutputStream out, File f, String base,
                               BufferedOutputStream bo) {
        if (f == null) {
            return;
        } else if (f.isDirectory()) { // 如果选的是多个文件或者是文件夹
            compressDirectory(out, f, bo);
            // 如果是一个压缩文件或者文件夹单独压缩
        } else {
            compressFile(out, f, base, bo);
        }
    }

    private void compressFile(ZipOutputStream out,
                              File f,
                              String base,
                              BufferedOutputStream bo) {
        FileInputStream fi = null;
        BufferedInputStream bi = null;
        try {
            ZipEntry ze = new ZipEntry(base);
            out.putNextEntry(ze);
            fi = new FileInputStream(f);
            bi = new BufferedInputStream(fi);
            int b = 0;
            // Bytes are copied one at a time through the buffered streams.
            while ((b = bi.read()) != -1) {
                bo.write(b);
            }
            // The buffered stream wraps the zip stream, so it is flushed before the next
            // putNextEntry. Otherwise this file's buffered bytes would land in the following
            // entry.
            bo.flush();
        } catch (Exception e) {
            Logger2.error("ZipCompressing", "zip failed", e);
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    Logger2.error("ZipCompressing", "zip failed", e);
                }
            }
            if (bi != null) {
                try {
                    bi.close();
                } catch (IOException e) {
                    Logger2.error("ZipCompressing", "zip failed", e);
                }
            }
        }
    }

    private void compressDirectory(ZipOutputStream out,
                                   File dir,
                                   BufferedOutputStream bo) {
        File[] fs = dir.listFiles();
        if (fs != null) {
            final int count = fs.length;
            // An empty folder still writes one entry instead of none.
            if (fs.length == 0) {
                try {
                    out.putNextEntry(new ZipEntry(""));
                } catch (IOException e) {
                    Logger2.error("ZipCompressing", "zip failed", e);
                }
            }
            for (int i = 0; i < count; i++) {
                Logger2.info("ZipCompressing filename", fs[i].getName());
                // Each child is passed its own name as the entry name, so entries carry no parent
                // folder path.
                compressEntry(out, fs[i], fs[i].getName(), bo);
                // Progress is i*100/(count-1): with five files it logs 0, 25, 50, 75 and 100. The
                // count > 1 test keeps a single file from dividing by zero.
                if (count > 1)
                    Logger2.info("ZipCompressing", " progress = " + i * 100 / (count - 1));

            }
        }
    }


    @Override
    public void run() {
        compress(zipPath, zipFileName, inputFile);
    }

    public interface ZipCallback {
        void onSuccess(String filename);

        void onFailure();
    }
}
