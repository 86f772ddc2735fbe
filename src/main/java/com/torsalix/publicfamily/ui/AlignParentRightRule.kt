/*
 * Function object that sets RelativeLayout params to pin a view against its parent's right edge.
 */
package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

internal class AlignParentRightRule(private val layout: _RelativeLayout):(RelativeLayout.LayoutParams) -> Unit {
        override fun invoke(params: RelativeLayout.LayoutParams) {
            // dip turns 10dp into pixels at this density.
            params.leftMargin = layout.context.dip(10)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
}
