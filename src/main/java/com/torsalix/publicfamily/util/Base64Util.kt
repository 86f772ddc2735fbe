package com.torsalix.publicfamily.util

import android.util.Base64

/**
 * Base64 for the "Basic" Authorization header; NO_WRAP, because a trailing newline breaks the header.
 */
object Base64Util {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
