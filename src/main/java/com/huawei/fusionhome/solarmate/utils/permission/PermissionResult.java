/*
 * Outcome of one permission check, passed to PermissionCallback.handlePermissionResult.
 */
package com.huawei.fusionhome.solarmate.utils.permission;

enum PermissionResult {
    GRANTED, DENIED, NOT_FOUND
}
