package com.quanelia.klib.colligate.cahce

import android.content.Context
import java.io.File

/**
 * Keeps each value in its own file, named by the key, under the cache directory path.
 */
class ZCache private constructor(private val dir: File) : CacheDao {

    companion object {
        fun get(context: Context, path: String) = ZCache(File(path.ifEmpty { context.cacheDir.absolutePath }).apply { mkdirs() })
    }

    override fun put(key: String, value: String) = File(dir, key).writeText(value)

    override fun get(key: String) = File(dir, key).takeIf { it.exists() }?.readText()
}
