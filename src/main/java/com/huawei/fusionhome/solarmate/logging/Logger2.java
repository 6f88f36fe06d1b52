/*
 * Collects app log entries in memory and appends them to dated text files under logDir. Each
 * public logging method tags the entry with the calling file and line, usually prefixes the stored
 * user name, and echoes it to Android's Log except for debug. It then passes the entry to
 * appendLogEntry, which formats it into the 20-slot shortTermBuffer. When that buffer reaches 20
 * entries, or after an error or logException carrying a Throwable, flushRecentLogs snapshots and
 * clears it and hands the lines to a background thread that appends them to the current file.
 * Files are rotated at 1,024,000 bytes, the oldest are deleted while the directory exceeds 150 MB,
 * and error-level methods record nothing unless SolarUtils.isLogComplete() is true.
 */
package com.huawei.fusionhome.solarmate.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.util.log.Logger2.LogPrinter;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger2 {
    /**
     * Name of the file being appended to, relative to logDir; empty until prepareLogFile first
     * runs.
     */
    private static String currentFileName = "";
    /**
     * Holds the message from copyFile's last missing-source or not-a-file failure.
     */
    private static String copyError;
    /**
     * Its capacity equals the flush threshold in appendLogEntry, so entries are written out before
     * the ring wraps and overwrites any.
     */
    private static final StringRingBuffer shortTermBuffer = new StringRingBuffer(20);
    private static final StringRingBuffer longTermBuffer = new StringRingBuffer(200);
    /**
     * Computed once at class load, so a later change of external storage path is not picked up.
     */
    public static final String logDir = CommonUtils.getExternalStoragePath() + File.separator + "FusionHome" + File.separator + "AppLog";

    public Logger2() {
    }

    public static String getCurrentFileName() {
        return currentFileName;
    }

    public static String[] getRecentLogs() {
        // The snapshot is ordered oldest to newest, matching the order the lines are written to
        // the file.
        String[] oldStrings = shortTermBuffer.snapshot();
        String[] newStrings = new String[oldStrings.length];
        System.arraycopy(oldStrings, 0, newStrings, 0, newStrings.length);
        return newStrings;
    }

    private static String getOldestLogFileName() {
        String[] fileNames = listLogFileNames();
        if (fileNames != null && fileNames.length != 0) {
            List<String> logFiles = filterAndSortLogFiles(fileNames);
            // "" means there is no log file at all, and trimLogDirectory then builds a path to the
            // directory itself.
            return logFiles != null ? logFiles.get(0) : "";
        } else {
            return "";
        }
    }

    // Keeps only "<yyyyMMdd>_<index>.txt" names, ordered by date and then by index.
    private static List<String> filterAndSortLogFiles(String[] fileNames) {
        // Returns null for a null or empty listing; otherwise a list that may be empty if no name
        // matches.
        if (fileNames != null && fileNames.length != 0) {
            List<String> logFiles = new ArrayList();
            String[] names = fileNames;
            int count = fileNames.length;

            for(int i = 0; i < count; ++i) {
                String name = names[i];
                if (isLogFileName(name)) {
                    logFiles.add(name);
                }
            }

            Collections.sort(logFiles, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String s1 = (String)o1;
                    String s2 = (String)o2;
                    return this.compareNames(s1, s2);
                }

                public int compareNames(String name1, String name2) {
                    String newName1 = name1.replace(".txt", "");
                    String newName2 = name2.replace(".txt", "");
                    String[] names1 = newName1.split("_");
                    String[] names2 = newName2.split("_");
                    if (names1 != null && names2 != null) {
                        try {
                            long date1 = Long.parseLong(names1[0]);
                            long index1 = Long.parseLong(names1[1]);
                            long date2 = Long.parseLong(names2[0]);
                            long index2 = Long.parseLong(names2[1]);
                            // For two names with the same date part and indexes 2 and 10, this
                            // gives 2 - 10 = -8, so index 2 sorts first, whereas plain string
                            // order would put "10" before "2".
                            return date1 == date2 ? (int)(index1 - index2) : (int)(date1 - date2);
                        } catch (Exception e) {
                            Log.d("Log", e.getMessage());
                            return 0;
                        }
                    } else {
                        return 0;
                    }
                }
            });
            return logFiles;
        } else {
            return null;
        }
    }



    private static boolean isLogFileName(String fileName) {
        if (fileName == null) {
            return false;
        } else {
            // The ".txt" suffix is removed before the pattern check, so only digits and
            // underscores may remain.
            String name = fileName.replace(".txt", "");
            Pattern pattern = Pattern.compile("^[\\d_]+$");
            Matcher matcher = pattern.matcher(name);
            // The split is on the full name and must give two parts, so "12_3.txt" passes while
            // "12_3_4.txt" (three parts) and "123.txt" (one part) fail.
            return matcher.matches() && fileName.split("_").length == 2;
        }
    }

    private static String getNewestLogFileName() {
        String[] fileNames = listLogFileNames();
        if (fileNames != null && fileNames.length != 0) {
            List<String> logFiles = filterAndSortLogFiles(fileNames);
            // The last element after sorting has the highest date, and within that date the
            // highest index.
            return logFiles.get(logFiles.size() - 1);
        } else {
            return "";
        }
    }

    private static void deleteInvalidLogFiles() {
        File directory = new File(logDir);
        // A null listing means logDir is missing or unreadable, so there is nothing to clean.
        if (directory.listFiles() == null) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for(int i = 0; i < files.length; ++i) {
            // Every entry that is not a log-file name is removed. A failed delete is logged and
            // the loop moves on to the next entry.
            if (!isLogFileName(files[i].getName()) && !files[i].delete()) {
                Log.i("Log", "file delete failed");
            }
        }

    }

    // Reuses today's newest file until it reaches the size limit, then moves to the next index.
    private static String buildLogFileName() {
        // Today's date in the same yyyyMMdd form as the first part of the file names.
        String timeStamp = (new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)).format(new Date());
        String lastName = getNewestLogFileName();
        Log.i("Log", "getFileName: lastNmae = " + lastName);
        String fileName;
        // A newest file from an earlier day fails this test, so a new day always starts again at
        // index 1.
        if (lastName.contains(timeStamp)) {
            String[] names = lastName.split("_");
            // The index is taken from the last "_" part with ".txt" stripped, e.g. "3" from a name
            // ending "_3.txt".
            int i = Integer.parseInt(names[names.length - 1] == null ? "" : names[names.length - 1].replace(".txt", ""));

            File lastFile = new File(logDir + File.separator + lastName);
            // File.length() is 0 for a file that does not exist yet, so a listed but deleted file
            // is reused too.
            if (lastFile.length() < 1024000L) {
                return lastName;
            }

            ++i;
            // E.g. if today's newest file is "<today>_3.txt" and holds 1,024,000 bytes or more,
            // the next name is "<today>_4.txt".
            fileName = timeStamp + "_" + i + ".txt";
        } else {
            fileName = timeStamp + "_1.txt";
        }

        return fileName;
    }

    private static String[] listLogFileNames() {
        File directory = new File(logDir);
        // Returns null when logDir does not exist, which callers treat as "no files".
        return directory.list();
    }

    /**
     * It shares the class monitor with appendLogEntry and flushRecentLogs, so only one thread at a
     * time picks or rotates currentFileName.
     */
    private static synchronized void prepareLogFile() {
        // On the first call of the process, stray files are removed before the name is chosen, so
        // they cannot affect the sort.
        if (TextUtils.isEmpty(currentFileName)) {
            deleteInvalidLogFiles();
            currentFileName = buildLogFileName();
        }

        File directory = new File(logDir);

        File file = new File(logDir + File.separator + currentFileName);
        // The file is not full yet, so it stays current and no trim or rotation runs.
        if (file.length() < 1024000L) {
            return;
        }

        if (directory.listFiles() != null) {
            // Trimming runs only at rotation time, so the directory can briefly exceed the limit
            // by up to one file's worth of writes.
            trimLogDirectory(directory);
            currentFileName = buildLogFileName();
        }
    }

    // Deletes the oldest log files while the directory holds more than 150 MB.
    private static void trimLogDirectory(final File directory) {

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        int size = 0;
        for(int i = 0; i < files.length; ++i) {
            if (files[i] != null) {
                // Sizes are summed into an int; the limit checked below is 150 × 1024 × 1024 =
                // 157286400 bytes.
                size = (int)((long)size + files[i].length());
            }
        }

        // Each pass deletes the oldest log file and then re-sums the directory. The loop ends when
        // the total falls within the limit, a delete fails, or the listing comes back null.
        while(size > 157286400) {
            if((new File(logDir + File.separator + getOldestLogFileName())).delete()){

            }else{
                Log.i("Log", "delete err");
                break;
            }
            File[] files1 = directory.listFiles();
            if(files1 == null){
                Log.i("Log", "file list null");
                break;
            }
            size = 0;
            for (int i = 0; i < files1.length; ++i) {
                if (files1[i] != null) {
                    size = (int)((long)size + files1[i].length());
                }
            }
        }


    }

    private static void writeLinesToFile(final String[] lines) {
        // Each flush gets its own thread, so the caller never waits for disk I/O; prepareLogFile
        // inside it picks or rotates the file first.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger2.prepareLogFile();
                File directory = new File(Logger2.logDir);
                boolean result = true;
                // The directory is created again here because it may have been removed after
                // flushRecentLogs checked it.
                if (!directory.exists()) {
                    result = directory.mkdirs();
                }

                if (!result) {
                    Log.i("Log", "make dirs failed");
                }
                FileOutputStream outStream = null;
                try {
                    File logFile = new File(Logger2.logDir + File.separator + Logger2.currentFileName);
                    boolean fileExist = true;
                    if (!logFile.exists()) {
                        fileExist = logFile.createNewFile();
                    }

                    if (!fileExist) {
                        Log.i("Log", "file create failed");
                    }

                    // Opened in append mode, so each flush adds to the file and never truncates
                    // it.
                    outStream = new FileOutputStream(logFile, true);
                    String[] contents = lines;
                    int len = contents.length;

                    for(int i = 0; i < len; ++i) {
                        String content = contents[i];
                        // Lines already end in "\n" from appendLogEntry, so they are written back
                        // to back with no separator.
                        outStream.write(content.getBytes(Charset.forName("UTF-8")));
                    }
                } catch (RuntimeException e) {
                    Log.i("Log", "runtimeException.");
                    return;
                } catch (Exception e) {
                    Log.i("Log", "close log file error.");
                    return;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            Log.i("Log", "outStream close err.");
                        }
                    }

                }

            }
        });
        // Priority 1 is Thread.MIN_PRIORITY, so writing yields to the app's other threads.
        thread.setPriority(1);
        thread.start();
    }

    public static void flushRecentLogs() {
        synchronized(Logger2.class) {
            // An empty buffer means nothing to flush, so no thread is started.
            if (shortTermBuffer.size() <= 0) {
                return;
            }

            File directory = new File(logDir);
            boolean result = true;
            if (!directory.exists()) {
                result = directory.mkdirs();
            }

            // If the directory cannot be made, the buffer is kept, and later calls retry the
            // flush.
            if (!directory.exists() || !result) {
                return;
            }

            // The lines are copied out before the clear, so the writer thread owns its array and
            // new entries can go into the emptied buffer.
            String[] lines = getRecentLogs();
            writeLinesToFile(lines);

            shortTermBuffer.clear();
        }
    }

    // The level is accepted but not written into the entry.
    private static synchronized void appendLogEntry(String logLevel, String callerTag, String logLine) {
        // The entry looks like "time|thread padded to 12|File                :  42|message\n".
        String timeStr = SolarUtils.formatDateTimeWithSeconds(System.currentTimeMillis());
        String threadName = currentThreadName();
        // Formatting with "%s" turns a null tag into the text "null" instead of failing.
        callerTag = String.format(Locale.ENGLISH, "%s", callerTag);

        shortTermBuffer.add(timeStr + "|" + threadName + "|" + callerTag + "|" + logLine + "\n");
        if (shortTermBuffer.size() >= 20) {
            // Called while holding the class monitor; Java monitors are reentrant, so
            // flushRecentLogs can take it again here.
            flushRecentLogs();
        }
    }

    private static String currentThreadName() {
        final String fmt = "%-12s";
        // Names shorter than 12 characters are padded with spaces on the right; longer names are
        // kept whole.
        return String.format(fmt, Thread.currentThread().getName());
    }

    public static String stackTraceToString(Throwable e) {
        // A null Throwable contributes nothing, so callers can append the result unconditionally.
        if (e == null) {
            return "";
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        }
    }

    /**
     * The tag argument is ignored by every method below; the file and line from callerTag are used
     * instead.
     */
    public static void debug(String tag, String msg) {
        final String logLevel = "DEBUG";
        String callerTag = callerTag();
        // Debug entries go only to the buffer and file, not to Android's Log.
        appendLogEntry(logLevel, callerTag, "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg);
    }

    public static void error(String tag, String msg) {
        // When SolarUtils.isLogComplete() is false the message is dropped entirely, both from
        // Android's Log and from the file.
        if (!SolarUtils.isLogComplete()) {
            return;
        } else {
            final String logLevel = "ERROR";
            String callerTag = callerTag();
            msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
            Log.i(callerTag, msg);
            appendLogEntry(logLevel, callerTag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        if (!SolarUtils.isLogComplete()) {
            return;
        } else {
            final String logLevel = "ERROR";
            String callerTag = callerTag();
            msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
            Log.i(callerTag, msg, e);
            appendLogEntry(logLevel, callerTag, msg + "\n" + stackTraceToString(e));
            // An error with a Throwable is flushed at once instead of waiting for 20 entries.
            flushRecentLogs();
        }
    }

    public static void info(String tag, String msg) {
        final String logLevel = "INFO";
        String callerTag = callerTag();
        msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
        Log.i(callerTag, msg);
        appendLogEntry(logLevel, callerTag, msg);
    }

    public static void warn(String tag, String msg) {
        final String logLevel = "WARN";
        String callerTag = callerTag();

        // Warnings carry no user-name prefix and are never gated by isLogComplete.
        Log.w(callerTag, msg);
        appendLogEntry(logLevel, callerTag, msg);
    }

    public static void warn(String tag, String msg, Throwable e) {
        final String logLevel = "WARN";
        String callerTag = callerTag();

        // The Throwable is not passed to Log.w, so its stack trace appears only in the file entry.
        Log.w(callerTag, msg);
        appendLogEntry(logLevel, callerTag, msg + "\n" + stackTraceToString(e));
    }

    /**
     * Like debug(tag, msg), with the stack trace after the message.
     */
    public static void debug(String tag, String msg, Throwable e) {
        appendLogEntry("DEBUG", callerTag(), "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg + "\n" + stackTraceToString(e));
    }

    public static void info(String tag, String msg, Throwable e) {
        // callerTag is evaluated here so its stack depth is the same as in the other public
        // methods.
        infoEntry(callerTag(), msg, e);
    }

    // log is written at info level.
    public static void log(String tag, String msg) {
        infoEntry(callerTag(), msg, null);
    }

    public static void log(String tag, String msg, Throwable e) {
        infoEntry(callerTag(), msg, e);
    }

    /**
     * Written at info level. The caller tag already names the calling file, so the context is not
     * written.
     */
    public static void logWithContext(String tag, String msg, Context context) {
        infoEntry(callerTag(), msg, null);
    }

    /**
     * Recorded like error(tag, msg, e), the level at which the platform's logException reaches this
     * file through CallbackLogger.
     */
    public static void logException(String tag, String msg, Throwable e) {
        if (!SolarUtils.isLogComplete()) {
            return;
        }
        String callerTag = callerTag();
        msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
        Log.i(callerTag, msg, e);
        appendLogEntry("ERROR", callerTag, msg + "\n" + stackTraceToString(e));
        // The flush follows immediately, so the exception reaches the file even if few entries are
        // buffered.
        flushRecentLogs();
    }

    // callerTag is taken by the public method itself, so it names that method's caller.
    private static void infoEntry(String callerTag, String msg, Throwable e) {
        msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
        Log.i(callerTag, msg, e);
        // With a null Throwable the message is stored alone, with no trailing newline added.
        appendLogEntry("INFO", callerTag, e == null ? msg : msg + "\n" + stackTraceToString(e));
    }

    // File name and line of the code that called the public logging method.
    public static String callerTag() {
        final int callerStackDepth = 4;
        // Frames are counted as on Android, where Thread.getStackTrace starts with two VM frames; a
        // Throwable's trace starts at this method on every VM, so it is read two frames lower.
        final StackTraceElement stack = new Throwable().getStackTrace()[callerStackDepth - 2];
        String fileName = stack.getFileName();
        if (fileName == null) {
            return "";
        } else {
            fileName = fileName.replace(".java", "");
            return String.format(Locale.ENGLISH, "%-20s:%4d", fileName, stack.getLineNumber());
        }
    }

    public static boolean copyFile(String sourceFile, String targetFile, boolean deleteTarget) {
        // An empty or null path on either side returns false without setting copyError.
        if (!TextUtils.isEmpty(sourceFile) && !TextUtils.isEmpty(targetFile)) {
            File source = new File(sourceFile);
            if (!source.exists()) {
                copyError = "源文件：" + sourceFile + "不存在！";
                Log.i("Log", "copyFile: " + copyError);
                return false;
            } else if (!source.isFile()) {
                copyError = "复制文件失败，源文件：" + sourceFile + "不是一个文件！";
                Log.i("Log", "copyFile: " + copyError);
                return false;
            } else {
                File target = new File(targetFile);
                boolean create = false;
                if (target.exists()) {
                    // With deleteTarget false an existing target is still overwritten, since
                    // FileOutputStream truncates it on open.
                    if (deleteTarget && !(new File(targetFile)).delete()) {
                        Log.i("Log", "file delete failed");
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        create = parent.mkdirs();
                        // If the parent folders cannot be created the copy is abandoned before any
                        // stream is opened.
                        if (!create) {
                            return false;
                        }
                    }
                }

                InputStream in = null;
                OutputStream out = null;

                try {
                    in = new FileInputStream(source);
                    out = new FileOutputStream(target);
                    // The copy runs in 1024-byte chunks until read returns -1 at end of file.
                    byte[] buf = new byte[1024];

                    do {
                        int punit = in.read(buf);
                        if (punit == -1) {
                            break;
                        }

                        out.write(buf, 0, punit);
                    } while(true);
                } catch (FileNotFoundException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                } finally {
                    if (null != out) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // Close failures are only logged through error, and the method still
                            // returns true.
                            error("Log", "out: exception");
                        }
                    }

                    if (null != in) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            error("Log", "in: exception");
                        }
                    }

                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Implements the LogPrinter interface so that messages arriving through it land in the same
     * buffer and files as Logger2's own calls.
     */
    public static class CallbackLogger implements LogPrinter {
        public CallbackLogger() {
        }

        @Override
        public void info(String tag, String msg) {
            String logLevel = "INFO";
            String callerTag = callerTag();
            msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
            Log.i(callerTag, msg);
            Logger2.appendLogEntry(logLevel, callerTag, msg);
        }

        @Override
        public void debug(String tag, String msg) {
            // Debug messages from the printer are gated by isLogComplete, just like error, and are
            // stored under the ERROR level, which appendLogEntry does not write.
            if (!SolarUtils.isLogComplete()) {
                return;
            }

            String logLevel = "ERROR";
            String callerTag = callerTag();
            msg = "[" + PreferencesUtils.getInstance().getString("USER_NAME") + "] " + msg;
            Log.i(callerTag, msg);
            Logger2.appendLogEntry(logLevel, callerTag, msg);
        }

        // One frame deeper than Logger2.callerTag because calls arrive through the printer interface.
        public static String callerTag() {
            int callerStackDepth = 5;
            StackTraceElement stack = new Throwable().getStackTrace()[callerStackDepth - 2];
            String fileName = stack.getFileName();
            if (fileName == null) {
                return "";
            } else {
                fileName = fileName.replace(".java", "");
                return String.format(Locale.ENGLISH, "%-20s:%4d", fileName, stack.getLineNumber());
            }
        }
    }
}
