package com.quanelia.klib.colligate.cahce

/**
 * String values stored by key.
 */
interface CacheDao {
    fun put(key: String, value: String)

    /** Null when nothing is stored under key. */
    fun get(key: String): String?
}
