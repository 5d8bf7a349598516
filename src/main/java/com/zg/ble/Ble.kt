/*
 * Finds a BLE device whose advertised name equals targetDeviceName, connects to it, and turns on
 * notifications from one characteristic so incoming bytes reach the listener. Control flows from
 * startScanning to ScanCallback.onLeScan, then to connect (delayed one second on a Timer), then to
 * onConnectionStateChange, which starts service discovery, and on to onServicesDiscovered, which
 * finds the service and characteristic named in Constants and writes the enable descriptor.
 * Notified values pass through receiverData to mListener.onReceiver. The callbacks share the
 * results map, bluetoothGatt, isConnect and the discovered service and characteristic. mListener
 * must be assigned before scanning, or no events are reported.
 */
package com.zg.ble

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView
import com.zg.ble.contants.Constants
import com.zg.ble.listener.OnBleListener
import com.zg.ble.utils.ThreadPool
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

/**
 * 功能：蓝牙管理类，负责蓝牙的搜索、连接、数据接收等核心功能
 */
internal class Ble(private val activity: Activity) {
    // 目标蓝牙设备名称（用于过滤扫描结果）
    var targetDeviceName: String = ""

    // 蓝牙事件监听器（回调扫描状态、连接状态、数据接收等）
    var mListener: OnBleListener? = null
    // 存储扫描到的蓝牙设备信息（key: 设备地址，value: 扫描结果）
    private val results = HashMap<String, ScanResult>()
    /**
     * The same instance is passed to startScan and stopScan, because stopScan identifies the scan
     * by its callback object; a new instance would leave the running scan going.
     */
    private val mScanCallback = ScanCallback()
    // 蓝牙连接管理对象
    private var bluetoothGatt: BluetoothGatt? = null
    // 连接状态标记
    private var isConnect = false
    /**
     * Delayed connect tasks run on this Timer's own background thread, not on the main thread.
     */
    private val mTimer = Timer()
    private val threadPool by lazy { ThreadPool.getInstance() }
    // 蓝牙管理器（负责获取蓝牙适配器等核心资源）
    private val mBluetoothManager by lazy { activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    /**
     * Stays null until onServicesDiscovered runs, and again afterwards if the device has no
     * service matching Constants.uuidService.
     */
    private var bluetoothGattService: BluetoothGattService? = null
    // 通知
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * 检查蓝牙是否处于开启状态
     * @return true-已开启，false-未开启或蓝牙适配器不存在
     */
    fun isOpen(): Boolean {
        // No adapter and a disabled adapter both give false, so a caller cannot tell the two cases
        // apart.
        if (check()) {
            val adapter = getAdapter()
            return adapter?.isEnabled ?: false
        }
        return false
    }

    /**
     * 获取蓝牙适配器实例
     * @return 蓝牙适配器（不支持蓝牙的设备返回null）
     */
    private fun getAdapter(): BluetoothAdapter? {
        // The manager is fetched lazily on first use; the adapter is null on hardware without
        // Bluetooth.
        return mBluetoothManager.adapter
    }

    /**
     * 检查当前设备是否支持蓝牙功能
     * @return true-支持，false-不支持
     */
    fun check(): Boolean {
        val adapter = getAdapter()
        return adapter != null
    }

    /**
     * 开始扫描蓝牙设备
     * 核心逻辑：校验蓝牙支持和开启状态 -> 启动BLE扫描
     */
    fun startScanning() {
        // 校验蓝牙支持和开启状态
        if (check() && isOpen()) {
            // 通知UI开始扫描状态
            mListener?.onStartScanBle()
            // 清空历史扫描结果
            results.clear()
            // 获取蓝牙适配器
            val adapter = getAdapter()
            // 启动BLE低功耗扫描
            if(adapter!=null){
                // A null filter list reports every advertising device, and name matching happens
                // later in onLeScan. If bluetoothLeScanner is null, no scan starts and no callback
                // fires, although onStartScanBle has already been sent.
                adapter.bluetoothLeScanner?.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback)
            }
        }
    }

    /**
     * 停止扫描蓝牙设备
     */
    fun stopScanning() {
        // 获取BLE扫描器

        val scanner = getAdapter()!!.bluetoothLeScanner
        // onStopScanBle is only sent when a scanner exists. onLeScan calls this after a match, and
        // onScanFailed calls it after an error.
        scanner?.let {
            mListener?.onStopScanBle()
            // 停止扫描
            it.stopScan(mScanCallback)
        }
    }

