package com.zg.ble.permissions;

import java.util.List;

/**
 * The answer to a permission request. A Java interface, so that Kotlin callers may override it
 * with List or MutableList, of String or String?.
 */
public interface OnPermissionCallback {

    /**
     * Some or all of the permissions are granted; allGranted when none was refused.
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * These permissions were refused; doNotAskAgain when the system will no longer ask for one.
     */
    void onDenied(List<String> permissions, boolean doNotAskAgain);
}
