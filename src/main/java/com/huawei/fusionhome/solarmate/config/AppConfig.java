package com.huawei.fusionhome.solarmate.config;

import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;

import java.util.Map;

/**
 * Constants and machine checks of the older screens. State that DeviceConfig holds is read and
 * written there; the series checks ignore their argument and test the current model code, like
 * DeviceConfig's.
 */
public class AppConfig {
    /**
     * Permission a sender needs to reach the app's receivers.
     */
    public static final String BROADCAST_PERMISSION = DeviceConfig.getBroadcastPermission();
    public static final String PERMISSION = BROADCAST_PERMISSION;
    public static final String permission = BROADCAST_PERMISSION;
    public static final String receiverPermission = BROADCAST_PERMISSION;

    public static final String FILE_PROVIDER_AUTHORITY = DeviceConfig.getFileProviderAuthority();
    public static final String fileProviderAuthority = FILE_PROVIDER_AUTHORITY;

    public static final String tempLogPath = DeviceConfig.tempLogDir;

    public static boolean isBackHome;
    public static boolean isReadOnlyMode;
    public static boolean filterJet;

    private static boolean openWifiSettings;
    private static boolean expertFlag;
    private static String frequencyUpper;
    private static String frequencyLower;
    private static String frequencyRecover;

    public static String getMachineName() {
        return DeviceConfig.getCurrentModelName();
    }

    public static String getLogFolderPath() {
        return DeviceConfig.getLogZipPath();
    }

    public static Map<String, OptimizerFileData.PLCItem> getPlcItemMap() {
        return DeviceConfig.getPlcItems();
    }

    public static int getPowerMask() {
        return DeviceConfig.getFlagsC();
    }

    public static String getInverterVersion() {
        return DeviceConfig.getLastMessage();
    }

    /**
     * Inverter family name, e.g. "SmallThree_Invert" for the M series; "" when unknown.
     */
    public static String getDeviceType() {
        return MachineRecognitionUtils.getInvertType();
    }

    public static boolean isMaDevice(String deviceType) {
        return "SmallThree_Invert".equals(deviceType);
    }

    /**
     * Optimizer family of the current inverter; "" when it takes no optimizer package.
     */
    public static String getDeviceCode() {
        return MachineRecognitionUtils.getOptimizerType();
    }

    /**
     * Battery model ("7", "10") taken from the DC/DC version.
     */
    public static String getCnType() {
        return DeviceConfig.getLastCommand();
    }

    public static void setCnModel(String model) {
        DeviceConfig.setLastCommand(model);
    }

    /**
     * Set when the battery firmware is too old and must be upgraded.
     */
    public static void setUpgradeFlag(boolean flag) {
        DeviceConfig.setBusy(flag);
    }

    public static void setCurrentPage(String page) {
        DeviceConfig.setStatusText(page);
    }

    public static void setCurrentDevice(String device) {
        DeviceConfig.setDeviceName(device);
    }

    public static void setConnected(boolean connected) {
        DeviceConfig.setConnected(connected);
    }

    public static void setLoggedIn(boolean loggedIn) {
        DeviceConfig.setLoggedIn(loggedIn);
    }

    public static void setOpenWifiSettings(boolean open) {
        openWifiSettings = open;
    }

    public static void setExpertFlag(boolean flag) {
        expertFlag = flag;
    }

    public static void setFrequencyUpper(String value) {
        frequencyUpper = value;
    }

    public static void setFrequencyLower(String value) {
        frequencyLower = value;
    }

    public static void setFrequencyRecover(String value) {
        frequencyRecover = value;
    }

    public static boolean isChineseMachine(String machine) {
        return DeviceConfig.isInCnSeries(machine);
    }

    public static boolean isJapaneseMachine(String machine) {
        return DeviceConfig.isInJpSeries(machine);
    }

    public static boolean isUsMachine(String machine) {
        return DeviceConfig.isInUsSeries(machine);
    }

    public static boolean isEuropeMachine(String machine) {
        return DeviceConfig.isStandardModel(machine);
    }

    public static boolean isChinaChangedMachine(String machine) {
        return DeviceConfig.isInL0Series(machine);
    }

    public static boolean isThreePhaseMachine(String machine) {
        return DeviceConfig.isInMSeries(machine);
    }

    public static boolean isEuro(String machine) {
        return DeviceConfig.isStandardModel(machine);
    }

    public static boolean isSansi(String machine) {
        return DeviceConfig.isInMSeries(machine);
    }

    /**
     * Split-phase (L1/L2/N) output: the Japanese series.
     */
    public static boolean isSplitPhase(String machine) {
        return MachineRecognitionUtils.isL1L2N();
    }

    /**
     * Single-phase machines without an output mode choice: all but the JP, US and M series.
     */
    public static boolean isSingleMachine(String machine) {
        return !DeviceConfig.isInJpSeries(machine) && !DeviceConfig.isInUsSeries(machine)
                && !DeviceConfig.isInMSeries(machine);
    }

    /**
     * The battery rows are hidden on the US, JP, L0 and M series.
     */
    public static boolean isBatteryUpgradeBlocked(String machine) {
        return DeviceConfig.isInUsSeries(machine);
    }

    public static boolean isBatteryUpgradeRestricted(String machine) {
        return DeviceConfig.isInJpSeries(machine);
    }

    public static boolean isBatteryUpgradeDisabled(String machine) {
        return DeviceConfig.isInL0Series(machine);
    }

    public static boolean isBatteryUpgradeExcluded(String machine) {
        return DeviceConfig.isInMSeries(machine);
    }

    /**
     * Quick (rapid) shutdown is offered on the US series.
     */
    public static boolean isFeatureSupported(String machine) {
        return DeviceConfig.isInUsSeries(machine);
    }

    /**
     * Configured alarm severities apply to the JP series.
     */
    public static boolean isSupported(String machine) {
        return DeviceConfig.isInJpSeries(machine);
    }
}