    /**
     * 连接指定蓝牙设备
     * @param device 目标蓝牙设备（从扫描结果获取）
     */
    fun connect(device: BluetoothDevice) {
        // 先断开已有连接
        bluetoothGatt?.disconnect()
        // 延迟1秒建立连接
        mTimer.schedule(object : TimerTask() {
            // Runs on the timer thread 1000 ms after the previous gatt was told to disconnect.
            // autoConnect false asks for a direct connection, and this callback object receives
            // every later GATT event.
            override fun run() {
                // 建立与蓝牙设备的连接，绑定回调处理连接状态和数据交互
                bluetoothGatt = device.connectGatt(activity, false, callback)
                bluetoothGatt?.connect()
            }
        }, 1000)
    }

    /**
     * 蓝牙GATT连接回调（处理连接状态、数据交互等核心事件）
     */
    private val callback = object : BluetoothGattCallback() {
        // 连接状态改变（如连接成功、断开连接）
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The MTU request, priority change and service discovery happen only on a successful
            // connect, on the callback's own gatt. The negotiated MTU arrives in onMtuChanged,
            // which ignores it.
            if(status==BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED){
                //请求MTU增长
                val result = gatt.requestMtu(200)
                Log.e("yxs", "请求MTU：${result}")
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    // 连接成功后发现服务（获取设备支持的GATT服务）
                    gatt.discoverServices()
                }
            }
            Log.e("yxs", "状态变动：${status}  ===  新状态：${newState}")
            // Runs for every state change whatever the status is, so STATE_CONNECTED sets
            // isConnect even on a non-success status; other states, such as connecting, are
            // ignored.
            when(newState){
                //连接成功
                BluetoothGatt.STATE_CONNECTED ->{
                    isConnect = true
                }
                //连接断开
                BluetoothGatt.STATE_DISCONNECTED -> {
                    isConnect = false
                    // The gatt is closed before the listener is told about the disconnect, but the
                    // bluetoothGatt field still refers to it until the next connect replaces it.
                    gatt.disconnect()
                    gatt.close()
                    mListener?.onDisconnect()
                }
            }
        }

        // 服务发现完成（成功后可获取到设备提供的GATT服务列表）
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Collects a text dump of every service, characteristic (with its write type,
            // permissions and properties) and descriptor UUID, which is also logged and shown in a
            // dialog at the end.
            val sb = StringBuffer()
            Log.e("yxs", "服务变动：${status}")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val list = gatt.services
                var uuid: String
                val length = list.size
                for (x1 in 0 until length) {
                    uuid = list[x1].uuid.toString()
                    Log.i("success", "1:BluetoothGattService UUID=:" + uuid)
                    sb.append("1:BluetoothGattService UUID=:" + uuid).append("\n\n")
                    val listGattCharacteristic = list[x1].characteristics
                    // length2 first holds the characteristic count and is then overwritten with
                    // each descriptor count; this does not change the loop, because a Kotlin for
                    // range is evaluated once when the loop starts.
                    var length2 = listGattCharacteristic!!.size
                    for (x2 in 0 until length2) {
                        uuid = listGattCharacteristic[x2].uuid.toString()
                        Log.i(
                            "success",
                            "2:   BluetoothGattCharacteristic UUID=:" + uuid
                                    + "\n=== writeType:" + listGattCharacteristic[x2].writeType
                                    + "\n=== permissions:" + listGattCharacteristic[x2].permissions
                                    + "\n=== properties:" + listGattCharacteristic[x2].properties
                        )
                        sb.append(
                            "2:   BluetoothGattCharacteristic UUID=:" + uuid
                                    + "\n=== writeType:" + listGattCharacteristic[x2].writeType
                                    + "\n=== permissions:" + listGattCharacteristic[x2].permissions
                                    + "\n=== properties:" + listGattCharacteristic[x2].properties
                        ).append("\n\n")
                        val descriptors = listGattCharacteristic[x2].descriptors
                        length2 = descriptors.size
                        for (x3 in 0 until length2) {
                            uuid = listGattCharacteristic[x2].descriptors[x3].uuid.toString()
                            Log.i("success", "3:      descriptors UUID=:$uuid")
                            sb.append("3:      descriptors UUID=:$uuid").append("\n\n")
                        }

                    }
                }
            } else {
                Log.e("fail", "onservicesdiscovered收到: $status")
            }
            // These lookups run whatever the discovery status was; when the service isn't found,
            // the characteristic stays null and notifications are not enabled.
            bluetoothGattService = gatt.getService(Constants.uuidService)
            notifyCharacteristic = bluetoothGattService?.getCharacteristic(Constants.uuidNotificationCharacteristic)
            // 启用特征值通知（接收设备发送的数据）
            val characteristicNotification =
                notifyCharacteristic != null && gatt.setCharacteristicNotification(notifyCharacteristic, true)
            var uuidWriteResult = false
            //启用通知
            if (characteristicNotification) {
                val notificationDescriptor = notifyCharacteristic?.getDescriptor(Constants.uuidNotificationDescriptor)
                notificationDescriptor?.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                uuidWriteResult = gatt.writeDescriptor(notificationDescriptor)
            }
            // Success is reported once the descriptor write is queued, without waiting for it to
            // finish; otherwise notifications are off and the connection is reported failed.
            if (uuidWriteResult) mListener?.onSuccess(gatt.device.name,gatt.device.address) else mListener?.onFailed()

            Log.e("yxs", "uuid是否成功：${uuidWriteResult}")
            sb.append("uuid是否成功：${uuidWriteResult}")
            // GATT callbacks run off the main thread, so the dialog is built on the UI thread. It
            // appears after every discovery, successful or not, and holds the dump plus the
            // descriptor write result.
            activity.runOnUiThread {
                val dialog = Dialog(activity)
                dialog.setTitle("测试")
                val sv = ScrollView(activity)
                val tv = TextView(activity)
                tv.setText(sb.toString())
                sv.addView(tv)
                dialog.setContentView(sv)
                dialog.show()
            }

        }

        // 特征值读取完成（设备返回数据响应，Android 13+适配）
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            Log.e("yxs","onCharacteristicRead")
        }

        // 特征值发生改变（设备主动发送数据，Android 13+适配）
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Platforms that pass the value directly call this overload, while older ones call the
            // two-argument one below; both send the bytes to receiverData.
            receiverData(value)
        }

        // 特征值发生改变（设备主动发送数据）
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The bytes are read from the characteristic object itself, because this overload
            // receives no value parameter.
            val value = characteristic.value

            receiverData(value)
        }

        override fun onServiceChanged(gatt: BluetoothGatt) {
            Log.e("yxs","onServiceChanged")
        }

        // 特征值写入完成
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
        }

        // MTU大小发生改变
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        }

    }

    /**
     * 蓝牙设备扫描回调（处理扫描到的设备信息）
     */
    private inner class ScanCallback : android.bluetooth.le.ScanCallback() {
        // 扫描批量结果（系统可能批量返回多个设备信息）
        override fun onBatchScanResults(results: MutableList<ScanResult>) {

        }

        // 扫描失败（如蓝牙未开启、扫描超时）
        override fun onScanFailed(errorCode: Int) {
            // The listener receives onStopScanBle from stopScanning first and then onFailed.
            super.onScanFailed(errorCode)
            Log.e("yxs", "蓝牙扫描失败：${errorCode}")
            stopScanning()
            mListener?.onFailed()
        }

        // 扫描到单个蓝牙设备
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onLeScan(result)
        }

        // 处理扫描到的单个设备（过滤并触发连接）
        private fun onLeScan(scanResult: ScanResult?) {
            if (scanResult == null) {
                return
            }
                // 从扫描结果中获取设备名
            val deviceName: String? = scanResult.device.name
            // Devices that advertise no name are dropped, so they can never match
            // targetDeviceName.
            if (deviceName == null) {
                return
            }
            // 过滤目标设备（根据设备名称）
            if (deviceName == targetDeviceName) {
                val device = scanResult.device
                // 用设备地址作为唯一标识，避免重复
                val address = device.address
                // Only the first sighting of each address triggers a connection, because results
                // is cleared only in startScanning. If the same address is reported twice, the
                // first report connects and stops the scan, and the second only refreshes the
                // cached ScanResult.
                if (results[address] == null) {
                    // 通知UI发现新设备
                    mListener?.onScanning(scanResult)
                    // 连接扫描到的目标设备
                    connect(device)
                    // 停止扫描
                    stopScanning()
                }
                // 缓存扫描结果
                results[address] = scanResult
            }

        }
    }

    // 接收数据
    private fun receiverData(receiverBytes: ByteArray?) {
        //开放给外部
        receiverBytes?.let { mListener?.onReceiver(it) }
        // 日志打印接收数据
        val str = Arrays.toString(receiverBytes)
        // Arrays.toString gives "null" for a null array, so the log line is written even when the
        // listener was skipped.
        Log.e("yxs", "收到的数据：$str")
    }
}
