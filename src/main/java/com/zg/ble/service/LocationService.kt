/*
 * Runs a foreground service that answers app broadcasts with the action "get_location". Such a
 * broadcast either updates the pinned notification or asks for one location fix. A fix is sent
 * back as a "get_location_result" broadcast with latitude and longitude extras. After the first
 * fix the listener unregisters itself and clears isInRequestLocation, so each request yields a
 * single result. The receiver is registered in onCreate and removed in onDestroy, together with
 * any location request still pending.
 */
package com.zg.ble.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.zg.ble.R

class LocationService : Service() {

    /**
     * The same ID both creates the channel and is set on the builder, so the two must stay equal
     * or the notification has no channel on Android 8.0+.
     */
    private val CHANNEL_ID = "KeepLiveServiceID"
    private val CHANNEL_NAME = "KeepLiveServiceNAME"
    private var mNotificationManager: NotificationManager? = null
    private val mLocationReceiver = LocationReceiver()
    private var mLocationManager: LocationManager? = null
    /**
     * True from requestLocationUpdates until the first fix arrives, which blocks stacked requests;
     * it is cleared only in onLocationChanged.
     */
    private var isInRequestLocation: Boolean = false
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val latitude = location.latitude
            val longitude = location.longitude

            Log.e("yxs", "获取到的经纬度：" + latitude + "  ====  " + longitude)
            // Listeners for this action read the coordinates as Double extras under the keys
            // "latitude" and "longitude".
            val intent = Intent("get_location_result")
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
            sendBroadcast(intent)

            // 获取实例后记得取消定位，否则会无休止的进行定位
            mLocationManager?.removeUpdates(this)
            // Clearing the flag lets the next "get_location" broadcast start a new request.
            isInRequestLocation = false
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Binding is not supported, so the service is controlled only through start commands and
     * broadcasts.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Uses notification ID 1, the same ID the receiver passes to notify, so later title and
        // message updates replace this placeholder text instead of adding a second notification.
        startForeground(1, createNotification("电池电量：--%", "电池编号：未获取到电池"))
        Log.e("yxs", "前台服务创建成功")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        //注册接收定位请求的消息
        val locationIntentFilter = IntentFilter()
        // One action carries two kinds of request, told apart by the Int extra "type".
        locationIntentFilter.addAction("get_location")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13+ RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts
                // to this receiver; older versions register without a flag.
                registerReceiver(mLocationReceiver, locationIntentFilter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(mLocationReceiver, locationIntentFilter)
            }
        } else {
            registerReceiver(mLocationReceiver, locationIntentFilter)
        }
    }

    /**
     * Starts updates from the given provider with updateTime as the minimum interval in ms and
     * distance as the minimum change in metres. requestLocationUpdates throws SecurityException if
     * location permission is not granted.
     */
    fun getLocation(updateTime: Long, distance: Float, provider: String) {
        // While a request is still waiting for its first fix, further calls are ignored rather
        // than re-registering.
        if (isInRequestLocation) {
            return
        }

        if (mLocationManager == null) {
            // 获取 LocationManager 系统服务
            mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        mLocationManager?.requestLocationUpdates(provider, updateTime, distance, locationListener)
        isInRequestLocation = true
    }

    private inner class LocationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing type reads as 0, so anything other than 1 is treated as a location
            // request.
            val type = intent.getIntExtra("type", 0)
            if (type == 1) {
                val title = intent.getStringExtra("title") ?: ""
                val msg = intent.getStringExtra("msg") ?: ""
                // The update is skipped only when both strings are empty; one empty field still
                // posts.
                if (title.isEmpty() && msg.isEmpty()) {
                    return
                }

                if (mNotificationManager == null) {
                    mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                }

                mNotificationManager?.notify(1, createNotification(title, msg))
            } else {
                // These values must be sent as Int extras, or the defaults are used. For example,
                // an intent with no extras calls getLocation(5000L, 10f, NETWORK_PROVIDER).
                val updateTime = intent.getIntExtra("updateTime", 5000)
                val distance = intent.getIntExtra("distance", 10)
                val provider = intent.getStringExtra("provider") ?: LocationManager.NETWORK_PROVIDER

                getLocation(updateTime.toLong(), distance.toFloat(), provider)
            }
        }
    }

    /**
     * Builds the notification on the shared channel, creating the channel on each call on Android
     * 8.0+ and fetching NotificationManager lazily the first time.
     */
    private fun createNotification(title: String, msg: String): Notification {
        val builder = Notification.Builder(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* 兼容8.0 */
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.setShowBadge(true)
            if (mNotificationManager != null) {
                mNotificationManager!!.createNotificationChannel(channel)
            } else {
                mNotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager!!.createNotificationChannel(channel)
            }
            builder.setChannelId(CHANNEL_ID)
        }

        builder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.icon))
            .setContentTitle(title)
            .setSmallIcon(R.mipmap.icon)
            .setContentText(msg)
            .setWhen(System.currentTimeMillis())

        /*构建通知*/
        val notification = builder.build()
        // FLAG_NO_CLEAR stops the user from clearing it with "clear all".
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        return notification
    }


    override fun onDestroy() {
        // Removes the foreground notification, then unregisters the receiver and cancels any
        // request that has not yet received a fix.
        stopForeground(true)
        unregisterReceiver(mLocationReceiver)
        mLocationManager?.removeUpdates(locationListener)
        super.onDestroy()
    }
}
