/*
 * Runs LocationService under Robolectric, checks its foreground notification, then talks to it
 * through app-wide broadcasts. A "get_location" request is followed by two simulated fixes, and
 * exactly one "get_location_result" carrying the first fix must come back. A "get_location"
 * carrying type 1 and texts must update notification 1 and send no further result. Each broadcast
 * and fix is delivered through the main looper, so the test idles that looper before each check.
 */
package com.zg.ble.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.zg.ble.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    /**
     * The one application that grants permissions, registers the receiver and hosts the service,
     * so the service and the test see the same broadcasts.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Robolectric queues the delivery on the main looper, and idling it runs the receivers
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun location(latitude: Double, longitude: Double): Location {
        val location = Location(LocationManager.NETWORK_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    @Test
    fun startsInForegroundAnswersOneLocationFixAndShowsMessages() {
        // Both location permissions are granted before the service is built, so the test follows
        // the granted path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        val foreground = shadowOf(service).lastForegroundNotification
        // No type-1 message has been sent yet, so the title must be the placeholder with "--".
        assertEquals("电池电量：--%", foreground.title())
        assertEquals(R.mipmap.icon, foreground.smallIcon.resId)

        // Every answer is kept, so the size checks prove the service answers once per request.
        val results = ArrayList<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.add(intent)
            }
        }, IntentFilter("get_location_result"), Context.RECEIVER_NOT_EXPORTED)
        broadcast(Intent("get_location"))
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.simulateLocation(location(31.23, 121.47))
        // A second fix after the first one has been answered must not give a second result.
        locationManager.simulateLocation(location(1.0, 2.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, results.size)
        // A delta of 0.0 demands the exact doubles, which intent extras carry unchanged.
        assertEquals(31.23, results[0].getDoubleExtra("latitude", 0.0), 0.0)
        assertEquals(121.47, results[0].getDoubleExtra("longitude", 0.0), 0.0)

        // With type 1 the same action is taken as a message for notification 1, not as a location
        // request.
        broadcast(Intent("get_location").putExtra("type", 1).putExtra("title", "电池电量：80%").putExtra("msg", "电池编号：A1"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("电池电量：80%", shown.title())
        assertEquals("电池编号：A1", shown.extras.getString(Notification.EXTRA_TEXT))
        // Still one result, so the type-1 broadcast asked for no fix.
        assertEquals(1, results.size)
    }
}
