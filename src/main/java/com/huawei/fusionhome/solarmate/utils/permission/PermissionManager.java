/*
 * Singleton that requests Android runtime permissions and routes the results to PermissionCallback
 * objects. A request registers its callback weakly and reports already-granted and unknown
 * permissions at once. It then asks the system only for ungranted permissions that are not already
 * pending; below API 23 it reports current states without asking. The hosting activity or fragment
 * must forward onRequestPermissionsResult data to notifyPermissionsChange. That method feeds every
 * registered callback and removes the answered names from the pending set. Known names come from
 * the public fields of Manifest.permission, read by reflection in the constructor.
 */
package com.huawei.fusionhome.solarmate.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 动态权限申请的类
 *
 */
public class PermissionManager {

    /**
     * 打印tag
     */
    private static final String TAG = "b";

    /**
     * Permissions with a system request in progress. Later requests skip them until
     * notifyPermissionsChange reports their results or clearPending empties this set.
     */
    private final Set<String> pendingPermissions = new HashSet(1);
    /**
     * All Manifest.permission constant values; a requested name outside this set is reported as
     * NOT_FOUND.
     */
    private final Set<String> systemPermissions = new HashSet(1);
    /**
     * Weak references let a callback be collected even while registered. Entries whose referent is
     * gone are dropped by removeCallback and notifyPermissionsChange.
     */
    private final List<WeakReference<PermissionCallback>> callbacks = new ArrayList(1);

    private PermissionManager() {
        this.loadSystemPermissions();
    }

    public static PermissionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private synchronized void loadSystemPermissions() {
        // A field that cannot be read is logged, and the loop moves on to the next field.
        Field[] fields = Manifest.permission.class.getFields();

        String permission;
        for (Field field : fields) {
            permission = null;

            try {
                permission = (String) field.get("");
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Log.e(TAG, "Can't access field", e);
            }

            this.systemPermissions.add(permission);
        }

    }

    /**
     * With a null callback nothing is registered, so no results are reported for that request.
     */
    private synchronized void addCallback(String[] permissions, PermissionCallback callback) {
        if (callback == null) {
            return;
        }

        // The callback's pending set is filled before any result can reach it.
        callback.addPendingPermissions(permissions);
        this.callbacks.add(new WeakReference(callback));
    }

    /**
     * Removes the given callback and also any entry whose referent has been collected.
     */
    private synchronized void removeCallback(PermissionCallback callback) {
        Iterator<WeakReference<PermissionCallback>> it = this.callbacks.iterator();

        while (it.hasNext()) {
            WeakReference weakCallback = (WeakReference) it.next();
            if (weakCallback.get() == callback || weakCallback.get() == null) {
                it.remove();
            }
        }

    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        synchronized (PermissionManager.class) {
            if (activity == null) {
                return;
            }

            // Registration comes first because collectUngrantedPermissions reports granted and
            // unknown results to the callback immediately.
            this.addCallback(permissions, callback);
            if (Build.VERSION.SDK_INT < 23) {
                this.reportPermissionStates(activity, permissions, callback);
            } else {
                List<String> targetPermissions = this.collectUngrantedPermissions(activity, permissions, callback);
                // An empty list means every name was already granted, unknown or pending from
                // another request. The callback is unregistered here and gets no later result from
                // notifyPermissionsChange.
                if (targetPermissions.isEmpty()) {
                    this.removeCallback(callback);
                } else {
                    String[] targetPermissionArray = targetPermissions.toArray(new String[targetPermissions.size()]);
                    // Names are marked pending before the system request, so an overlapping
                    // request skips them.
                    this.pendingPermissions.addAll(targetPermissions);
                    // The answer arrives, under request code 1, in the activity's
                    // onRequestPermissionsResult, which must pass it to notifyPermissionsChange.
                    ActivityCompat.requestPermissions(activity, targetPermissionArray, 1);
                }
            }
        }

    }

