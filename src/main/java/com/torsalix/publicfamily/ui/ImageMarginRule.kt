/*
 * Layout-params lambda that gives an image a 5 dp margin on both left and right, converted with
 * the image's own context.
 */
package com.torsalix.publicfamily.ui

import android.widget.ImageView
import android.widget.LinearLayout
import org.jetbrains.anko.dip

open class ImageMarginRule(private val view: ImageView) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.leftMargin = view.context.dip(5)
        params.rightMargin = view.context.dip(5)
    }
}
