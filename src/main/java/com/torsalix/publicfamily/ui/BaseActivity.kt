package com.torsalix.publicfamily.ui

import android.content.Context
import android.content.SharedPreferences
import com.torsalix.publicfamily.AppConfig
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.presenter.StringPreDelegate
import com.quanelia.klib.view.KActivity
import crossoverone.statuslib.c

abstract class BaseActivity: KActivity() {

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
        c.a(this,colorRes)
        c.a(this, false, dark)

    }

    protected fun applyDefaultStatusBar(dark:Boolean){
        c.a(this,0,-1)
        c.a(this, true, dark)
    }
}
