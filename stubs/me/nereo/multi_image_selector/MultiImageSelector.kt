// Stands in for multi_image_selector's MultiImageSelector builder: opens MultiImageSelectorActivity, whose result
// holds the chosen paths under "select_result".
package me.nereo.multi_image_selector

import android.app.Activity
import android.content.Context
import android.content.Intent

class MultiImageSelector internal constructor() {
    private var count = 9
    private var single = false
    private var origin: ArrayList<String>? = null

    /** The picker offers no camera entry, so this has no effect. */
    fun showCamera(show: Boolean) = this

    fun count(n: Int) = apply { count = n }

    fun multi() = apply { single = false }

    fun single() = apply { single = true }

    /** Preselected paths; the result is the whole new selection. */
    fun origin(images: ArrayList<String>?) = apply { origin = images }

    fun start(activity: Activity, requestCode: Int) {
        val intent = Intent(activity, MultiImageSelectorActivity::class.java)
            .putExtra(MultiImageSelectorActivity.COUNT, count)
            .putExtra(MultiImageSelectorActivity.SINGLE, single)
            .putStringArrayListExtra(MultiImageSelectorActivity.ORIGIN, origin)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun create(context: Context?) = MultiImageSelector()
    }
}
