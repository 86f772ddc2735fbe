package com.torsalix.publicfamily

import android.app.Activity
import android.widget.TextView

/**
 * urlDecode that never throws: on a malformed "%" escape the text is returned unchanged.
 */
fun String.safeDecode(): String = try {
    urlDecode()
} catch (e: IllegalArgumentException) {
    this
}

fun TextView.drawableRightPadding(resId: Int, padding: Int = 0) = setDrawableWithPadding(resId, padding)

val Activity.app: MyApp
    get() = application as? MyApp ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
