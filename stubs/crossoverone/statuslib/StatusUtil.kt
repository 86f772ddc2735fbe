// Stands in for crossoverone statuslib's StatusUtil: status bar colour, and transparent/light status bar flags on the
// activity's window.
@file:Suppress("DEPRECATION")

package crossoverone.statuslib

import android.app.Activity
import android.view.View
import android.view.WindowManager

object StatusUtil {
    @JvmStatic
    fun setUseStatusBarColor(activity: Activity, color: Int) {
        activity.window.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = color
        }
    }

    /** The surface colour is accepted but not applied. */
    @JvmStatic
    fun setUseStatusBarColor(activity: Activity, color: Int, surfaceColor: Int) = setUseStatusBarColor(activity, color)

    /** Content drawn behind the bar when transparent, dark icons when isDark. */
    @JvmStatic
    fun setSystemStatus(activity: Activity, isTransparent: Boolean, isDark: Boolean) {
        val decor = activity.window.decorView
        var flags = decor.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR).inv()
        if (isTransparent) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (isDark) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decor.systemUiVisibility = flags
    }
}
