package com.zg.ble.permissions

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager

/**
 * 权限请求：asks the system for the permissions that are not granted yet and hands the answer to
 * the callback. A request whose permissions are all granted reports at once.
 */
class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = ArrayList<String>()

    fun permission(vararg permissions: String): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    fun request(callback: OnPermissionCallback) {
        if (isGranted(activity, *permissions.toTypedArray())) {
            callback.onGranted(ArrayList(permissions), true)
            return
        }
        // The request goes through a fragment of its own, so the answer comes back here without
        // the Activity having to forward it.
        val fragment = PermissionFragment()
        fragment.callback = callback
        activity.fragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG).commitNow()
        fragment.requestPermissions(permissions.toTypedArray(), PermissionFragment.REQUEST_CODE)
    }

    @Suppress("DEPRECATION")
    class PermissionFragment : Fragment() {
        var callback: OnPermissionCallback? = null

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            val host = activity
            val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
            val denied = permissions.filterIndexed { i, _ -> grantResults[i] != PackageManager.PERMISSION_GRANTED }
            // The system no longer asks for a permission whose rationale it no longer shows.
            val doNotAskAgain = denied.any { !host.shouldShowRequestPermissionRationale(it) }
            host.fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            if (granted.isNotEmpty()) {
                callback?.onGranted(granted.toMutableList(), denied.isEmpty())
            }
            if (denied.isNotEmpty()) {
                callback?.onDenied(denied.toMutableList(), doNotAskAgain)
            }
        }

        companion object {
            const val TAG = "XXPermissions"
            const val REQUEST_CODE = 1025
        }
    }

    companion object {
        fun with(activity: Activity): XXPermissions = XXPermissions(activity)

        fun isGranted(context: Context, vararg permissions: String): Boolean {
            return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        }
    }
}
