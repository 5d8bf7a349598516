/*
 * Drives BleManager under Robolectric, with shadowed Bluetooth, location and permission services.
 * A recording listener turns each callback into a string in events, so the tests assert the exact
 * sequence of callbacks. answerPermissions replays the system's answer to the latest permission
 * request, and scans are driven by calling the single registered ScanCallback directly. One test
 * lowers Build.VERSION.SDK_INT through reflection, and tearDown sets it back to 35.
 */
package com.zg.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.zg.ble.contants.Constants
import com.zg.ble.listener.OnBleListener
import com.zg.ble.utils.RequestPermissionUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric supplies the Android framework classes and their shadows on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    /**
     * Android 12 Bluetooth runtime permissions; tests grant them up front to skip the dialog.
     */
    private val bluetooth = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    /**
     * Written by listener callbacks and polled by awaitEvent; a copy-on-write list keeps those
     * reads consistent across threads.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity
    private lateinit var adapter: BluetoothAdapter
    private lateinit var manager: BleManager

    @Before
    fun setUp() {
        // setup() drives the activity to the resumed state, so fragments and dialogs can attach to
        // it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // The adapter starts enabled; the Bluetooth-off test switches it off itself.
        shadowOf(adapter).setEnabled(true)
        manager = BleManager(activity)
        // Only a scanned device with this name is connected.
        manager.targetDeviceName = "ZG-BLE"
        manager.mListener = object : OnBleListener {
            override fun onStartScanBle() { events.add("start") }
            override fun onStopScanBle() { events.add("stop") }
            override fun onScanning(device: ScanResult) { events.add("found ${device.device.address}") }
            override fun onSuccess(name: String, address: String) { events.add("success $name $address") }
            override fun onReceiver(dat: ByteArray) { events.add("received ${dat.toList()}") }
            override fun onDisconnect() { events.add("disconnect") }
            override fun onFailed() { events.add("failed") }
        }
    }

    @After
    fun tearDown() {
        // Sets SDK_INT back after the below-Android-12 test lowered it, so the lowered value does
        // not reach later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    /**
     * Grants on the application shadow, so checkSelfPermission reports them as granted.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Exactly one scan must be registered; single() throws otherwise.
     */
    private fun scanCallback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    /**
     * Answers the system's permission dialog; a refusal for good shows no rationale any more.
     */
    private fun answerPermissions(granted: Boolean, forGood: Boolean = false) {
        // Robolectric records a permission request as an intent started for a result, with the
        // requested names in an extra.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) grant(*names)
        // A rationale stays visible only for a refusal that may be asked again; a grant or a
        // refusal for good hides it, which is what a doNotAskAgain check such as XXPermissions'
        // reads.
        names.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, !granted && !forGood) }
        // One result per name, all with the same answer.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // Hands back the result the system would send, with the names and results in the same
        // order.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /**
     * Each call consumes one started intent; generateSequence stops at the first null, so all of
     * them are drained.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /**
     * The shadow name decides whether the device matches targetDeviceName or is ignored.
     */
    private fun device(address: String, name: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        return device
    }

    /**
     * Polls every 50 ms for up to five seconds and returns quietly on timeout, leaving the next
     * assertion to fail.
     */
    private fun awaitEvent(prefix: String) {
        val deadline = System.currentTimeMillis() + 5000
        while (events.none { it.startsWith(prefix) } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
    }

    @Test
    fun grantedBluetoothPermissionsStartTheScan() {
        grant(*bluetooth)
        manager.requestPermission()
        // With the permissions already granted, no dialog opens and the scan starts at once.
        assertEquals(listOf("start"), events)
        scanCallback()
    }

    @Test
    fun permissionsGrantedInTheSystemDialogStartTheScan() {
        manager.requestPermission()
        // Nothing happens until the dialog is answered.
        assertTrue(events.isEmpty())
        answerPermissions(granted = true)
        assertEquals(listOf("start"), events)
    }

    @Test
    fun refusedPermissionsShowToastAndRefusedForGoodOpensSettings() {
        manager.requestPermission()
        // A plain refusal shows the toast but does not open the app settings.
        answerPermissions(granted = false)
        assertEquals("权限未同意，部分功能无法使用", ShadowToast.getTextOfLatestToast())
        assertTrue(startedActivities().none { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })

        ShadowToast.reset()
        manager.requestPermission()
        // A refusal for good also opens this package's details page; its data is package: followed
        // by the package name.
        answerPermissions(granted = false, forGood = true)
        assertEquals("权限未同意，部分功能无法使用", ShadowToast.getTextOfLatestToast())
        val settings = startedActivities().single { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals("package:com.zg.ble", settings.dataString)
        // No scan starts in either case.
        assertTrue(events.isEmpty())
    }

    @Test
    fun belowAndroid12LocationMustBeGrantedAndOnToScan() {
        // API 30 is below Android 12, so location permission and an enabled location provider gate
        // the scan instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val location = shadowOf(activity.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        manager.requestPermission()
        // Location is not granted yet: the system is asked for it.
        answerPermissions(granted = true)
        // Location is off: the user gets a toast and the system location settings, and no scan
        // starts.
        assertEquals("请打开定位服务！", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(events.isEmpty())

        // One provider is enough; the repeated request needs no dialog because the permissions are
        // already granted.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        manager.requestPermission()
        assertEquals(listOf("start"), events)
    }

    @Test
    fun targetDeviceIsConnectedOneSecondAfterItIsFound() {
        grant(*bluetooth)
        manager.requestPermission()
        val callback = scanCallback()
        // ScanResult takes the device, no scan record, rssi -40 and timestamp 0; a device with
        // another name raises no found event.
        callback.onScanResult(ScanSettingsAll, ScanResult(device("AA:BB:CC:DD:EE:FF", "Other"), null, -40, 0))
        assertEquals(listOf("start"), events)

        val target = device("11:22:33:44:55:66", "ZG-BLE")
        callback.onScanResult(ScanSettingsAll, ScanResult(target, null, -40, 0))
        // Finding the target reports it and then stops the scan, which unregisters the callback.
        assertEquals(listOf("start", "found 11:22:33:44:55:66", "stop"), events)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // No GATT connection exists yet right after the target is found.
        assertTrue(shadowOf(target).bluetoothGatts.isEmpty())
        // Waiting 1.5 s covers the one-second delay before the connection is opened.
        Thread.sleep(1500)
        assertEquals(1, shadowOf(target).bluetoothGatts.size)
    }

    @Test
    fun connectedDeviceNotifiesAndDisconnects() {
        // A notify characteristic and its descriptor, inside the service the manager looks for.
        val characteristic = BluetoothGattCharacteristic(
            Constants.uuidNotificationCharacteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val descriptor = BluetoothGattDescriptor(Constants.uuidNotificationDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE)
        characteristic.addDescriptor(descriptor)
        val service = BluetoothGattService(Constants.uuidService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        val target = device("11:22:33:44:55:66", "ZG-BLE")
        // The device offers service ffe0 from the moment it is connected, and accepts the link.
        shadowOf(target).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            // Lets the manager's enabling of notifications on this characteristic succeed.
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
        }
        grant(*bluetooth)
        manager.requestPermission()
        scanCallback().onScanResult(ScanSettingsAll, ScanResult(target, null, -40, 0))
        // Success arrives from the connection flow off the main thread; after waiting for it, the
        // main looper is idled so posted UI work such as the dialog runs.
        awaitEvent("success")
        shadowOf(activity.mainLooper).idle()
        assertEquals("success ZG-BLE 11:22:33:44:55:66", events.last())
        val gatt = shadowOf(target).bluetoothGatts.single()
        // The manager asks for high connection priority once connected.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).connectionPriority)
        // Notifications are switched on by writing ENABLE_NOTIFICATION_VALUE to the descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.value)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's content is a ScrollView holding one TextView, whose text must name both the
        // service and the descriptor UUIDs.
        val scroll = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView
        val listing = (scroll.getChildAt(0) as TextView).text.toString()
        assertTrue(listing, listing.contains(Constants.uuidService.toString()))
        assertTrue(listing, listing.contains(Constants.uuidNotificationDescriptor.toString()))

        // Notified bytes reach onReceiver unchanged.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(1, 2))
        assertEquals("received [1, 2]", events.last())

        // The link is down before the stack reports it; the shadow would otherwise answer the
        // handler's own disconnect() with another report.
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false)
        // The disconnect report gives one disconnect event as the last callback, and the GATT is
        // closed.
        shadowOf(target).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED)
        assertEquals("disconnect", events.last())
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndResumesWhenOn() {
        grant(*bluetooth)
        shadowOf(adapter).setEnabled(false)
        manager.requestPermission()
        // With Bluetooth off, the manager asks the user to enable it, using request code
        // INTENT_RESULT_OPEN_BLE.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(Constants.INTENT_RESULT_OPEN_BLE, request.requestCode)

        // A result while the adapter is still off shows a toast and does not scan.
        manager.onActivityResult()
        assertEquals("请打开蓝牙服务！", ShadowToast.getTextOfLatestToast())
        assertTrue(events.isEmpty())

        shadowOf(adapter).setEnabled(true)
        // Once the adapter is on, the same call carries on and starts the scan.
        manager.onActivityResult()
        assertEquals(listOf("start"), events)
    }

    @Test
    fun scanFailureStopsThenReportsFailed() {
        grant(*bluetooth)
        manager.requestPermission()
        // A scan failure reports stop first, then failed.
        scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        assertEquals(listOf("start", "stop", "failed"), events)
    }

    @Test
    fun bluetoothPermissionChecksNeedScanAndConnect() {
        var allowed = 0
        assertFalse(RequestPermissionUtils.hasBluetoothScanPermission(activity))
        grant(Manifest.permission.BLUETOOTH_SCAN)
        assertTrue(RequestPermissionUtils.hasBluetoothScanPermission(activity))
        assertFalse(RequestPermissionUtils.hasBluetoothConnectPermission(activity))
        // The block runs only when both scan and connect are granted, so with scan alone the count
        // stays at 0.
        RequestPermissionUtils.hasBluetoothPermission(activity) { allowed++ }
        assertEquals(0, allowed)
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(RequestPermissionUtils.hasBluetoothConnectPermission(activity))
        // With connect granted too, the block runs exactly once.
        RequestPermissionUtils.hasBluetoothPermission(activity) { allowed++ }
        assertEquals(1, allowed)
    }

    @Test
    fun postNotificationRequestGoesOnWhateverTheAnswer() {
        var answers = 0
        // The block waits for the dialog's answer.
        RequestPermissionUtils.requestPostNotification(activity) { answers++ }
        assertEquals(0, answers)
        // A refusal still lets the caller continue.
        answerPermissions(granted = false)
        assertEquals(1, answers)
        RequestPermissionUtils.requestPostNotification(activity) { answers++ }
        answerPermissions(granted = true)
        assertEquals(2, answers)
        // Once granted, a later request continues at once without a dialog.
        RequestPermissionUtils.requestPostNotification(activity) { answers++ }
        assertEquals(3, answers)
    }

    /**
     * Callback type passed to onScanResult; value 1 is ScanSettings' all-matches type.
     */
    private companion object {
        const val ScanSettingsAll = 1
    }
}
