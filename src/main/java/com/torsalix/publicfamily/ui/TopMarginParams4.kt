package com.torsalix.publicfamily.ui

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

internal class TopMarginParams4(private val layout: _LinearLayout):(LinearLayout.LayoutParams) -> Unit {
        override fun invoke(params: LinearLayout.LayoutParams) {
            // Leaves a 10 dp gap above the view, scaled to pixels by density.
            params.topMargin = layout.context.dip(10)
        }

}
