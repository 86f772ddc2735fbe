/*
 * Base for the app's activities. It exposes user profile strings kept in the app's shared
 * preferences through StringPreDelegate, and two helpers that set the status bar color and style
 * through StatusUtil.
 */
package com.torsalix.publicfamily.ui

import android.content.Context
import android.content.SharedPreferences
import com.torsalix.publicfamily.AppConfig
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.presenter.StringPreDelegate
import com.quanelia.klib.view.KActivity
import crossoverone.statuslib.StatusUtil

abstract class BaseActivity: KActivity() {

    /**
     * MIMessageReceiver opens the same preferences file, so both classes see mipushtoken through
     * this store.
     */
    val operator: SharedPreferences =
        kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    var unionid by StringPreDelegate(operator,"")

    var headurl by StringPreDelegate(operator,"")
    var nickname by StringPreDelegate(operator,"")
    var sex by StringPreDelegate(operator,"")
    var source by StringPreDelegate(operator,"")
    var mipushtoken by StringPreDelegate(operator,"")

    var checkStudent by StringPreDelegate(operator,"")

    protected fun applyStatusBar(colorRes:Int,dark:Boolean){
        StatusUtil.setUseStatusBarColor(this,colorRes)
        StatusUtil.setSystemStatus(this, false, dark)

    }

    protected fun applyDefaultStatusBar(dark:Boolean){
        StatusUtil.setUseStatusBarColor(this,0,-1)
        StatusUtil.setSystemStatus(this, true, dark)
    }
}
