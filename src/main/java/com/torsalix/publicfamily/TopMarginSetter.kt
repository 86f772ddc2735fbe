package com.torsalix.publicfamily

import android.widget.LinearLayout
import org.jetbrains.anko.dip

/**
 * Adds 8dp above the view, scaled by the layout's density.
 */
class TopMarginSetter(private val layout: LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.topMargin = layout.context.dip(8)
    }
}
