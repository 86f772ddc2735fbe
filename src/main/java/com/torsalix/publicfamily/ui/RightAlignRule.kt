/*
 * Layout-params lambda that pins a view to its parent's right edge and centers it vertically.
 */
package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

open class RightAlignRule(private val layout: _RelativeLayout) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // The 10 dp left margin is converted with the parent layout's context.
        params.leftMargin = layout.context.dip(10)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
    }


}
