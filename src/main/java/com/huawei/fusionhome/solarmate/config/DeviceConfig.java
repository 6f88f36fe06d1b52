/*
 * Keeps process-wide device and session state in static fields that screens read and write through
 * plain getters and setters. A static initializer fills a table from numeric model codes to model
 * names, plus five series lists. Every series test reads the stored model code from setModelCode,
 * so that code must be set before the series tests, getColumnCount or getDomainName give a
 * meaningful answer. Capability tests pick single bits out of integer flag words stored by the
 * flag setters. Two formatters print doubles with a '.' decimal separator in any locale, and
 * getDomainName maps the stored series and a region string to a domain constant.
 */
package com.huawei.fusionhome.solarmate.config;

import android.content.Context;
import android.os.Environment;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.utils.DomainNameUtils;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.task.Holder;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nearly all state is static and shared by the whole process; only deviceId and lastSeenTime are
 * instance fields, and they live on the one object returned by getInstance.
 */
public class DeviceConfig {
    private static boolean checkedFlag;
    private static boolean loaded;
    /**
     * The text fields start as empty strings, not null, so their getters return "" until the
     * matching setter runs.
     */
    private static String deviceName = "";
    private static String deviceSerial = "";
    private static String deviceVersion = "";
    /**
     * ESN of the inverter the user logs in to.
     */
    private static String accountName = "";
    private static boolean connected;
    private static int counter = 0;
    private static boolean sessionActive = false;
    private static String lastCommand = "";
    private static boolean busy = false;
    private static String lastMessage = "";
    private static boolean ready;
    private static boolean offlineFlag;
    private static boolean alarm;
    private static boolean pausedFlag;
    private static boolean upgrading;
    private static boolean exportEnabled;
    private static int stateIndex = 0;
    /**
     * Starts at -1 until setChannelIndex stores a value.
     */
    private static int channelIndex = -1;
    private static boolean LXStringforScanData = false;
    /**
     * The five flag words start at 0, so every bit test below returns false until the matching
     * setter stores a word.
     */
    private static int flagsA = 0;
    private static int flagsB = 0;
    private static int flagsC = 0;
    private static int flagsD = 0;
    private static int flagsE = 0;
    /**
     * Built lazily by formatDouble(double) on its first call and then reused by every later call.
     */
    private static volatile DecimalFormat decimalFormat = null;
    private static boolean enabled = true;
    private static boolean visible = false;
    /**
     * Both bounds hold Integer.MIN_VALUE until setMinCode or setMaxCode stores a value.
     */
    private static int minCode = Integer.MIN_VALUE;
    private static int maxCode = Integer.MIN_VALUE;
    public static boolean sOfflineMode = false;
    public static String sLogZipPath;
    /**
     * The initial -1 matches no modelMap key and no series list. Before setModelCode runs, the
     * name lookups therefore return null, every isIn*Series test is false, isStandardModel is true
     * and getColumnCount returns 4.
     */
    public static int sModelCode = -1;
    public static int sSubIndex = -1;
    public static long sTimestamp = 0L;
    public static String sTitle = "";
    /**
     * Starts as the four-character text "null", not a null reference, so getStatusText never
     * returns null before the first set.
     */
    public static String sStatusText = "null";
    public static float sPowerRatio = 0.0F;
    public static String sSummary = "";
    public static String sDetail = "";
    public static boolean sHasUpdate = false;
    public static long sUptimeMillis = 0L;
    public static int sRetryLimit = 0;
    /**
     * Null until setPlcItems runs; getPlcItems hands back the very map object that was stored.
     */
    public static Map<String, OptimizerFileData.PLCItem> sPlcItems;
    public static String sLocalPath;
    public static String remotePath;
    public static String sFileName;
    public static boolean sBootDone = false;
    private static String broadcastPermission = "com.pinnet.solar.permission.broadcast";
    private static String fileProviderAuthority = "com.huawei.fusionhome.fileprovider";
    private static boolean LXExceptionforScanData = false;
    private static boolean LXStringforInitNetwork = false;
    private static String extraInfo = "";
    private static boolean networkInitFlag = false;
    /**
     * Computed once, when the class loads, from the external storage path and two folder names
     * joined with the platform file separator.
     */
    public static final String tempLogDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "FusionHome"
            + File.separator + "temp_log";
    /**
     * Starts as an empty pair. setDataHolder and resetDataHolder replace the reference, so code
     * that kept the old pair keeps working on the old object.
     */
    public static Holder.Pair dataHolder = new Holder.Pair();
    /**
     * Six 8-character codes that hasKnownPrefix compares against characters 2 to 9 of its
     * argument.
     */
    private static final String[] supportModelArr = {"01073796", "01073804", "01073803", "01073802", "01073801", "01073800"};
    /**
     * The map and the series lists are filled once in the static block, and no method here changes
     * them afterwards; the series tests use List.contains, a linear scan.
     */
    private static final Map<Integer, String> modelMap = new HashMap();
    private static final List<Integer> standardSeriesCodes = new ArrayList();
    private static final List<Integer> usSeriesCodes = new ArrayList();
    private static final List<Integer> cnSeriesCodes = new ArrayList();
    private static final List<Integer> l0SeriesCodes = new ArrayList();
    private static final List<Integer> jpSeriesCodes = new ArrayList();
    private static final List<Integer> mSeriesCodes = new ArrayList();
    private static final Object initLock = new Object();
    private int deviceId;
    private long lastSeenTime;

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first initialized, which happens
     * on the first getInstance call. JVM class-initialization locking makes that happen exactly
     * once, even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final DeviceConfig INSTANCE = new DeviceConfig();
    }

    static {
        // Each group adds names to modelMap first and then its codes to one series list. Several
        // pairs of codes share a name, such as 312 and 313, so a name cannot be turned back into a
        // single code.
        modelMap.put(300, "SUN2000L-5KTL");
        modelMap.put(301, "SUN2000L-4.6KTL");
        modelMap.put(302, "SUN2000L-4KTL");
        modelMap.put(303, "SUN2000L-3.68KTL");
        modelMap.put(304, "SUN2000L-3KTL");
        modelMap.put(305, "SUN2000L-2KTL");
        standardSeriesCodes.add(300);
        standardSeriesCodes.add(301);
        standardSeriesCodes.add(302);
        standardSeriesCodes.add(303);
        standardSeriesCodes.add(304);
        standardSeriesCodes.add(305);
        modelMap.put(306, "SUN2000L-5KTL-CN");
        modelMap.put(307, "SUN2000L-5KTL-CN-4G");
        modelMap.put(308, "SUN2000L-4KTL-CN");
        modelMap.put(309, "SUN2000L-4KTL-CN-4G");
        modelMap.put(310, "SUN2000L-3KTL-CN");
        modelMap.put(311, "SUN2000L-3KTL-CN-4G");
        cnSeriesCodes.add(306);
        cnSeriesCodes.add(307);
        cnSeriesCodes.add(308);
        cnSeriesCodes.add(309);
        cnSeriesCodes.add(310);
        cnSeriesCodes.add(311);
        // The US group skips codes 314, 317, 320 and 323, so getCurrentModelName returns null for
        // them.
        modelMap.put(312, "SUN2000-7.6KTL-USL0");
        modelMap.put(313, "SUN2000-7.6KTL-USL0");
        modelMap.put(315, "SUN2000-5KTL-USL0");
        modelMap.put(316, "SUN2000-5KTL-USL0");
        modelMap.put(318, "SUN2000-3.8KTL-USL0");
        modelMap.put(319, "SUN2000-3.8KTL-USL0");
        modelMap.put(321, "SUN2000-11.4KTL-USL0");
        modelMap.put(322, "SUN2000-11.4KTL-USL0");
        modelMap.put(324, "SUN2000-9KTL-USL0");
        modelMap.put(325, "SUN2000-9KTL-USL0");
        modelMap.put(332, "SUN2000-10KTL-USL0");
        modelMap.put(333, "SUN2000-10KTL-USL0");
        usSeriesCodes.add(312);
        usSeriesCodes.add(313);
        usSeriesCodes.add(315);
        usSeriesCodes.add(316);
        usSeriesCodes.add(318);
        usSeriesCodes.add(319);
        usSeriesCodes.add(321);
        usSeriesCodes.add(322);
        usSeriesCodes.add(324);
        usSeriesCodes.add(325);
        usSeriesCodes.add(332);
        usSeriesCodes.add(333);
        modelMap.put(330, "SUN2000L-4.95KTL-JP");
        modelMap.put(331, "SUN2000L-4.125KTL-JP");
        modelMap.put(342, "SUN2000-4.95KTL-JPL0");
        jpSeriesCodes.add(330);
        jpSeriesCodes.add(331);
        jpSeriesCodes.add(342);
        modelMap.put(338, "SUN2000-2KTL-L0");
        modelMap.put(339, "SUN2000-3KTL-L0");
        modelMap.put(340, "SUN2000-4KTL-L0");
        modelMap.put(341, "SUN2000-5KTL-L0");
        l0SeriesCodes.add(338);
        l0SeriesCodes.add(339);
        l0SeriesCodes.add(340);
        l0SeriesCodes.add(341);
        // Codes 400 to 435 except 409 go into both modelMap and mSeriesCodes.
        modelMap.put(400, "SUN2000-5KTL-M0");
        modelMap.put(401, "SUN2000-5KTL-M0");
        modelMap.put(402, "SUN2000-6KTL-M0");
        modelMap.put(403, "SUN2000-6KTL-M0");
        modelMap.put(404, "SUN2000-8KTL-M0");
        modelMap.put(405, "SUN2000-8KTL-M0");
        modelMap.put(406, "SUN2000-10KTL-M0");
        modelMap.put(407, "SUN2000-10KTL-M0");
        modelMap.put(408, "SUN2000-12KTL-M0");
        modelMap.put(410, "SUN2000-3KTL-M0");
        modelMap.put(411, "SUN2000-4KTL-M0");
        modelMap.put(412, "SUN2000-15KTL-M0");
        modelMap.put(413, "SUN2000-17KTL-M0");
        modelMap.put(414, "SUN2000-20KTL-M0");
        modelMap.put(415, "SUN2000-8KTL");
        modelMap.put(416, "SUN2000-10KTL");
        modelMap.put(417, "SUN2000-12KTL");
        modelMap.put(418, "SUN2000-8KTL-M0");
        modelMap.put(419, "SUN2000-10KTL-M0");
        modelMap.put(420, "SUN2000-12KTL-M0");
        modelMap.put(421, "SUN2000-15KTL-M0");
        modelMap.put(422, "SUN2000-17KTL-M0");
        modelMap.put(423, "SUN2000-20KTL-M0");
        modelMap.put(424, "SUN2000-3KTL-M1");
        modelMap.put(425, "SUN2000-4KTL-M1");
        modelMap.put(426, "SUN2000-5KTL-M1");
        modelMap.put(427, "SUN2000-6KTL-M1");
        modelMap.put(428, "SUN2000-8KTL-M1");
        modelMap.put(429, "SUN2000-10KTL-M1");
        modelMap.put(430, "SUN2000-8KTL-M2");
        modelMap.put(431, "SUN2000-10KTL-M2");
        modelMap.put(432, "SUN2000-12KTL-M2");
        modelMap.put(433, "SUN2000-15KTL-M2");
        modelMap.put(434, "SUN2000-17KTL-M2");
        modelMap.put(435, "SUN2000-20KTL-M2");
        mSeriesCodes.add(400);
        mSeriesCodes.add(401);
        mSeriesCodes.add(402);
        mSeriesCodes.add(403);
        mSeriesCodes.add(404);
        mSeriesCodes.add(405);
        mSeriesCodes.add(406);
        mSeriesCodes.add(407);
        mSeriesCodes.add(408);
        mSeriesCodes.add(410);
        mSeriesCodes.add(411);
        mSeriesCodes.add(412);
        mSeriesCodes.add(413);
        mSeriesCodes.add(414);
        mSeriesCodes.add(415);
        mSeriesCodes.add(416);
        mSeriesCodes.add(417);
        mSeriesCodes.add(418);
        mSeriesCodes.add(419);
        mSeriesCodes.add(420);
        mSeriesCodes.add(421);
        mSeriesCodes.add(422);
        mSeriesCodes.add(423);
        mSeriesCodes.add(424);
        mSeriesCodes.add(425);
        mSeriesCodes.add(426);
        mSeriesCodes.add(427);
        mSeriesCodes.add(428);
        mSeriesCodes.add(429);
        mSeriesCodes.add(430);
        mSeriesCodes.add(431);
        mSeriesCodes.add(432);
        mSeriesCodes.add(433);
        mSeriesCodes.add(434);
        mSeriesCodes.add(435);
    }

    public static String getFileProviderAuthority() {
        return fileProviderAuthority;
    }

    public static boolean isLXExceptionforScanData() {
        return LXExceptionforScanData;
    }

    public static String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Static synchronized methods lock the DeviceConfig class object. This setter and the other
     * synchronized setters therefore exclude one another and formatDouble(double), which takes the
     * same lock.
     */
    public static synchronized void setExtraInfo(String info) {
        extraInfo = info;
    }

    /**
     * Reads networkInitFlag, the field written by setNetworkInitFlag.
     */
    public static boolean isLXStringforInitNetwork() {
        return networkInitFlag;
    }

    public static synchronized void setNetworkInitFlag(boolean flag) {
        networkInitFlag = flag;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean flag) {
        loaded = flag;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static synchronized void setDeviceName(String name) {
        deviceName = name;
    }

    public static synchronized void setDeviceSerial(String serial) {
        deviceSerial = serial;
    }

    public static String getDeviceSerial() {
        return deviceSerial;
    }

    public static String getAccountName() {
        return accountName;
    }

    public static synchronized void setAccountName(String name) {
        accountName = name;
    }

    public static String getDeviceVersion() {
        return deviceVersion;
    }

    public static synchronized void setDeviceVersion(String version) {
        deviceVersion = version;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean flag) {
        connected = flag;
    }

    /**
     * isSessionActive and isLoggedIn both read sessionActive, the field setLoggedIn writes.
     */
    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static boolean isLoggedIn() {
        return sessionActive;
    }

    public static void setLoggedIn(boolean flag) {
        sessionActive = flag;
    }

    public static void setLastCommand(String command) {
        lastCommand = command;
    }

    public static String getLastCommand() {
        return lastCommand;
    }

    public static void setBusy(boolean flag) {
        busy = flag;
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    public static void setLastMessage(String message) {
        lastMessage = message;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * sOfflineMode is public, so it can change without going through setOfflineMode;
     * setOfflineFlag writes the separate offlineFlag field.
     */
    public static boolean isOfflineMode() {
        return sOfflineMode;
    }

    public static void setOfflineMode(boolean flag) {
        sOfflineMode = flag;
    }

    public static void setDataHolder(Holder.Pair pair) {
        dataHolder = pair;
    }

    public static void resetDataHolder() {
        dataHolder = new Holder.Pair();
    }

    public static Holder.Pair getDataHolder() {
        return dataHolder;
    }

    public static void setOfflineFlag(boolean flag) {
        offlineFlag = flag;
    }

    public static String getLogZipPath() {
        return sLogZipPath;
    }

    public static void setLogZipPath(String path) {
        sLogZipPath = path;
    }

    public static boolean isAlarm() {
        return alarm;
    }

    public static synchronized void setAlarm(boolean flag) {
        alarm = flag;
    }

    public static int getModelCode() {
        return sModelCode;
    }

    public static void setModelCode(int code) {
        sModelCode = code;
    }

    /**
     * Returns null when the stored code has no entry, e.g. the initial -1 or 314.
     */
    public static String getCurrentModelName() {
        return modelMap.get(Integer.valueOf(getModelCode()));
    }

    public static boolean isSupportedModel(int code) {
        // Linear scan of a fixed array that returns at the first match. Codes 334 to 337 pass here
        // although modelMap has no entry for them, so getCurrentModelName gives null for those
        // codes.
        for (int nerverModel : new int[]{300, 301, 302, 303, 304, 305, 306, 308, 310, 312, 315, 318, 321, 324, 330, 331, 332, 334, 335, 336, 337}) {
            if (nerverModel == code) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSpecialModel(int code) {
        boolean NeverDelete = false;
        // Checks all nine codes without stopping early; true if any of them equals code. For
        // example, 307 gives true and 306 gives false.
        for (int nerverModel : new int[]{307, 309, 311, 313, 316, 319, 322, 325, 333}) {
            if (nerverModel == code) {
                NeverDelete = true;
            }
        }
        return NeverDelete;
    }

    public static boolean isKnownDomain(String str) {
        boolean NeverDelete = false;
        // The six domains are fetched from ServerConfig on every call. str must be non-null
        // because str.equals is called on it; a null getter result simply fails to match.
        for (String nerverDomain : new String[]{ServerConfig.getEuNetecoDomainName(), ServerConfig.getAuNetecoDomainName(), ServerConfig.getCnNetecoDomainName(), ServerConfig.getLocusDomainName(), ServerConfig.getIntlFusionSolarDomainName(), ServerConfig.getBrNetecoDomainName()}) {
            if (str.equals(nerverDomain)) {
                NeverDelete = true;
            }
        }
        return NeverDelete;
    }

    public static boolean isStandardModel(String str) {
        // True when the stored code is in none of the five series lists. Code 300 gives true, and
        // so does any code outside those lists, including the initial -1. Code 400 gives false
        // because it is in mSeriesCodes.
        return (!isInCnSeries(str) && !isInUsSeries(str) && !isInJpSeries(str) && !isInL0Series(str)) && !isInMSeries(str);
    }

    public static boolean hasKnownPrefix(String str) {
        // Returns false for null or anything shorter than 10 characters before substring(2, 10)
        // runs, since substring would throw StringIndexOutOfBoundsException. A 12-character string
        // has its characters at index 2 through 9 compared.
        if (str == null || str.length() < 10) {
            return false;
        }
        String substring = str.substring(2, 10);
        for (String prefix : supportModelArr) {
            if (prefix.equals(substring)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInUsSeries(String str) {
        // The result comes only from the stored model code; the same holds for the other
        // isIn*Series tests below.
        return usSeriesCodes.contains(Integer.valueOf(getModelCode()));
    }

    public static boolean isInJpSeries(String str) {
        return jpSeriesCodes.contains(Integer.valueOf(getModelCode()));
    }

    public static boolean isJp342Model(String str) {
        int modelCode = getModelCode();
        // True only when the stored code is 342.
        return jpSeriesCodes.contains(Integer.valueOf(modelCode)) && modelCode == 342 ? true : false;
    }

    public static boolean isInCnSeries(String str) {
        return cnSeriesCodes.contains(Integer.valueOf(getModelCode()));
    }

    public static boolean isInL0Series(String str) {
        return l0SeriesCodes.contains(Integer.valueOf(getModelCode()));
    }

    public static boolean isInMSeries(String str) {
        return mSeriesCodes.contains(Integer.valueOf(getModelCode()));
    }

    /**
     * Returns the same object on every call.
     */
    public static DeviceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setDeviceId(String str) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-decimal text,
        // leaving deviceId unchanged; "12" stores 12.
        this.deviceId = Integer.parseInt(str);
    }

    public int getDeviceId() {
        // Reads the field from the singleton rather than from this, so calling it on any instance
        // gives the shared value.
        return getInstance().deviceId;
    }

    public void setLastSeenTime(long time) {
        this.lastSeenTime = time;
    }

    public static int getColumnCount() {
        // JP series codes 330, 331 and 342 give 2; every other stored code, including the unset
        // -1, gives 4.
        return isInJpSeries("") ? 2 : 4;
    }

    public static boolean isWideLayout() {
        return isInJpSeries("");
    }

    public static String getStatusText() {
        return sStatusText;
    }

    public static void setStatusText(String text) {
        sStatusText = text;
    }

    public static float getPowerRatio() {
        return sPowerRatio;
    }

    public static void setPowerRatio(float ratio) {
        sPowerRatio = ratio;
    }

    public static boolean isUpgrading() {
        return upgrading;
    }

    public static void setUpgrading(boolean flag) {
        upgrading = flag;
    }

    public static boolean hasUpdate() {
        return sHasUpdate;
    }

    public static void setHasUpdate(boolean flag) {
        sHasUpdate = flag;
    }

    public static long getUptimeMillis() {
        return sUptimeMillis;
    }

    public static void setUptimeMillis(long millis) {
        sUptimeMillis = millis;
    }

    /**
     * Time (ms) whose day the power curve is queried for: the device time read when DeviceInfoActivity
     * opens, or the phone time before that read.
     */
    public static long getQueryDate() {
        // A stored value of 0 means no time has been read yet, so the phone clock is used instead.
        return sUptimeMillis != 0L ? sUptimeMillis : System.currentTimeMillis();
    }

    public static int getRetryLimit() {
        return sRetryLimit;
    }

    public static void setRetryLimit(int limit) {
        sRetryLimit = limit;
    }

    public static boolean isExportEnabled() {
        return exportEnabled;
    }

    public static void setExportEnabled(boolean flag) {
        exportEnabled = flag;
    }

    public static Map<String, OptimizerFileData.PLCItem> getPlcItems() {
        return sPlcItems;
    }

    public static void setPlcItems(Map<String, OptimizerFileData.PLCItem> plcItems) {
        sPlcItems = plcItems;
    }

    public static boolean isBootDone() {
        return sBootDone;
    }

    public static void setChannelIndex(int index) {
        channelIndex = index;
    }

    public static void setDebugFlag(boolean flag) {
        // Writes the flag that isDebugFlag returns.
        LXStringforScanData = flag;
    }

    public static boolean isDebugFlag() {
        return LXStringforScanData;
    }

    private static boolean broken;

    public static boolean isBroken() {
        return broken;
    }

    public static void setBroken(boolean flag) {
        broken = flag;
    }

    public static boolean hasFlagsEBit6() {
        // Each bit test shifts the word right by n and masks bit 0. With flagsE = 64, bit 6 is
        // set; with 128, bit 6 is clear and bit 7 is set.
        return ((flagsE >> 6) & 1) != 0;
    }

    public static boolean hasFlagsEBit7() {
        return ((flagsE >> 7) & 1) != 0;
    }

    public static boolean hasFlagsEBit8() {
        return ((flagsE >> 8) & 1) != 0;
    }

    public static boolean hasFlagsEBit2() {
        return ((flagsE >> 2) & 1) != 0;
    }

    public static boolean hasFlagsEBit5() {
        return ((flagsE >> 5) & 1) != 0;
    }

    /**
     * Bit 0 of flags word B: the inverter's own WLAN can join a router (station mode).
     */
    public static boolean isSupportSta() {
        // With flagsB = 2, isSupportSta is false and isInverterConfigAllowed is true; flagsB = 3
        // makes both true.
        return (flagsB & 1) != 0;
    }

    /**
     * Bit 1 of flags word B: the communication menu may configure the other inverters on the bus.
     */
    public static boolean isInverterConfigAllowed() {
        return ((flagsB >> 1) & 1) != 0;
    }

    public static boolean hasFlagsBBit9() {
        // flagsB = 1536 sets both bit 9 and bit 10.
        return ((flagsB >> 9) & 1) != 0;
    }

    public static boolean hasFlagsBBit10() {
        return ((flagsB >> 10) & 1) != 0;
    }

    public static boolean hasFlagsCBit3() {
        // flagsC = 8 sets bit 3.
        return ((flagsC >> 3) & 1) != 0;
    }

    public static boolean isMSeriesFlag() {
        // Reads no flag word; like isMSeriesChecked, it repeats isInMSeries on the stored model
        // code.
        return isInMSeries("");
    }

    public static boolean hasFlagsBBit13() {
        return ((flagsB >> 13) & 1) != 0;
    }

    public static boolean hasFlagsBBit15() {
        return ((flagsB >> 15) & 1) != 0;
    }

    public static boolean hasFlagsEAnyBit9To12() {
        // Same result as (flagsE & 0x1E00) != 0. flagsE = 2048 has bit 11 set and gives true; 256
        // has only bit 8 set and gives false.
        return ((flagsE >> 9) & 1) != 0 || ((flagsE >> 10) & 1) != 0 || ((flagsE >> 11) & 1) != 0 || ((flagsE >> 12) & 1) != 0;
    }

    public static boolean hasFlagsEBit9() {
        return ((flagsE >> 9) & 1) != 0;
    }

    public static boolean hasFlagsEBit10() {
        return ((flagsE >> 10) & 1) != 0;
    }

    public static boolean hasFlagsEBit11() {
        return ((flagsE >> 11) & 1) != 0;
    }

    public static boolean hasFlagsEBit12() {
        return ((flagsE >> 12) & 1) != 0;
    }

    public static boolean isMSeriesChecked() {
        return isInMSeries("");
    }

    public static synchronized void setFlagsA(int flags) {
        // Each flag setter replaces the whole word, so any bit absent from the new value is
        // cleared.
        flagsA = flags;
    }

    public static synchronized void setFlagsB(int flags) {
        flagsB = flags;
    }

    public static int getFlagsC() {
        // Returns the raw word with all of its bits.
        return flagsC;
    }

    public static synchronized void setFlagsC(int flags) {
        flagsC = flags;
    }

    public static synchronized void setFlagsD(int flags) {
        flagsD = flags;
    }

    public static synchronized void setFlagsE(int flags) {
        flagsE = flags;
    }

    /**
     * The method lock serializes every caller, which matters because a DecimalFormat instance is
     * not thread-safe. The inner lock on initLock, together with the volatile field, makes the
     * formatter get built once.
     */
    public static synchronized String formatDouble(double d) {
        if (decimalFormat == null) {
            synchronized (initLock) {
                if (decimalFormat == null) {
                    // The pattern gives at least one integer digit and exactly two fraction
                    // digits, with DecimalFormat's default HALF_EVEN rounding. 3.14159 gives
                    // "3.14", 0.5 gives "0.50" and -2 gives "-2.00". The pattern has no grouping,
                    // so 1234567.8 gives "1234567.80".
                    decimalFormat = new DecimalFormat("######0.00");
                    // The symbols come from the default locale and only the decimal separator is
                    // overridden. A locale that uses ',' therefore still prints "3.14".
                    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                    decimalFormatSymbols.setDecimalSeparator('.');
                    decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
                }
            }
        }
        return decimalFormat.format(d);
    }

    public static String formatDouble(double d, int scale) {
        String format;
        // The scale picks the fraction digits: 1 rounds to a whole number, and 10, 100, 1000 and
        // 10000000 give 1, 2, 3 and 7 digits. Any other scale, such as 5, falls back to 2. For
        // example, (12.345, 10) gives "12.3" and (7.6, 1) gives "8".
        switch (scale) {
            case 1:
                format = "#";
                break;
            case 10:
                format = "#####0.0";
                break;
            case 100:
                format = "#####0.00";
                break;
            case 1000:
                format = "#####0.000";
                break;
            case 10000000:
                format = "#####0.0000000";
                break;
            default:
                format = "#####0.00";
                break;
        }
        // A new formatter is built on each call, so nothing is shared between callers and no lock
        // is taken.
        DecimalFormat formatter = new DecimalFormat(format);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(decimalFormatSymbols);
        return formatter.format(d);
    }

    public static String getModelNameByCode() {
        // Same lookup as getCurrentModelName, but it reads the field directly; null when the code
        // has no entry.
        return modelMap.get(Integer.valueOf(sModelCode));
    }

    public static String getDomainName(Context context, String str) {
        // When the aar flag is set, the region text and series are ignored and the same constant
        // as the L0/M branch is returned.
        if (!SolarApplication.isAarVersion) {
            // Order matters: the series tests run before any text test. A stored M-series code
            // with str "Australia" still returns this constant.
            if (isInL0Series("") || isInMSeries("")) {
                return DomainNameUtils.INT1_FUSIONSOLAR_HUAWEI_COM;
            }
            // str is read from here on, so it must be non-null unless an earlier test returned. A
            // US-series code returns before str is touched. The text match accepts the English or
            // the Chinese country name.
            if (isInUsSeries("") || str.indexOf("United States") != -1 || str.indexOf("美国") != -1) {
                return DomainNameUtils.HUAWEI_DEVICEDATAACQUISITION_COM;
            }
            // The second name comes from a string resource, so it follows the app's current
            // language.
            if (str.indexOf("Australia") != -1 || str.indexOf(context.getString(R.string.aodaliya)) != -1) {
                return DomainNameUtils.AU1_FUSIONSOLAR_HUAWEI_COM;
            }
            if (str.indexOf("Brazil") != -1 || str.indexOf(context.getString(R.string.baxi)) != -1) {
                return DomainNameUtils.BR1_FUSIONSOLAR_HUAWEI_COM;
            }
            if (str.indexOf("中国") != -1 || str.indexOf(context.getString(R.string.zhongguo)) != -1) {
                return DomainNameUtils.CN_FUSIONSOLAR_HUAWEI_COM;
            }
            // Any region text that matches none of the tests above falls through to the EU
            // constant.
            return DomainNameUtils.EU_FUSIONSOLAR_HUAWEI_COM;
        } else {
            return DomainNameUtils.INT1_FUSIONSOLAR_HUAWEI_COM;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Periodic page reads go on only while the link to the device is up.
     */
    public static boolean canRefresh() {
        // Reads the same enabled field as isEnabled, so setEnabled changes both results.
        return enabled;
    }

    public static synchronized void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void setVisible(boolean flag) {
        visible = flag;
    }

    public static synchronized void setTrustedFlag(boolean flag) {
        // Writes the flag that isLXExceptionforScanData returns.
        LXExceptionforScanData = flag;
    }

    public static String getBroadcastPermission() {
        return broadcastPermission;
    }

    public static synchronized void setBroadcastPermission(String permission) {
        // Replaces the default permission string; getBroadcastPermission returns the latest value.
        broadcastPermission = permission;
    }

    public static synchronized void setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
    }

    public static synchronized void setSecureFlag(boolean flag) {
        LXStringforInitNetwork = flag;
    }

    public static int getMinCode() {
        return minCode;
    }

    public static int getMaxCode() {
        return maxCode;
    }

    public static void setMinCode(int code) {
        minCode = code;
    }

    public static void setMaxCode(int code) {
        maxCode = code;
    }

    public static boolean hasFlagsBBit4() {
        return ((flagsB >> 4) & 1) != 0;
    }

    public static String getKilledMarker() {
        // Returns a fixed key text on every call.
        return "isKilled";
    }

    public static boolean isInL0SeriesCodes(int code) {
        // Tests the code passed in rather than the stored one; it uses the same four codes as
        // l0SeriesCodes. 341 gives true and 342 gives false.
        return 338 == code || 339 == code || 340 == code || 341 == code;
    }
}