    /**
     * Same flow as the Activity overload. A fragment not attached to an activity makes this return
     * without registering anything.
     */
    public synchronized void requestPermissions(Fragment fragment, String[] permissions, PermissionCallback callback) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        this.addCallback(permissions, callback);
        if (Build.VERSION.SDK_INT < 23) {
            this.reportPermissionStates(activity, permissions, callback);
        } else {
            List<String> targetPermissions = this.collectUngrantedPermissions(activity, permissions, callback);
            if (targetPermissions.isEmpty()) {
                this.removeCallback(callback);
            } else {
                String[] targetPermissionArray = targetPermissions.toArray(new String[targetPermissions.size()]);
                this.pendingPermissions.addAll(targetPermissions);
                // The result is delivered to the fragment's own onRequestPermissionsResult, which
                // must forward it to notifyPermissionsChange.
                fragment.requestPermissions(targetPermissionArray, 1);
            }
        }

    }

    /**
     * Lets every previously pending permission be sent to the system again on the next request.
     */
    public void clearPending() {
        this.pendingPermissions.clear();
    }

    /**
     * Call this from onRequestPermissionsResult with the system's answer. Each registered callback
     * gets the results, and one that has posted its outcome is dropped. The answered permissions
     * are no longer pending.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        // Only pairs present in both arrays are processed.
        int size = Math.min(permissions.length, grantResults.length);
        Iterator<WeakReference<PermissionCallback>> it = this.callbacks.iterator();
        while (it.hasNext()) {
            // Each callback receives results in array order until one call posts an outcome; the
            // callback is then removed and gets no more results. For example, if CAMERA is denied
            // at index 0, onDenied is posted and the remaining results are skipped for that
            // callback. A collected callback is removed at its first result.
            PermissionCallback callback = it.next().get();
            for (int index = 0; index < size; ++index) {
                if (callback == null || callback.handlePermissionResult(permissions[index],
                        grantResults[index] == PackageManager.PERMISSION_GRANTED ? PermissionResult.GRANTED : PermissionResult.DENIED)) {
                    it.remove();
                    break;
                }
            }
        }

        // Pending names are cleared only after every callback has seen the results.
        for (int index = 0; index < size; ++index) {
            this.pendingPermissions.remove(permissions[index]);
        }
    }

    /**
     * API below 23: each name is classified as unknown, not granted or granted and passed straight
     * to the callback. Return values are ignored, and the callback stays registered.
     */
    private void reportPermissionStates(Activity activity, String[] permissions, PermissionCallback callback) {
        String[] permissionList = permissions;
        int count = permissions.length;

        int index;
        for (index = 0; index < count; ++index) {
            String permission = permissionList[index];
            if (callback != null) {
                if (!this.systemPermissions.contains(permission)) {
                    callback.handlePermissionResult(permission, PermissionResult.NOT_FOUND);
                } else if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    callback.handlePermissionResult(permission, PermissionResult.DENIED);
                } else {
                    callback.handlePermissionResult(permission, PermissionResult.GRANTED);
                }
            }
        }
    }

    /**
     * Reports unknown names as NOT_FOUND and granted ones as GRANTED right away. It returns the
     * known, ungranted names that are not already pending. For example, with CAMERA granted and
     * RECORD_AUDIO neither granted nor pending, it returns [RECORD_AUDIO] after reporting GRANTED
     * for CAMERA.
     */
    private List<String> collectUngrantedPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> ungranted = new ArrayList(permissions.length);
        String[] permissionList = permissions;
        int count = permissions.length;

        for (int index = 0; index < count; ++index) {
            String permission = permissionList[index];
            if (!this.systemPermissions.contains(permission)) {
                if (callback != null) {
                    callback.handlePermissionResult(permission, PermissionResult.NOT_FOUND);
                }
            } else if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!this.pendingPermissions.contains(permission)) {
                    ungranted.add(permission);
                }
            } else if (callback != null) {
                callback.handlePermissionResult(permission, PermissionResult.GRANTED);
            }
        }

        return ungranted;
    }

    /**
     * The constructor, including the reflection scan, runs when getInstance first touches this
     * holder.
     */
    private static class InstanceHolder {
        public static final PermissionManager INSTANCE = new PermissionManager();
    }
}
