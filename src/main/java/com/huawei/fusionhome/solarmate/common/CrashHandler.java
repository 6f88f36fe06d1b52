/*
 * Installs itself as the process-wide handler for uncaught exceptions and passes each crash on to
 * the handler that was installed before it. On a crash it appends the stack trace and the
 * exception message to a crash file on external storage and logs them through Logger2. In the
 * standalone app build (isAarVersion false) it also stops ConnectService. When an activity is
 * current it schedules GateActivity to launch half a second later, then exits activities through
 * ActivityManager. init must run at startup, before any crash, so the earlier handler is captured.
 */
package com.huawei.fusionhome.solarmate.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.activity.GateActivity;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
  public static final String TAG = "CrashHandler";

  /**
   * Handler that was in place before init ran; uncaughtException forwards each crash to it after
   * local handling, so the earlier behaviour still runs.
   */
  private Thread.UncaughtExceptionHandler mDefaultHandler;

  private CrashHandler() {
  }

  /**
   * Lazy holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
   * initialisation makes that thread-safe without locks.
   */
  private static class InstanceHolder {
    private static final CrashHandler INSTANCE = new CrashHandler();
  }

  public static CrashHandler getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * ctx is not used. The order matters: the current default is read first, so the earlier handler
   * is saved rather than this one.
   */
  public void init(Context ctx) {
    mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  /**
   * Local handling runs first so the crash file and log are written before the chained handler
   * gets the exception.
   */
  @Override public void uncaughtException(Thread thread, Throwable ex) {
    handleException(ex);
    if (mDefaultHandler != null) {
      mDefaultHandler.uncaughtException(thread, ex);
    }
  }

  /**
   * Returns false only for a null throwable, otherwise true. In the library build (isAarVersion
   * true) it returns right after writing crash data and skips the service stop, the restart and
   * the activity teardown.
   */
  private boolean handleException(final Throwable ex) {
    if (ex == null) {
      return false;
    }

    Map<String, String> infos = new HashMap<>();

    saveCatchInfo2File(infos, ex);
    writeData(ex.getMessage());
    if (SolarApplication.isAarVersion) {
      return true;
    }
    SolarApplication.getContext()
        .stopService(new Intent(SolarApplication.getContext(), ConnectService.class));
    // A restart is scheduled only when an activity is current; the alarm fires the GateActivity
    // PendingIntent at wall-clock time now + 500 ms.
    if (ActivityManager.getActivityManager().getCurrentActivity() != null) {
      Intent intent = new Intent(SolarApplication.getInstance(), GateActivity.class);
      PendingIntent restartIntent = PendingIntent.getActivity(SolarApplication.getInstance(), 0,
          intent, Intent.FLAG_ACTIVITY_NEW_TASK);
      AlarmManager mgr =
          (AlarmManager) SolarApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent); // 0.5秒钟后重启应用
    }
    // Runs whether or not a restart was scheduled.
    ActivityManager.getActivityManager().exitActivityIgnoreLogin();

    return true;
  }

  /**
   * Writes each map entry as a key=value line into a header. It renders the full stack trace into
   * a string through PrintWriter and appends that to the crash file with writeData. It then logs
   * the header together with the throwable, and returns Logger2's current file name, which
   * handleException does not use.
   */
  private String saveCatchInfo2File(Map<String, String> map, final Throwable ex) {
    StringBuilder sb = new StringBuilder();
    sb.append('\n');
    for (Map.Entry<String, String> entry : map.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      sb.append(key)
          .append('=')
          .append(value)
          .append('\n');
    }

    Writer writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    ex.printStackTrace(printWriter);
    String result = writer.toString();
    writeData(result);

    Logger2.error(TAG, sb.toString(), ex);

    return Logger2.getCurrentFileName();
  }

  /**
   * Appends str and then CRLF, both UTF-8, to crash_fusionhome.cvs in the directory given by
   * CommonUtils.getExternalStoragePath. It returns at once when external storage is not mounted.
   * Append mode keeps earlier crash records, and exceptions are logged and swallowed rather than
   * thrown back into crash handling.
   */
  public static void writeData(String str) {
    Log.i(TAG, "str :" + str);

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return;
    }
    File sdPath = null;
    try {
      sdPath = new File(CommonUtils.getExternalStoragePath());
    } catch (Exception e) {
      Logger2.error(TAG, "sdPath exception");
    }
    File file = new File(sdPath + File.separator + "crash_fusionhome.cvs");
    FileOutputStream fos = null;
    try {
      // A failed createNewFile is only logged; FileOutputStream still tries to create the file
      // when it opens it.
      if (!file.exists()) {
        if (!file.createNewFile()) {
          Logger2.debug(TAG, "Creating file Failed during writeData.");
        }
      }
      fos = new FileOutputStream(file, true);
      fos.write(str.getBytes(Charset.forName("UTF-8")));
      fos.write("\r\n".getBytes(Charset.forName("UTF-8")));
      fos.flush();
      fos.close();
    } catch (Exception e) {
      Logger2.warn("TAG", " fos write crash! msg = " + e.getMessage(), e);
    } finally {
      // Closes the stream here as well, because a write may throw before the close inside the try
      // is reached.
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        Logger2.warn("TAG", " msg = " + e.getMessage(), e);
      }
    }
  }
}
