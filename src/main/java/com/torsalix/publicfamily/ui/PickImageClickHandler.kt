package com.torsalix.publicfamily.ui

import android.view.View
import me.nereo.multi_image_selector.MultiImageSelector

open class PickImageClickHandler(open  val titleColor: Int, open  val activity: LeaveRegActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // Allows up to three images with no camera and preselects the current pictures. The result
        // comes back under REQ_IMAGE.
        MultiImageSelector.create(activity).showCamera(false).count(3).multi().origin(activity.pics).start(activity, activity.REQ_IMAGE)

    }
}
