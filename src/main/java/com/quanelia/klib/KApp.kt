package com.quanelia.klib

import android.app.Application
import android.content.Context

/**
 * Application base: builds the app's ZSetting in onCreate, then calls onAfterCreate.
 */
open class KApp : Application() {

    companion object {
        /** The running application, read through the kApplication extension. */
        lateinit var instance: KApp
        /** Built from initSetting in onCreate, read through the kAppSetting extension. */
        lateinit var setting: ZSetting
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        val builder = ZSetting.Builder()
        initSetting(builder)
        setting = builder.build()
        onAfterCreate()
    }

    /**
     * Subclasses call super first, then set their own values.
     */
    open fun initSetting(builder: ZSetting.Builder) {
        builder.cachePath = cacheDir.absolutePath
    }

    open fun onAfterCreate() {
    }
}
