/* Stand-in for the maker's secure SDK class SafeIntent (not served), written from its caller. */
package com.huawei.secure.android.common.intent;

import android.content.Intent;

/**
 * An Intent copy whose extra getters never throw: extras another app put in may be of an
 * unexpected type or not unparcelable, and then the getter answers null.
 */
public class SafeIntent extends Intent {
    /** Copies the intent; a null intent gives an empty one. */
    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }

    @Override
    public String getStringExtra(String name) {
        try {
            return super.getStringExtra(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
