/*
 * Receives per-permission results from PermissionManager and turns them into callbacks posted to
 * the main looper. onAllGranted is posted once every pending permission has resolved as granted or
 * ignored, and onDenied is posted for a denied permission. addPendingPermissions records the
 * expected names before results arrive. handlePermissionResult removes each name and returns true
 * when it posted an outcome, which lets the manager drop this callback.
 */
package com.huawei.fusionhome.solarmate.utils.permission;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionCallback {
    private static final String TAG = "c";
    /**
     * Names still awaiting a result. addPendingPermissions fills this set and
     * handlePermissionResult empties it; duplicates collapse into one entry.
     */
    private final Set<String> requestedPermissions = new HashSet(1);
    /**
     * Outcomes are posted to this looper, so onAllGranted and onDenied run on the main thread.
     */
    private Looper looper = Looper.getMainLooper();

    public abstract void onAllGranted();

    public abstract void onDenied(String permission);

    /**
     * Returning true treats an unknown permission like a granted one. An override returning false
     * makes handlePermissionResult post onDenied instead.
     */
    public boolean onPermissionIgnored(String permission) {
        synchronized (PermissionCallback.class) {
            Log.d(TAG, "Permission ignore or not found: " + permission);
            return true;
        }
    }

    protected final synchronized boolean handlePermissionResult(String permission, PermissionResult result) {
        // The name is removed before the emptiness checks so the current result counts. For
        // example, with pending {CAMERA, RECORD_AUDIO}, GRANTED for CAMERA returns false; GRANTED
        // for RECORD_AUDIO then posts onAllGranted and returns true.
        this.requestedPermissions.remove(permission);
        if (result == PermissionResult.GRANTED) {
            if (this.requestedPermissions.isEmpty()) {
                (new Handler(this.looper)).post(new Runnable() {
                    @Override
                    public void run() {
                        PermissionCallback.this.onAllGranted();
                    }
                });
                return true;
            }
        } else if (result == PermissionResult.DENIED) {
            (new Handler(this.looper)).post(new Runnable() {
                @Override
                public void run() {
                    PermissionCallback.this.onDenied(permission);
                }
            });
            return true;
        } else if (result == PermissionResult.NOT_FOUND) {
            if (!this.onPermissionIgnored(permission)) {
                (new Handler(this.looper)).post(new Runnable() {
                    @Override
                    public void run() {
                        PermissionCallback.this.onDenied(permission);
                    }
                });
                return true;
            }

            if (this.requestedPermissions.isEmpty()) {
                (new Handler(this.looper)).post(new Runnable() {
                    @Override
                    public void run() {
                        PermissionCallback.this.onAllGranted();
                    }
                });
                return true;
            }
        }

        // false means no outcome was posted yet, because other permissions are still pending.
        return false;
    }

    protected final synchronized void addPendingPermissions(String[] permissions) {
        Collections.addAll(this.requestedPermissions, permissions);
    }
}
