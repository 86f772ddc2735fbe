package com.torsalix.publicfamily.util.permission

/**
 * What a screen asks of PermissionHelper: the permissions, its request code, and what to do on
 * the answer.
 */
interface PermissionCallback {
    fun getPermissionRequestCode(): Int

    fun getPermissions(): Array<String>

    fun onPermissionGranted()

    fun onPermissionDenied()
}
