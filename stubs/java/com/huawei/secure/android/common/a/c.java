/*
 * Stand-in for the maker's secure SDK exception thrown by its unzip helper (not served); the class
 * name is the one its caller (ZipUtils) uses.
 */
package com.huawei.secure.android.common.a;

/**
 * Thrown when the unzip helper is called with unusable arguments.
 */
public class c extends Exception {
    public c(String message) {
        super(message);
    }
}
