package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

internal class RightOfRule(private val layout: _RelativeLayout, private val mustItem: TextView):(RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // mustItem's id is read here, so it must be set first or RIGHT_OF has no anchor.
        params.addRule(RelativeLayout.RIGHT_OF, mustItem.id)
        params.leftMargin = layout.context.dip(10)
    }

}
