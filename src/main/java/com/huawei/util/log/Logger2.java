/*
 * Routes info and debug messages to one static LogPrinter set by setLogPrinter; until a printer is
 * set, or after null is set, each call is silently dropped.
 */
package com.huawei.util.log;

public class Logger2 {
    private static LogPrinter printer = null;

    public static void info(String tag, String msg) {
        if (printer != null) {
            printer.info(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (printer != null) {
            printer.debug(tag, msg);
        }
    }

    /**
     * Writes the message, the exception and at most its first five stack frames at debug level,
     * each frame as file name without .java plus line number; frames lacking a file name are
     * skipped.
     */
    public static void logException(String tag, String msg, Throwable throwable) {
        debug(tag, msg);
        debug(tag, "=========exception info=========");
        debug(tag, throwable.toString() + " at ");
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        for (int i = 0; i < stackTrace.length && i < 5; i++) {
            StackTraceElement traceElement = stackTrace[i];
            if (traceElement != null && traceElement.getFileName() != null) {
                debug(tag, traceElement.getFileName().replace(".java", "") + ":" + traceElement.getLineNumber());
            }
        }
        debug(tag, "================================");
    }

    public static void setLogPrinter(LogPrinter logPrinter) {
        printer = logPrinter;
    }

    public interface LogPrinter {
        void info(String tag, String msg);

        void debug(String tag, String msg);
    }
}
