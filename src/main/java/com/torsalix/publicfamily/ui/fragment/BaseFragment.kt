/*
 * Gives fragments a set of string profile fields read and written through the shared preferences
 * file named by AppConfig.PREFS_NAME, each empty by default. It also gives a padding helper that
 * makes room for the status bar.
 */
package com.torsalix.publicfamily.ui.fragment

import android.content.Context
import android.os.Build
import android.view.View
import com.torsalix.publicfamily.AppConfig
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.presenter.StringPreDelegate
import com.quanelia.klib.view.KFragment

open class BaseFragment : KFragment() {

    val operator = kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    var unionid by StringPreDelegate(operator, "")
    var source by StringPreDelegate(operator, "")
    var headurl by StringPreDelegate(operator, "")
    var nickname by StringPreDelegate(operator, "")
    var sex by StringPreDelegate(operator, "")
    var checkStudent by StringPreDelegate(operator, "")

    val statusBarHeight: Int
        get() {
            // Needs an attached fragment, since `activity!!` throws otherwise.
            val resourceId = activity!!.resources.getIdentifier("status_bar_height", "dimen", "android")
            return activity!!.resources.getDimensionPixelSize(resourceId)
        }

    protected fun applyPadding(viewGroup: View, left: Int, top: Int, right: Int, bottom: Int) {
        // The status bar height is added only on Lollipop and later; for example, top 10 with a
        // 63px bar gives 73.
        viewGroup.setPadding(left, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) top + statusBarHeight else top, right, bottom)
    }

}
