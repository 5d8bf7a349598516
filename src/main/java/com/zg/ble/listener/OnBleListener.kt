/*
 * Callback interface for scanning, adapter on/off, incoming data and connection events; every
 * method has an empty default body, so implementers override only the events they care about.
 */
package com.zg.ble.listener

import android.bluetooth.le.ScanResult

interface OnBleListener {

    /**
     * 停止扫描
     */
    fun onStopScanBle() {}

    /**
     * 开始扫描
     */
    fun onStartScanBle() {}

    /**
     * 扫描返回
     */
    fun onScanning(device: ScanResult) {}

    /**
     * 蓝牙关闭
     */
    fun onBleClose() {}

    /**
     * 蓝牙打开
     */
    fun onBleOpen() {}

    /**
     * 数据接收
     */
    fun onReceiver(dat: ByteArray) {}

    fun onDisconnect() {}

    fun onSuccess(name: String, address: String) {}

    fun onFailed() {}
}
