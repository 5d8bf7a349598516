/*
 * Wraps XXPermissions for Bluetooth and notification runtime permissions. It reports outcomes
 * through caller callbacks. The Bluetooth checks return true below Android 12 (S), where these
 * permissions are not requested at runtime. Callers below S get the oldVersion callback instead of
 * a permission dialog.
 */
package com.zg.ble.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import com.zg.ble.permissions.OnPermissionCallback
import com.zg.ble.permissions.XXPermissions

object RequestPermissionUtils {

    fun requestBluetoothPermission(
        activity: Activity,
        result: ((Boolean) -> Unit),
        oldVersion: (() -> Unit)
    ) {
        // Below S no dialog is shown and result is never called; only oldVersion runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            XXPermissions.with(activity).permission(
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT"
            ).request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // allGranted is false when only some of the three permissions were granted, so
                    // callers receive false in that case.
                    result.invoke(allGranted)
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    // When the user chose not to be asked again, the system settings screen is
                    // opened, and false is still reported.
                    if (doNotAskAgain) {
                        Utils.toSystemSetting(activity)
                    }

                    result.invoke(false)
                }

            })
        } else {
            oldVersion.invoke()
        }
    }

    fun hasBluetoothScanPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            XXPermissions.isGranted(
                context,
                "android.permission.BLUETOOTH_SCAN"
            )
        else true

    fun hasBluetoothConnectPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            XXPermissions.isGranted(
                context,
                "android.permission.BLUETOOTH_CONNECT"
            )
        else true

    /**
     * Calls result only when both permissions are held; otherwise nothing is called, so callers
     * get no failure signal.
     */
    fun hasBluetoothPermission(context: Context, result: (() -> Unit)) {
        if (hasBluetoothScanPermission(context) && hasBluetoothConnectPermission(context)) {
            result.invoke()
        }
    }

    /**
     * Calls result whether the permission is granted or denied, so the caller always continues;
     * the request is made on every Android version.
     */
    fun requestPostNotification(activity: Activity, result: (() -> Unit)) {
        XXPermissions.with(activity)
            .permission("android.permission.POST_NOTIFICATIONS")
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    result.invoke()
                }

                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    result.invoke()
                }
            })
    }
}
