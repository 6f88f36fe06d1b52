/*
 * Lazily created singleton that checks login and change-password arguments, then forwards them to
 * the LoginClientImpl built in init. init must run before either call, because loginClient is null
 * until then. Both calls return -1 when any string is empty and 0 once forwarded.
 */
package com.huawei.app.core.service.login.api;

import android.os.Handler;

import com.huawei.util.log.Logger2;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;
import com.huawei.app.core.service.alarm.provider.AlarmHandlerProvider;
import com.huawei.app.core.service.login.impl.LoginClientImpl;

public class LoginManager {

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public int login(String username, String password, LoginCallback callback) {
        if (username.isEmpty() || password.isEmpty()) {
            return -1;
        }
        Logger2.debug("", "start login");
        // The client's return value is dropped, so even a refused call, such as one made while a
        // login is already running, returns 0 here.
        loginClient.login(username, password, callback);
        return 0;
    }

    public int changePassword(String username, String oldPassword, String newPassword, LoginCallback callback) {
        if (username.isEmpty() || oldPassword.isEmpty() || newPassword.isEmpty()) {
            return -1;
        }
        loginClient.changePassword(username, oldPassword, newPassword, callback);
        return 0;
    }

    public int init(Handler handler, ModbusProtocol modbus) {
        this.handler = AlarmHandlerProvider.getInstance().getHandler();
        loginClient = new LoginClientImpl(modbus, this.handler);
        this.modbus = modbus;
        return 0;
    }

    private static LoginManager instance = null;

    private LoginClient loginClient;
    private Handler handler;
    private ModbusProtocol modbus;
}
