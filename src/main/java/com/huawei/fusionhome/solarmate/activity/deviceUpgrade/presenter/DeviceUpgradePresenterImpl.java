/*
 * Reads device registers to decide which upgradable components are present, then reads their
 * version strings and delivers them to the view in a DeviceUpgradeEntity. getVersion makes the
 * first read and, from its callback, calls queryVersion, which depends on the presence flags that
 * callback sets. queryVersion then either delivers the entity or hands off to
 * readOptVersionFromFile for the optimizer version. Each path ends in one setBasicVersion call.
 * Presence flags are held both in this object's fields and in the entity, are only ever set true
 * and are not reset between calls.
 */
package com.huawei.fusionhome.solarmate.activity.deviceUpgrade.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileParser;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptResult;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.ReadSerialOptimizerFile;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.model.DeviceUpgradeEntity;
import com.huawei.fusionhome.solarmate.activity.deviceUpgrade.view.IDeviceViewListener;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;
import com.huawei.fusionhome.solarmate.utils.RegisterReader;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.util.log.Logger2;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * <pre>
 *  @desc          : 版本升级实现类
 * </pre>
 */

public class DeviceUpgradePresenterImpl implements DeviceUpgradePresenter {

    private static final String TAG = "DeviceUpgradePresenterImpl";
    /**
     * Used only to load the optimizer search tip string.
     */
    private Context context;
    /**
     * One entity per presenter, updated in place and handed to the view on every query.
     */
    private DeviceUpgradeEntity upgradeEntity = new DeviceUpgradeEntity();
    /**
     * These mirror the entity's flags so queryVersion can choose which registers to request; they
     * are set only in getVersion's callback.
     */
    private boolean isShowBattery;
    private boolean isShowBackup;
    private boolean isShowPLC;
    private boolean isShowOPT;

    public DeviceUpgradePresenterImpl(Context context) {
        this.context = context;
    }

