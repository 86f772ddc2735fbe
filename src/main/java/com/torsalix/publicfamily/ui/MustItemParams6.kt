package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

internal class MustItemParams6(private val layout: _RelativeLayout, private val must1Item: TextView):(RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // must1Item's id is read here, so it must be set first or RIGHT_OF has no anchor.
        params.addRule(RelativeLayout.RIGHT_OF, must1Item.id)
        params.leftMargin = layout.context.dip(10)
    }

}
