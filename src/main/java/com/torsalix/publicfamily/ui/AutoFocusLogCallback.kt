/*
 * Logs each autofocus result and, when focus succeeded, clears the camera's one-shot preview
 * callback; one shared instance is kept in the companion object.
 */
package com.torsalix.publicfamily.ui

import android.hardware.Camera
import android.util.Log

internal class AutoFocusLogCallback : Camera.AutoFocusCallback {

    override fun onAutoFocus(focused: Boolean, camera: Camera) {
        Log.e("对焦", focused.toString() + "")
        if (focused) {
            camera.setOneShotPreviewCallback(null)
        }
    }

    companion object {

        val instance = AutoFocusLogCallback()
    }
}
