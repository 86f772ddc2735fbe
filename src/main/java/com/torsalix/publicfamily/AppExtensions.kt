package com.torsalix.publicfamily

import android.app.Activity
import android.widget.TextView
import com.torsalix.publicfamily.api.ApiService

val restDao2: ApiService
    get() = restDao

// The JVM name keeps it apart from restDao2's getter.
@JvmName("restDao2Api")
fun getRestDao2(): ApiService = restDao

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
