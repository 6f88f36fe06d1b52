/*
 * Routes Modbus register reads to a shared SignalDisplayManager against the app database table
 * 32769. Each public method first calls initModbus while the static client is still null, then
 * delegates to the client. The client reports its results through the listener it was given.
 * readRegisterMap also turns the returned item list into a map keyed by property id before passing
 * it to its own callback.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.database.AppDatabaseHelper;
import com.huawei.app.database.DatabaseHelper;
import com.huawei.property.ParameterItem;
import com.huawei.sigexpr.SignalDisplayManager;
import com.huawei.diagnose.signal.SignalListener;
import com.huawei.diagnose.signal.SignalMapListener;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

/**
 * 用于读取modbus寄存器
 */
public class ModbusHelper {

    /**
     * 定义内部寄存器回调用于获取接口
     */
    public interface RegisterMapCallback {
        /**
         * Receives the items keyed by getPropertyId(). It is invoked only from onBaseSigs in
         * readRegisterMap.
         */
        void onRegisterMap(AbstractMap<Integer, ParameterItem> map);
    }

    /**
     * Stays null until the first read call. Nothing here resets it after that.
     */
    private static SignalDisplayManager modbusClient = null;

    /**
     * 初始化modbus
     */
    private static void initModbus() {
        // The app database is reset and registered under table id 32769 before the client is set
        // up. Every read below addresses that same id.
        AppDatabaseHelper.resetDbForApp();
        // 注册应用数据库(表id 32769)
        DatabaseHelper.registerDatabase(32769, AppDatabaseHelper.dbForAppPath);

        modbusClient = SignalDisplayManager.getInstance();
        modbusClient.init(SolarApplication.getInstance().getApplicationContext(),
                SolarApplication.getInstance().getHandler());
        SignalDisplayManager.setConfig(SolarApplication.getInstance().getModbusProtocol());
    }

    /**
     * 读取modbus寄存器，将寄存器数值存储module 同时回调
     *
     * @param register 寄存器的地址
     * @param listener 回调的监听
     * @return int
     */
    public static int readRegister(int register, SignalListener listener) {
        if (null == modbusClient) {
            initModbus();
        }
        // 获取参数
        return modbusClient.getDisplayList(32769, 0, register, listener);
    }

    /**
     * 读取modbus寄存器，将寄存器结果存储在module并回调
     *
     * @param citms    需要读取的参数
     * @param listener 回调监听
     */
    public static void readRegisters(List<ParameterItem> citms, SignalMapListener listener) {
        if (null == modbusClient) {
            initModbus();
        }

        // 设置表达式
        modbusClient.setByExpression(32769, 0, citms, listener);


    }

    /**
     * 读取modbus寄存器，将寄存器结果存储在module并回调，此方法不需要表达式
     *
     * @param codes    寄存器的列表
     * @param callback 回调函数
     */
    public static void readRegisterMap(List<Integer> codes, final RegisterMapCallback callback) {
        if (null == modbusClient) {
            initModbus();
        }

        // The listener runs on the application handler. Only onBaseSigs is forwarded; onSetSigs
        // does nothing.
        modbusClient.getSignalList(
                32769, 0, codes, new SignalListener(SolarApplication.getInstance().getHandler()) {
                    @Override
                    public void onBaseSigs(List<ParameterItem> list) {
                        HashMap<Integer, ParameterItem> map = new HashMap<>();
                        for (ParameterItem item : list) {
                            // If two items share a property id, the later one replaces the earlier
                            // in the map.
                            map.put(item.getPropertyId(), item);
                        }

                        callback.onRegisterMap(map);
                    }

                    @Override
                    public void onSetSigs(List<ParameterItem> list) {

                    }
                });
    }
}
