/*
 * Acts as the Application in two modes. In the standalone app, onCreate detects the package name
 * and sets isAarVersion false. In library mode, a host calls initApplication with its own
 * Application, and the context overrides forward to that host object. Both paths check the stored
 * database version, register the instance in AppHolder, install CrashHandler, build the shared
 * Modbus stack in initPlatform and count started activities through lifecycle callbacks. The
 * protocol objects and the Handler are static fields, so every SolarApplication instance shares
 * them.
 */
package com.huawei.fusionhome.solarmate.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.huawei.util.common.VersionInfo;
import com.huawei.tcp.TcpClient;
import com.huawei.tcp.WifiLinkManager;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.app.core.protocol.modbus.TcpProtocol;
import com.huawei.alarm.protocol.AlarmManager2;
import com.huawei.heartbeat.HeartBeatManager;
import com.huawei.heartbeat.ModbusHeartBeatTask;
import com.huawei.linkmonitor.LinkMonitor;
import com.huawei.linkmonitor.WifiLinkMonitor;
import com.huawei.app.core.service.login.api.LoginManager;
import com.huawei.register.client.RegisterClient;
import com.huawei.upgrade.session.CoreUpgrader;
import com.huawei.upgrade.session.LegacyUpgrader;
import com.huawei.fusionhome.solarmate.activity.start.LoadingActivity;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.LanguageUtil;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.io.File;

public class SolarApplication extends Application {
    /**
     * Starts in library mode; onCreate sets it to false only when the package name equals
     * PACKAGE_TAG. Each branch on this flag chooses between the host `application` and this
     * object's own context.
     */
    public static boolean isAarVersion = true;
    public static final String PACKAGE_TAG = "com.huawei.fusionhome";
    public static final String LOCAL_TOOLS_SSID = "localToolsSSID";
    public static final String LOCAL_TOOLS_PSW = "localToolsPSW";
    public static final String PRIVACY_VERSION = "Privacy_Statement_V001";
    public static final String versionName = "3.1.00.005";
    public static final String BVersion = "B018";
    private static String TAG = "SolarApplication";
    /**
     * Created when the class loads; a no-argument Handler binds to the Looper of the thread that
     * first loads this class.
     */
    private static Handler mHandler = new Handler();
    private static ModbusProtocol mProtocolModbus;
    private static RegisterClient mModbusRegisterlReadWrite;
    private static String inverterNum;  //保存台数；
    private static boolean isShowComponentHelpDialog = true;
    /**
     * initDbVersion compares this with the value stored in preferences; raising it makes the next
     * start set mRemoveDB and the CHANGE_PWD flag.
     */
    public static int mDbVersion = 1165;//dbManager数据库版本号
    /**
     * Set only by initApplication. When it is non-null, every overridden context method below
     * forwards to it; otherwise the method uses the normal ContextWrapper path.
     */
    public Application application;
    private static SolarApplication mSolarApplication;
    private static boolean mIsPlatformInited;
    /**
     * Set by initDbVersion: true when the stored version differs from mDbVersion, which includes
     * the first run, where the stored default is -1.
     */
    public static boolean mRemoveDB;
    /**
     * Count of activities started but not yet stopped. In library mode the callbacks update this
     * field on the static mSolarApplication.
     */
    private int mActivityCount = 0;
    private boolean  isStop = false;
    private boolean isLogStop = false;
    private boolean isDeviceStatus = false;

    public synchronized static void setInverterNum(String num){
        inverterNum = num;
    }

    public static String getInverterNum(){
        return inverterNum;
    }
    public SolarApplication() {
    }

    public Handler getHandler(){
        return mHandler;
    }

    public ModbusProtocol getModbusProtocol(){
        return mProtocolModbus;
    }

    public RegisterClient getModbusRegisterlReadWrite(){
        return mModbusRegisterlReadWrite;
    }

    public static void setShowComponentHelpDialog(boolean isShowComponentHelpDialog) {
        SolarApplication.isShowComponentHelpDialog = isShowComponentHelpDialog;
    }

