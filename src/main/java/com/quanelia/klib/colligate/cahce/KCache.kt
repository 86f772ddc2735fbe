/*
 * KCache hands every CacheDao member call to the ZCache it wraps.
 */
package com.quanelia.klib.colligate.cahce

import com.quanelia.klib.extension.kAppSetting
import com.quanelia.klib.extension.kApplication

class KCache(zCache: ZCache): CacheDao by zCache{
    companion object {
        /**
         * Each call builds a new KCache from the application's configured cache path.
         */
        fun instance() = KCache(ZCache.get(this.kApplication, this.kAppSetting.cachePath))
    }
}