    /**
     * 获取连接信息及筛选升级设备类型
     *
     * @param iDeviceViewListener
     */
    @Override
    public void getVersion(final IDeviceViewListener iDeviceViewListener) {
        Logger2.info(TAG, "getVersion:");
        ArrayList<RegisterRequest> addresses = new ArrayList<>();
        // 30209 is read as two registers and used as a bit field; 47000, 37254 and 37200 are read
        // as one register each.
        addresses.add(new RegisterRequest(30209, 2));
        addresses.add(new RegisterRequest(47000, 1));
        addresses.add(new RegisterRequest(37254, 1));
        addresses.add(new RegisterRequest(37200, 1));
        ConnectServiceUtil.readRegister(addresses, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> value) {
                // Worked example: flagsE 0x24 (binary 100100) gives bit2 = 1, bit5 = 1 and bit6 =
                // 0, so PLC is shown and backup is not.
                int flagsE = ByteUtils.bytesToInt(value.get(30209).getResponseBytes());
                int plcBit2 = (flagsE >> 2) & 0x1;
                int plcBit5 = (flagsE >> 5) & 0x1;
                int backUpBit = (flagsE >> 6) & 0x1;
                Logger2.info(TAG, "plcChildEquip2:" + plcBit2 + " ,plcChildEquip5:" + plcBit5 + " ,backupChildEquip6:" + backUpBit);
                if (1 == plcBit2 || 1 == plcBit5) {
                    isShowPLC = true;
                    upgradeEntity.setShowPLC(true);
                }

                // Any positive count shows the battery section and later triggers the DC and BMS
                // register reads.
                int batteryNum = ByteUtils.bytesToInt(value.get(47000).getResponseBytes());
                if (batteryNum > 0) {
                    isShowBattery = true;
                    upgradeEntity.setShowBattery(true);
                }
                // The online value is taken as a signed 16-bit number, and only whether it is
                // non-zero matters; the count is taken as an int.
                short optOnline = ByteUtils.bytesToInt16(value.get(37254).getResponseBytes());
                int optCount = ByteUtils.bytesToInt(value.get(37200).getResponseBytes());

                if (backUpBit > 0) {
                    isShowBackup = true;
                    upgradeEntity.setShowBackup(true);
                }
                // Each PLC bit is paired with its own indicator: bit 5 with a positive count from
                // 37200, bit 2 with a non-zero value from 37254. With the 0x24 example, a count of
                // 0 and an online value of 3 still show optimizers through bit 2.
                if ((plcBit5 == 1 && optCount > 0) || (plcBit2 == 1 && optOnline != 0)) {
                    isShowOPT = true;
                    upgradeEntity.setShowOPT(true);
                }
                // Must run after the flags above are set, since queryVersion builds its request
                // from them.
                queryVersion(iDeviceViewListener);
            }
        });
    }

    /***
     * 获取各设备版本
     * @param iDeviceViewListener
     */
    public void queryVersion(final IDeviceViewListener iDeviceViewListener) {
        // Called before getVersion has set any flags, this requests only the inverter version.
        Logger2.info(TAG, "queryVersion:");
        ArrayList<RegisterRequest> addresses = new ArrayList<>();
        // The inverter version block is always requested; the other blocks only for components
        // found present.
        addresses.add(new RegisterRequest(30050, 15));
        if (isShowBattery) {
            addresses.add(new RegisterRequest(37026, 10));
            addresses.add(new RegisterRequest(37036, 10));
        }
        if (isShowPLC) {
            addresses.add(new RegisterRequest(31115, 15));
        }

        if (isShowBackup) {
            addresses.add(new RegisterRequest(37638, 15));
        }
        ConnectServiceUtil.readRegister(addresses, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> value) {
                String devicePrefix = ImageUtils.getProductModelName();
                // The inverter version is the product model name followed by the register text.
                String invertVersion = devicePrefix + getVersionFromBytes(value, 30050);
                upgradeEntity.setInverterVersion(invertVersion);

                if (isShowPLC) {
                    upgradeEntity.setPlcVersion(getVersionFromBytes(value, 31115));
                }
                if (isShowBattery) {
                    setDcVersion(value);
                    upgradeEntity.setBmsVersion(getVersionFromBytes(value, 37036));
                }
                if (isShowBackup) {
                    upgradeEntity.setBackupVersion(getVersionFromBytes(value, 37638));
                }
                // The optimizer version needs a further asynchronous read, so delivery to the view
                // is deferred to readOptVersionFromFile.
                if (isShowOPT) {
                    readOptVersionFromFile(iDeviceViewListener);
                } else {
                    iDeviceViewListener.setBasicVersion(upgradeEntity);
                }
            }
        });
    }

    /**
     * Replaces the first three characters with the code SolarUtils.getModelCode gives for them,
     * but only when the version is longer than three characters. String.replace changes every
     * occurrence of that three-character text, not just the leading one.
     */
    private void setDcVersion(AbstractMap<Integer, RegisterResult> value) {
        String dcVersion = getVersionFromBytes(value, 37026);
        if (dcVersion.length() > 3) {
            String modelCode = dcVersion.substring(0, 3);
            dcVersion = dcVersion.replace(modelCode, SolarUtils.getModelCode(modelCode));
        }
        upgradeEntity.setDcdcVersion(dcVersion);
    }

    /**
     * 通过地址获取版本信息
     *
     * @param value
     * @param registerAddress
     * @return
     */
    private String getVersionFromBytes(AbstractMap<Integer, RegisterResult> value, int registerAddress) {
        // A missing entry or null bytes gives an empty string rather than an exception.
        if (value.get(registerAddress) == null || value.get(registerAddress).getResponseBytes() == null) {
            return "";
        }
        // Bytes are decoded with the platform default charset and trimmed, which strips leading
        // and trailing characters up to U+0020, NUL included.
        return new String(value.get(registerAddress).getResponseBytes(), Charset.defaultCharset()).trim();
    }

    /**
     * 获取优化器版本信息，各优化器版本不一致时返回 VersionCodeUnLike
     *
     * @param iDeviceViewListener
     */
    private void readOptVersionFromFile(final IDeviceViewListener iDeviceViewListener) {
        // When isSearchable reports true, the tip text replaces the version and no file read
        // happens. Otherwise the optimizer file is read, and every outcome, including an empty
        // result, still ends in setBasicVersion.
        RegisterReader.isSearchable(new RegisterReader.BoolCallback() {
            @Override
            public void onBoolResult(boolean result) {
                Logger2.info(TAG, "onIsSearchingResult isSearch：" + result);
                if (result) {
                    upgradeEntity.setOptVersion(context.getString(R.string.fh_opt_search_opt_upgrade_tip));
                    upgradeEntity.setSearch(true);
                    iDeviceViewListener.setBasicVersion(upgradeEntity);
                } else {
                    upgradeEntity.setSearch(false);
                    Logger2.info(TAG, "start reading opt version");
                    new ReadSerialOptimizerFile(SolarApplication.getInstance().getApplicationContext(), false).start(new ReadSerialOptResult() {
                        @Override
                        public void onResult(byte[] result, int jobId) {
                            if (result == null || result.length <= 0) {
                                Logger2.info(TAG, "opt version null");
                                iDeviceViewListener.setBasicVersion(upgradeEntity);
                                return;
                            } else {
                                OptimizerFileData data = OptimizerFileParser.wrapData(result);
                                if (data.mItems == null || data.mItems.size() == 0) {
                                    Logger2.info(TAG, "opt version null");
                                    iDeviceViewListener.setBasicVersion(upgradeEntity);
                                    return;
                                }
                                // Leading items with an empty version code are skipped, because
                                // curVersionCode is only taken once it is non-empty; any later
                                // mismatch marks the set unlike. Example: codes "", A, A give A;
                                // codes A, "", B give VersionCodeUnLike, because the empty code
                                // after A already differs.
                                boolean isUnlike = false;
                                String curPLCVersionCode = "";
                                String curVersionCode = "";
                                for (OptimizerFileData.PLCItem item : data.mItems) {
                                    if (TextUtils.isEmpty(curVersionCode)) {
                                        curVersionCode = item.mVersionCode;
                                    }
                                    if (!TextUtils.equals(curVersionCode, item.mVersionCode)) {
                                        curPLCVersionCode = "VersionCodeUnLike";
                                        isUnlike = true;
                                    }
                                }
                                // The common code is used only when every compared code agreed;
                                // otherwise the marker set in the loop stays.
                                if (!isUnlike) {
                                    curPLCVersionCode = curVersionCode;
                                }
                                upgradeEntity.setOptVersion(curPLCVersionCode);
                                iDeviceViewListener.setBasicVersion(upgradeEntity);
                                Logger2.info(TAG, "opt version： " + upgradeEntity.getOptVersion());
                            }
                        }
                    }, false);
                }
            }
        });
    }
}