    public static boolean isShowComponentHelpDialog() {
        return isShowComponentHelpDialog;
    }

    /**
     * Reads the "language" key from the "language_set" preferences and falls back to
     * LanguageUtil.systemLanguage when it is unset. In library mode it reads the host's
     * preferences.
     */
    private String getSaveLanguage(){
        SharedPreferences sharedPreferences;
        if (isAarVersion){
            sharedPreferences  = application.getSharedPreferences("language_set",
                    Activity.MODE_PRIVATE);
        }else {
            sharedPreferences  = getSharedPreferences("language_set",
                    Activity.MODE_PRIVATE);
        }
        return sharedPreferences.getString("language", LanguageUtil.systemLanguage);
    }

    public void setStop(boolean stop){
        this.isStop = stop;
    }

    public boolean isStop(){
        return isStop;
    }

    public boolean isLogStop() {
        return isLogStop;
    }

    public void setLogStop(boolean logStop) {
        isLogStop = logStop;
    }

    public boolean isDeviceStatus() {
        return isDeviceStatus;
    }

    public void setDeviceStatus(boolean deviceStatus) {
        isDeviceStatus = deviceStatus;
    }

    /**
     * This and the following context overrides let an instance built with new, which has no
     * attached base context, answer through the host Application once initApplication has set it.
     * With application null they fall back to ContextWrapper, which needs a base context.
     */
    @Override
    public Resources getResources() {
        if (null != application){
            return application.getResources();
        }else {
            return super.getResources();
        }
    }
    public Application getApplication(){
        if (null != application){
            return application;
        }else {
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install has to run here, before any class from a secondary dex file is loaded.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public Context getApplicationContext() {
        if (null != application){
            return application.getApplicationContext();
        }else {
            return super.getApplicationContext();
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        if (null != application){
            return application.getClassLoader();
        }else {
            return super.getClassLoader();
        }
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        if (null != application){
            return application.getApplicationInfo();
        }else {
            return super.getApplicationInfo();
        }
    }

    @Override
    public AssetManager getAssets() {
        if (null != application){
            return application.getAssets();
        }else {
            return super.getAssets();
        }
    }

    @Override
    public File getCacheDir() {
        if (null != application){
            return application.getCacheDir();
        }else {
            return super.getCacheDir();
        }
    }
    @Override
    public Context getBaseContext() {
        if (null != application){
            return application.getBaseContext();
        }else
         return super.getBaseContext();
    }

    @Override
    public File getDir(String name, int mode) {
        if (null != application){
            return application.getDir(name, mode);
        }else
            return super.getDir(name, mode);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (null != application){
            return application.getSharedPreferences(name, mode);
        }else {
            return super.getSharedPreferences(name, mode);
        }
    }
    @Override
    public PackageManager getPackageManager() {
        if (null != application){
            return application.getPackageManager();
        }else {
            return super.getPackageManager();
        }
    }
    /**
     * Reads the version stored under key "SolarApplication" in the preferences of the same name,
     * with default -1, and compares it with mDbVersion. Example: stored 1164 and current 1165
     * gives mRemoveDB true, writes 1165 so the next start matches, and sets CHANGE_PWD true in
     * "PreferencesUtils". commit() writes synchronously. In library mode `application` must
     * already be set.
     */
    private void initDbVersion() {
        String KEY = "SolarApplication";
        SharedPreferences preferences;
        if (isAarVersion){
            preferences = application.getSharedPreferences(
                    KEY, MODE_PRIVATE);
        }else {
            preferences = getSharedPreferences(
                    KEY, MODE_PRIVATE);
        }

        int dbVersion = preferences.getInt(KEY, -1);
        if (dbVersion == mDbVersion) {
            mRemoveDB = false;
        } else {
            mRemoveDB = true;
            preferences.edit().putInt(KEY, mDbVersion).commit();
            SharedPreferences sharedPreferencesChange;
            if (isAarVersion){
                sharedPreferencesChange = application.getSharedPreferences(
                        "PreferencesUtils", MODE_PRIVATE);
            }else {
                sharedPreferencesChange = getSharedPreferences(
                        "PreferencesUtils", MODE_PRIVATE);
            }
            sharedPreferencesChange.edit().putBoolean("CHANGE_PWD", true).commit();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The package name check is the only test for standalone mode; here the broadcast
        // permission and file provider authority get the standalone values, while initApplication
        // sets the aar_ variants.
        if (PACKAGE_TAG.equals(getPackageName())){
            setAarVersion(false);
            DeviceConfig.setBroadcastPermission("com.pinnet.solar.permission.broadcast");
            DeviceConfig.setFileProviderAuthority("com.huawei.fusionhome.fileprovider");
        }
        initDbVersion();
        // Registered before CrashHandler is installed, because crash handling reaches the context
        // through getContext, which reads AppHolder.
        AppHolder.getAppHolder().setAppInstance(this);
        CrashHandler.getInstance().init(this);
        // These calls only force the two singletons to be created now.
        RegisterAddress.getInstance();
        SubnetHelper.getInstance();
        // With mSolarApplication now non-null, getInstance on the next line takes its else branch
        // and returns the AppHolder instance, which is this object, not the bare instance created
        // here.
        mSolarApplication = new SolarApplication();
        initPlatform(SolarApplication.getInstance());
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mActivityCount++;
                Logger2.info(TAG, "onActivityStarted: " + activity.getClass().getSimpleName() + "-" + activity.hashCode() + " mActivityCount:" + mActivityCount);
                // A count of 1 means the first started activity. Unless that activity is
                // LoadingActivity, the DeviceConfig killed marker is cleared in preferences.
                if (mActivityCount == 1 && !(activity instanceof LoadingActivity)){
                    PreferencesUtils.getInstance().putBoolean2(DeviceConfig.getKilledMarker(), false);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
                Logger2.info(TAG, "onActivityStopped: " + activity.getClass().getSimpleName() + "-" + activity.hashCode() + " mActivityCount:" + mActivityCount);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public int getActivityCount() {
        return mActivityCount;
    }

    private void setAarVersion(boolean b) {
        isAarVersion = b;
    }

    /**
     * In library mode it returns the host Application held by the registered instance; in
     * standalone mode it returns the registered instance itself. Either way onCreate or
     * initApplication must have registered one first.
     */
    public static Context getContext(){
        if (isAarVersion){
            return SolarApplication.AppHolder.getAppHolder().getAppInstance().getApplication();
        }else {
            return SolarApplication.AppHolder.getAppHolder().getAppInstance();
        }
    }
    /**
     * The first call with mSolarApplication null creates and returns a fresh instance that is not
     * stored in AppHolder. Later calls return the AppHolder instance rather than
     * mSolarApplication. In library mode both are the same object, because initApplication stores
     * mSolarApplication in AppHolder.
     */
    public static SolarApplication getInstance() {
        if (mSolarApplication == null){
            mSolarApplication = new SolarApplication();
            return mSolarApplication;
        }else {
            return SolarApplication.AppHolder.getAppHolder().getAppInstance();
        }
    }
    /**
     * Library mode returns the versionName constant. Standalone mode reads versionName from
     * PackageManager and returns "" if the lookup throws.
     */
    public static String getVersionName(){
        String vName = "";
        if (isAarVersion){
            vName = SolarApplication.versionName;
        }else {
            try {
                vName = SolarApplication.getContext().getPackageManager().getPackageInfo(
                        SolarApplication.getContext().getPackageName(),0).versionName;
            } catch (Exception e) {
                Logger2.error("SolarAppliction","Exception",e);
            }

        }
        return vName;
    }
    /**
     * Entry point for library mode. The host Application is stored before initDbVersion so
     * preference reads go to the host. The steps otherwise mirror onCreate, but they use the aar_
     * permission and authority, pass the host to initPlatform and register the callbacks on the
     * host, so the counts cover the host's activities.
     */
    public static void initApplication(Application application) {
        mSolarApplication = new SolarApplication();
        mSolarApplication.application = application;
        mSolarApplication.initDbVersion();
        AppHolder.getAppHolder().setAppInstance(mSolarApplication);
        CrashHandler.getInstance().init(mSolarApplication);
        RegisterAddress.getInstance();
        SubnetHelper.getInstance();
        DeviceConfig.setBroadcastPermission("com.pinnet.solar.permission.aar_broadcast");
        DeviceConfig.setFileProviderAuthority("com.huawei.fusionhome.aar_fileprovider");
        initPlatform(application);
        mSolarApplication.application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The static mSolarApplication is read on each callback, so the count goes to
                // whichever instance that field holds at that moment.
                mSolarApplication.mActivityCount++;
                Logger2.info("solar", "onActivityStarted: " + activity.getClass().getSimpleName() + "-" + activity.hashCode() + " mActivityCount:" + mSolarApplication.mActivityCount);
                if (mSolarApplication.mActivityCount == 1 && !(activity instanceof LoadingActivity)){
                    Logger2.info("solar", "onActivityStarted: set IS_KILLED false");
                    PreferencesUtils.getInstance().putBoolean2(DeviceConfig.getKilledMarker(), false);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                mSolarApplication.mActivityCount--;
                Logger2.info("solar", "onActivityStopped: " + activity.getClass().getSimpleName() + "-" + activity.hashCode() + " mActivityCount:" + mSolarApplication.mActivityCount);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Builds one TcpProtocol on the shared TcpClient, then hands that protocol to the alarm
     * manager, the register client, the login manager, both upgraders and the heartbeat task. The
     * link monitor watches the same TcpClient. The static Handler goes to the register client, the
     * login manager and the upgraders. The transport is set before the protocol is passed on.
     */
    private static void initPlatform(Application application) {
        if (!mIsPlatformInited) {
            mIsPlatformInited = true;
        }

        // Installs the app's Logger2.CallbackLogger as the printer for the platform logger before
        // the platform components below are created.
        com.huawei.util.log.Logger2.setLogPrinter(new Logger2.CallbackLogger());

        mProtocolModbus = new TcpProtocol();
        mProtocolModbus.setTransport(TcpClient.getInstance());

        // 告警处理
        AlarmManager2.getInstance().configure(mProtocolModbus);

        mModbusRegisterlReadWrite = new RegisterClient(mHandler);
        mModbusRegisterlReadWrite.setTransport(mProtocolModbus);

        LinkMonitor.getInstance().switchLink(WifiLinkMonitor.getInstance(TcpClient.getInstance()));
        LinkMonitor.getInstance().setRetryParams(3, 2000);

        LoginManager.getInstance().init(mHandler, mProtocolModbus);

        LegacyUpgrader.getInstance().start(mHandler, mProtocolModbus);   // 升级 legacy dongle
        CoreUpgrader.getInstance().start(mHandler, mProtocolModbus);

        // HeartBeat，modbus心跳
        HeartBeatManager.getInstance().start(new ModbusHeartBeatTask(mProtocolModbus), 10000, null);

        Logger2.info(TAG, "version name:FusionHome Android " + SolarApplication.getVersionName() +  SolarApplication.BVersion);
        Logger2.info(TAG, "version name:AppPlatform " + VersionInfo.getVersionName() + " " + VersionInfo.getBuildTime());

        VersionInfo.logVersion();
        // Receives the Application passed in, which is the host in library mode and this object in
        // standalone mode.
        WifiLinkManager.getInstance().init(application);
    }
    /**
     * Process-wide lazy-holder singleton holding the active SolarApplication; getContext and
     * getInstance read it, and it stays null until onCreate or initApplication sets it.
     */
    public static class AppHolder {
        private SolarApplication mInstance;

        private AppHolder() {
        }

        public static AppHolder getAppHolder() {
            return AppHolderInstance.INSTANCE;
        }

        public SolarApplication getAppInstance() {
            return mInstance;
        }

        public void setAppInstance(SolarApplication appInstance) {
            this.mInstance = appInstance;
        }

        private static class AppHolderInstance {
            public static final AppHolder INSTANCE = new AppHolder();
        }
    }
}
