package com.zg.ble.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

object Utils {

    /**
     * 检查定位服务：on → onOpen; off → the system's location settings, for the user to switch it
     * on, and onFail.
     */
    fun openLocation(activity: Activity, onOpen: () -> Unit, onFail: () -> Unit) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            onOpen()
        } else {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            onFail()
        }
    }

    /**
     * 打开应用的系统设置，where a permission refused for good can still be granted.
     */
    fun toSystemSetting(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }
}
