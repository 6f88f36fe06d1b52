/*
 * Stand-in for the maker's secure SDK unzip helper (not served); the class and method names are
 * the ones its caller (ZipUtils) uses.
 */
package com.huawei.secure.android.common.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips an archive without letting it escape the target directory or grow without bound.
 */
public class d {
    private d() {
    }

    /**
     * Extracts zipPath into targetDir. An entry whose path leaves targetDir ("../", absolute
     * paths), more than maxEntries entries, or more than maxBytes of extracted data fail the
     * whole unzip: whatever was written is deleted and false is returned, as on a read error.
     *
     * @param overwrite whether files already in targetDir may be replaced; if not, such an entry
     *                  fails the unzip
     * @return true when every entry was extracted
     * @throws c when a path is empty or a limit is not positive
     */
    public static boolean a(String zipPath, String targetDir, long maxBytes, int maxEntries, boolean overwrite)
            throws c {
        if (zipPath == null || zipPath.isEmpty() || targetDir == null || targetDir.isEmpty()) {
            throw new c("zip file and target directory are required");
        }
        if (maxBytes <= 0 || maxEntries <= 0) {
            throw new c("limits must be positive");
        }
        List<File> written = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            File target = new File(targetDir).getCanonicalFile();
            if (!target.isDirectory() && !target.mkdirs()) {
                return false;
            }
            String targetPrefix = target.getPath() + File.separator;
            long total = 0;
            int count = 0;
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (++count > maxEntries) {
                    return fail(written);
                }
                File out = new File(target, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(targetPrefix)) {
                    return fail(written);
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        return fail(written);
                    }
                    continue;
                }
                if (out.exists() && !overwrite) {
                    return fail(written);
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return fail(written);
                }
                written.add(out);
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        total += len;
                        if (total > maxBytes) {
                            os.close();
                            return fail(written);
                        }
                        os.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return fail(written);
        }
    }

    private static boolean fail(List<File> written) {
        for (File file : written) {
            if (file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
        }
        return false;
    }
}
