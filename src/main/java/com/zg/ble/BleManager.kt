/*
 * Public entry point that wraps Ble. It obtains Bluetooth permission (and on older Android,
 * location permission with location services enabled), makes sure Bluetooth is on, and then starts
 * a scan. Control flows from requestPermission, optionally through requestLocationPermission, then
 * openLocation, then startScan. When Bluetooth is off, startScan opens the system enable prompt,
 * and the host Activity must call onActivityResult afterwards to restart the flow.
 * targetDeviceName is passed to Ble on every assignment, but mListener only when a scan starts.
 */
package com.zg.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.widget.Toast
import com.zg.ble.contants.Constants
import com.zg.ble.listener.OnBleListener
import com.zg.ble.permissions.OnPermissionCallback
import com.zg.ble.permissions.XXPermissions
import com.zg.ble.utils.RequestPermissionUtils
import com.zg.ble.utils.Utils

class BleManager(private val activity: Activity) {
    // 蓝牙事件监听器（回调扫描状态、连接状态、数据接收等）
    var mListener: OnBleListener? = null

    // 蓝牙核心实例
    private val mBle by lazy { Ble(activity) }
    // 目标蓝牙设备名称（用于过滤扫描结果）
    var targetDeviceName: String = ""
        set(value) {
            // Reading mBle here creates the lazy Ble on the first assignment, and every assignment
            // replaces the name filter Ble uses.
            mBle.targetDeviceName = value
            field = value
        }

    /**
     * 请求权限
     *
     * 先请求蓝牙权限，必要时再请求定位权限
     */
    fun requestPermission() {
        // A scan starts only from the success path; below Android 12 the location permission is
        // asked for first when it is missing.
        RequestPermissionUtils.requestBluetoothPermission(activity,
            result = { valid ->
                if (valid) {
                    startScan()
                } else {
                    Toast.makeText(activity, "权限未同意，部分功能无法使用", Toast.LENGTH_SHORT).show()
                }
            },
            oldVersion = {
                if (!XXPermissions.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The location permission request leads to openLocation on grant, so both
                    // branches end up checking the location service.
                    requestLocationPermission()
                } else {
                    openLocation()
                }
            }
        )
    }

    /**
     * 请求定位权限
     *
     * 该方法通过XXPermissions框架来请求定位权限，处理授权成功和失败的回调
     */
    private fun requestLocationPermission() {
        XXPermissions.with(activity)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .request(object : OnPermissionCallback {

                // openLocation runs even when allGranted is false, so a partial grant still
                // continues toward the scan.
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // 授权成功回调，检查定位服务是否开启
                    openLocation()
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    // 授权失败回调，显示提示信息
                    Toast.makeText(activity, "权限未同意，部分功能无法使用", Toast.LENGTH_SHORT).show()
                }

            })
    }

    /**
     * 打开定位服务
     *
     * 该方法调用工具类中的openLocation方法，检查并请求用户开启定位服务
     */
    private fun openLocation() {
        Utils.openLocation(activity, { startScan() }, {
            // 定位服务打开失败，显示提示信息
            Toast.makeText(activity, "请打开定位服务！", Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * 开始扫描
     *
     * 蓝牙已开启时开始扫描蓝牙设备，否则请求用户开启蓝牙
     */
    private fun startScan() {
        if (mBle.isOpen()) {
            // The listener is copied on every scan start, so a listener changed later reaches Ble
            // only when the next scan begins.
            mBle.mListener = mListener
            mBle.startScanning()
        } else {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The host Activity receives the result under Constants.INTENT_RESULT_OPEN_BLE and is
            // expected to call onActivityResult below.
            activity.startActivityForResult(enableBtIntent, Constants.INTENT_RESULT_OPEN_BLE)
        }
    }
    /**
     * Takes no result code; it checks the adapter state directly, and if Bluetooth is now on it
     * reruns the whole permission flow, which ends in startScan.
     */
    fun onActivityResult() {
        if (mBle.isOpen()) {
            requestPermission()
        } else {
            Toast.makeText(activity, "请打开蓝牙服务！", Toast.LENGTH_SHORT).show()
        }
    }

}
