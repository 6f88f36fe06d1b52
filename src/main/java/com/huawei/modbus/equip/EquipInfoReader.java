/*
 * Reads device information from one Modbus slave. readEquipInfo sends a fixed five-byte request
 * that starts with the slave address given to the constructor, parses the reply with
 * DeviceInfo.parseList, and posts the outcome to the caller's DeviceCallback. A non-zero result
 * code goes to onStatus; otherwise the parsed list goes to onLoaded. setLink must be called before
 * readEquipInfo, since link starts out null.
 */
package com.huawei.modbus.equip;

import android.os.Handler;

import com.huawei.device.info.DeviceCallback;
import com.huawei.device.info.DeviceInfo;
import com.huawei.app.core.protocol.api.ResponseHandler;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.util.common.FormatUtils;
import com.huawei.util.log.Logger2;

import java.util.List;

/**
 * 读取信息
 */
public class EquipInfoReader {
    private Handler handler;

    private ModbusProtocol link;

    private byte slaveAddress;

    public void setLink(ModbusProtocol link) {
        this.link = link;
    }

    /**
     * 构造
     *
     * @param handler      线程
     * @param slaveAddress 设备地址
     */
    public EquipInfoReader(Handler handler, int slaveAddress) {
        this.handler = handler;
        // Only the low 8 bits of the given address are kept.
        this.slaveAddress = (byte) slaveAddress;
    }

    /**
     * 读取设备信息
     *
     * @param callback 设备回调
     */
    public void readEquipInfo(final DeviceCallback callback) {
        byte[] readInfo = new byte[] {slaveAddress, 0x2B, 0x0E, 0x03, (byte) 0x87};
        link.send(readInfo, 3000, new ResponseHandler(handler) {
            @Override
            public void onResponse(int ret, byte[] data) {
                if (ret != 0) {
                    Logger2.info("ModbusEquipInfoRead", "read equip info error:" + ret);
                    notifyError(ret, callback);
                    return;
                }

                // A reply that parseList cannot turn into a list is logged as hex, and onLoaded
                // still runs with null, so callbacks must accept a null list.
                final List<DeviceInfo> list = DeviceInfo.parseList(data);
                if (null == list) {
                    Logger2.info("ModbusEquipInfoRead", "read equip info error:" + FormatUtils.toHexString(data));
                }
                notifyEquipInfo(list, callback);
            }
        });
    }

    /**
     * Both notify methods post to the callback's own handler; with a null callback the result is
     * dropped.
     */
    private void notifyEquipInfo(final List<DeviceInfo> list, final DeviceCallback callback) {
        if (callback != null)
            callback.post(new Runnable() {
                public void run() {
                    callback.onLoaded(list);
                }
            });
    }

    private void notifyError(final int err, final DeviceCallback callback) {
        if (callback != null)
            callback.post(new Runnable() {
                public void run() {
                    callback.onStatus(err);
                }
            });
    }
}
