/*
 * Writes info-level messages to Android's Log under the given tag.
 */
package com.quanelia.klib.logger

import android.util.Log

object ZLog {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
