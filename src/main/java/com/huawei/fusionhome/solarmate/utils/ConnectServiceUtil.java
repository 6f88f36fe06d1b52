/*
 * Static front for the bound ConnectService. Activities call bindService and unbindService around
 * their lifetime, the shared ServiceConnection stores the service once Android delivers it, and
 * the request methods forward to that service. Until onServiceConnected runs, or after the service
 * disconnects or the last binding is released, each request method (readRegister, writeRegister,
 * uploadFile, login, sendControl) logs and broadcasts ACTION_SOCKET_IS_NULL through
 * LocalBroadcastManager instead of forwarding. In that case the caller's listener is never called.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.link.socket.SocketHolder;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.protocol.command2.CustomData;
import com.huawei.fusionhome.solarmate.service.ConnectService;

import java.util.List;

public class ConnectServiceUtil {
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and by the last
     * unbindService, so null means no bound service.
     */
    private static ConnectService connectService;

    /**
     * Bindings not yet unbound. A relaunched GateActivity binds before the old one unbinds.
     */
    private static int bindCount;



    /**
     * bindCount goes up whether or not bindService returned true; that result is only logged. The
     * service arrives later in onServiceConnected, so a request made right after binding may still
     * find it null.
     */
    public static void bindService(Activity activity){
        Intent serviceIntent = new Intent(activity, ConnectService.class);
        boolean binder = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindCount++;
        Logger2.debug("ServiceUtil", "bindService:" + binder);
    }

    /**
     * The service reference is kept while other bindings remain, so an older activity unbinding
     * after a newer one has bound does not cut off the newer one. This must pair with an earlier
     * bindService on the same activity, because Android throws IllegalArgumentException when
     * unbinding a connection that activity never bound.
     */
    public static void unbindService(Activity activity){
        activity.unbindService(serviceConnection);
        if (--bindCount == 0) {
            connectService = null;
        }
    }

    public static void readRegister(List<RegisterRequest> requestList, CallbackDispatcher.MapListener listener){
        if (connectService == null){
            Logger2.debug("ServiceUtil", "readRegister null");
            LocalBroadcastManager.getInstance(SolarApplication.getContext()).sendBroadcast(new Intent("ACTION_SOCKET_IS_NULL"));
            return;
        }
        connectService.readRegister(requestList, listener);
    }

    public static void writeRegister(List<RegisterRequest> requestList, CallbackDispatcher.MapListener listener){
        if (connectService == null){
            Logger2.debug("ServiceUtil", "readRegister null");
            LocalBroadcastManager.getInstance(SolarApplication.getContext()).sendBroadcast(new Intent("ACTION_SOCKET_IS_NULL"));
            return;
        }
        connectService.writeRegister(requestList, listener);
    }

    /**
     * The argument order differs from the service call: readTimeout moves after the listener.
     */
    public static void uploadFile(int cmd, CustomData customData, int readTimeout, CallbackDispatcher.ValueListener listener){
        if (connectService == null){
            Logger2.debug("ServiceUtil", "uploadFile null");
            LocalBroadcastManager.getInstance(SolarApplication.getContext()).sendBroadcast(new Intent("ACTION_SOCKET_IS_NULL"));
            return;
        }
        connectService.uploadFile(cmd, customData, listener, readTimeout);
    }

    /**
     * Forwards to the service's relinkLogin with the caller's error listener.
     */
    public static void login(CallbackDispatcher.ErrorListener errorHandler){
        if (connectService == null){
            Logger2.debug("ServiceUtil", "login");
            LocalBroadcastManager.getInstance(SolarApplication.getContext()).sendBroadcast(new Intent("ACTION_SOCKET_IS_NULL"));
            return;
        }
        connectService.relinkLogin(errorHandler);
    }

    /**
     * Forwards isWriting and the progress listener to relinkLoginWithCallback.
     */
    public static void sendControl(boolean isWriting, CallbackDispatcher.ProgressListener progressHandler){
        if (connectService == null){
            Logger2.debug("ServiceUtil", "login");
            LocalBroadcastManager.getInstance(SolarApplication.getContext()).sendBroadcast(new Intent("ACTION_SOCKET_IS_NULL"));
            return;
        }
        connectService.relinkLoginWithCallback(isWriting,progressHandler);
    }

    /**
     * Does not unbind or close anything itself; it only calls resetIdleTimer on the service, and
     * does nothing when no service is bound.
     */
    public static void disconnect() {
        if (connectService != null){
            connectService.resetIdleTimer();
        }
    }

    /**
     * One connection object serves every binding; Android calls its callbacks on the main thread.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ConnectService.LocalBinder, which works for a bind within the
            // same process; each connect hands the service a fresh SocketHolder.
            connectService = ((ConnectService.LocalBinder)binder).getService();
            connectService.setSocketClient(new SocketHolder());
            Logger2.debug("ServiceUtil", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, but the bindings stay
            // registered; bindCount is left as it is, so a later reconnect sets the service again.
            connectService = null;
            Logger2.debug("ServiceUtil", "onServiceDisconnected");
        }
    };



}
