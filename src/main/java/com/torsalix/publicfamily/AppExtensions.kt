package com.torsalix.publicfamily

import android.app.Activity

/**
 * urlDecode that never throws: on a malformed "%" escape the text is returned unchanged.
 */
fun String.safeDecode(): String = try {
    urlDecode()
} catch (e: IllegalArgumentException) {
    this
}

val Activity.app: MyApp
    get() = application as? MyApp ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
