package com.torsalix.publicfamily.util.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Asks for the callback's permissions, unless all are granted already (always so below API 23),
 * in which case onPermissionGranted runs at once.
 */
class PermissionHelper(private val activity: Activity, private val callback: PermissionCallback) {

    fun requestPermissions() {
        val missing = callback.getPermissions().filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) callback.onPermissionGranted()
        else ActivityCompat.requestPermissions(activity, missing.toTypedArray(), callback.getPermissionRequestCode())
    }

    /**
     * Returns false for another request code. For its own it reports granted only if every
     * permission was granted.
     */
    fun handleResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != callback.getPermissionRequestCode()) return false
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) callback.onPermissionGranted()
        else callback.onPermissionDenied()
        return true
    }
}
