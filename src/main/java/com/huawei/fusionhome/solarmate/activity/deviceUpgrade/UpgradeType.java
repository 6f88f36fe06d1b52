/*
 * Describes one firmware-upgrade kind, chosen by an integer code from 0 to 4, and supplies its
 * screen texts, its rules for accepting an upgrade file by name and the way to read the device
 * version back after upgrading. Every method switches on the code given to the constructor. Codes
 * outside 0–4 fall to default branches: inverter texts, no file accepted, no broadcast and no
 * version read. The version string passed in is read only by the battery file check. Version reads
 * are asynchronous and report through the ReadVersion callback, either from a single register or
 * from the first entry that ReadSerialOptimizerFile returns.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade;

import android.text.TextUtils;

import com.huawei.property.ParameterItem;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptResult;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.task.UpgradeInfoJudge;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.ModbusHelper;
import com.huawei.util.log.Logger2;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeType {
    private static final String TAG = "UpgradeType";

    /**
     * Type codes passed to the constructor and used as switch keys in every method below; each
     * must stay distinct.
     */
    public static final int TPYE_UPGRADE_INVERT = 0;
    public static final int TPYE_UPGRADE_OPT = 1;
    public static final int TPYE_UPGRADE_BATTERY = 2;
    public static final int TPYE_UPGRADE_PLC = 3;

    public static final int TYPE_UPGRADE_BACKUP = 4;

    /**
     * Type code fixed at construction; nothing changes it afterwards.
     */
    private int mUpgradeType;

    /**
     * Version string consulted only by checkBatteryVersion; when it is null, every DCDC_UPGRADE
     * file is rejected unless its name also contains BMS_UPGRADE.
     */
    String mDcVersion;

    public UpgradeType(int type, String dcVersion) {
        mUpgradeType = type;
        mDcVersion = dcVersion;
    }

    public String getTitle() {
        switch (mUpgradeType) {
            case TPYE_UPGRADE_INVERT:
                return SolarApplication.getContext().getString(R.string.slice_update);
            case TPYE_UPGRADE_OPT:
                return SolarApplication.getContext().getString(R.string.optimize_upgrade);
            case TPYE_UPGRADE_BATTERY:
                return SolarApplication.getContext().getString(R.string.battery_upgrade);
            case TPYE_UPGRADE_PLC:
                // The PLC code yields one of two titles depending on DeviceConfig.hasFlagsEBit5();
                // getContent makes the same choice, so title and content stay in step.
                if (DeviceConfig.hasFlagsEBit5()) {
                    return SolarApplication.getContext().getString(R.string.plc_upgrade);
                } else {
                    return SolarApplication.getContext().getString(R.string.safety_box_upgrade);
                }
            case TYPE_UPGRADE_BACKUP:
                return SolarApplication.getContext().getString(R.string.fh_backup_upgrade_label);
            default:
                return SolarApplication.getContext().getString(R.string.slice_update);
        }
    }

    public String getContent() {
        switch (mUpgradeType) {
            case TPYE_UPGRADE_INVERT:
                return SolarApplication.getContext().getString(R.string.invert_upgrading);
            case TPYE_UPGRADE_OPT:
                return SolarApplication.getContext().getString(R.string.optimize_upgrade_label);
            case TPYE_UPGRADE_BATTERY:
                return SolarApplication.getContext().getString(R.string.battery_upgrading);
            case TPYE_UPGRADE_PLC:
                if (DeviceConfig.hasFlagsEBit5()) {
                    return SolarApplication.getContext().getString(R.string.plc_upgrade);
                } else {
                    return SolarApplication.getContext().getString(R.string.safety_box_upgrade);
                }
            case TYPE_UPGRADE_BACKUP:
                // Backup content text comes from ImageUtils rather than a fixed string resource.
                return ImageUtils.getUpgradeButtonText(SolarApplication.getContext());
            default:
                return SolarApplication.getContext().getString(R.string.invert_upgrading);
        }
    }

    public String getExitLabel() {
        switch (mUpgradeType) {
            case TPYE_UPGRADE_INVERT:
                return SolarApplication.getContext().getString(R.string.fh_inverter_upgrading_is_quit);
            case TPYE_UPGRADE_OPT:
            // Optimizer, PLC, backup and unknown codes share one exit prompt; only inverter and
            // battery get their own.
            case TPYE_UPGRADE_PLC:
            case TYPE_UPGRADE_BACKUP:
                return SolarApplication.getContext().getString(R.string.tip_break_inv_upgrade);
            case TPYE_UPGRADE_BATTERY:
                return SolarApplication.getContext().getString(R.string.tip_break_cn_upgrade);
            default:
                return SolarApplication.getContext().getString(R.string.tip_break_inv_upgrade);
        }
    }

    public boolean isBroadcastUpdate() {
        switch (mUpgradeType) {
            // True for inverter, PLC and backup; optimizer, battery and unknown codes return
            // false.
            case TPYE_UPGRADE_INVERT:
            case TPYE_UPGRADE_PLC:
            case TYPE_UPGRADE_BACKUP:
                return true;
            case TPYE_UPGRADE_OPT:
            case TPYE_UPGRADE_BATTERY:
                return false;
            default:
                return false;

        }
    }

    public boolean isUpgradeFile(File file) {
        // A file with an empty name is rejected before any type-specific rule runs.
        if (TextUtils.isEmpty(file.getName()))
            return false;
        switch (mUpgradeType) {
            case TPYE_UPGRADE_INVERT: {
                // For the inverter code this check is only the inverse of
                // MachineRecognitionUtils.isAllowedFile; the name rules in checkInvertVersion are
                // applied only through isTargetUpgradeFile.
                boolean isAllowedFile = MachineRecognitionUtils.isAllowedFile(file);
                if (isAllowedFile) {
                    return false;
                } else {
                    return true;
                }
            }
            case TPYE_UPGRADE_OPT:
            case TPYE_UPGRADE_BATTERY:
            case TPYE_UPGRADE_PLC:
            case TYPE_UPGRADE_BACKUP:
                return isTargetUpgradeFile(file);
            default:
                return false;

        }
    }

    public boolean isTargetUpgradeFile(File file) {
        String fileName = file.getName();
        if (TextUtils.isEmpty(fileName))
            return false;

        switch (mUpgradeType) {
            case TPYE_UPGRADE_INVERT:
                return checkInvertVersion(file);
            case TPYE_UPGRADE_OPT:
                return checkOptVersion(fileName);
            case TPYE_UPGRADE_BATTERY:
                return checkBatteryVersion(fileName);
            case TPYE_UPGRADE_PLC:
                // Any name containing SmartKits is accepted, with no further version check.
                return fileName.indexOf("SmartKits") != -1;
            case TYPE_UPGRADE_BACKUP:
                // Both checks are case-sensitive: Backup_x_package.zip passes,
                // backup_x_package.zip does not.
                return fileName.startsWith("Backup") && fileName.endsWith("package.zip");
            default:
                return false;
        }
    }

    /**
     * Accepts DCDC_UPGRADE files only when they fit mDcVersion, and any BMS_UPGRADE file
     * regardless of it. The 7 test runs first, so a version containing both 7 and 10 uses the 7H
     * rule. Example: with mDcVersion V10, file DCDC_UPGRADE_10H passes, while DCDC_UPGRADE_7H
     * fails the 10H test and then the BMS test, giving false.
     */
    private boolean checkBatteryVersion(String fileName) {
        if (fileName.indexOf("DCDC_UPGRADE") != -1) {
            if (mDcVersion == null) {
                return false;
            }

            if (mDcVersion.indexOf("7") != -1) {
                if (fileName.indexOf("7H") != -1) {
                    return true;
                }
            } else if (mDcVersion.indexOf("10") != -1) {
                if (fileName.indexOf("10H") != -1) {
                    return true;
                }
            }
        }
        if (fileName.indexOf("BMS_UPGRADE") != -1) {
            return true;
        }
        return false;
    }

    private static boolean checkOptVersion(String fileName) {
        // With no current model name, no optimizer file is accepted, whatever its name.
        if (TextUtils.isEmpty(DeviceConfig.getCurrentModelName())) {
            return false;
        }
        String regexString = UpgradeInfoJudge.getOptRule();

        // The rule is compiled on every call, and matches() requires the whole file name to fit
        // the pattern, not just a part of it.
        Pattern pattern = Pattern.compile(regexString);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects files that MachineRecognitionUtils.isAllowedFile accepts, and names containing any
     * of the three listed tokens; any other name must fully match the inverter rule from
     * UpgradeInfoJudge.
     */
    private boolean checkInvertVersion(File file) {
        String fileName = file.getName();

        boolean isAllowedFile = MachineRecognitionUtils.isAllowedFile(file);
        if (!isAllowedFile) {
            if (fileName.contains("C00SPC317") || fileName.contains("C00SPC318") || fileName.contains("C00SPC321")) {
                return false;
            }

            String regexString = UpgradeInfoJudge.getInverterRule();

            Pattern pattern = Pattern.compile(regexString);
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.matches()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * The inverter code reads nothing, so its listener is never called. The battery, PLC and
     * backup addresses are the same ones DeviceUpgradePresenterImpl reads for the DC, PLC and
     * backup versions.
     */
    public void readVersionAfterUpGrade(final ReadVersion listener) {
        switch (mUpgradeType) {
            case TPYE_UPGRADE_INVERT:
                break;
            case TPYE_UPGRADE_OPT:
                readOptVersion(listener);
                break;
            case TPYE_UPGRADE_BATTERY:
                readVersion(37026, listener);
                break;
            case TPYE_UPGRADE_PLC:
                readVersion(31115, listener);
                break;
            case TYPE_UPGRADE_BACKUP:
                readVersion(37638, listener);
                break;
            default:
                break;
        }
    }

    /**
     * Reports only the version code of the first optimizer item. When the file bytes are null or
     * empty, or parse to no items, the listener is not called at all.
     */
    private void readOptVersion(final ReadVersion listener) {
        new ReadSerialOptimizerFile(SolarApplication.getInstance().getApplicationContext(), false).start(new ReadSerialOptResult() {
            @Override
            public void onResult(byte[] result, int jobId) {
                if (result == null || result.length <= 0) {
                } else {
                    OptimizerFileData data = OptimizerFileParser.wrapData(result);
                    if (data.mItems == null || data.mItems.size() == 0) {
                        return;
                    }
                    String curVersionCode = data.mItems.get(0).mVersionCode;
                    listener.onReadVersionResult(curVersionCode);
                }
            }
        }, false);
    }

    /**
     * Requests a single register and reports from the map callback.
     */
    private void readVersion(final int registerAddress, final ReadVersion listener) {
        List<Integer> registers = new ArrayList<>();
        registers.add(registerAddress);
        ModbusHelper.readRegisterMap(registers, new ModbusHelper.RegisterMapCallback() {
            @Override
            public void onRegisterMap(AbstractMap<Integer, ParameterItem> value) {
                // A missing entry yields an empty string instead of no call, so the listener
                // always hears back once the map arrives.
                ParameterItem item = value.get(registerAddress);
                if (item != null) {
                    Logger2.info(TAG, "procGetSigValueBSoftwareVersion:" + item.toString());
                    // The version is the item's toString() text, logged before it is passed on.
                    listener.onReadVersionResult(item.toString());
                } else {
                    Logger2.info(TAG, "procGetSigValueBSoftwareVersion: null");
                    listener.onReadVersionResult("");
                }
            }
        });
    }

    /**
     * Receives the version read after an upgrade; an empty string means the register was absent
     * from the reply.
     */
    public interface ReadVersion {
        void onReadVersionResult(String version);
    }
}
