package com.torsalix.publicfamily

import com.torsalix.publicfamily.api.ApiService

/**
 * Older access points to the shared REST facade and the phone check.
 */
object SessionStore {
    val restDao2: ApiService
        get() = restDao

    fun isPhoneNumber(s: String): Boolean = s.isPhoneNumber()
}
