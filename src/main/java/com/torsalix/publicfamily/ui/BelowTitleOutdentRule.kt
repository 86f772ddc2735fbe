/*
 * Places a view below titleView, start-aligned with it, then pulls it 4dp left to outdent it.
 */
package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

internal class BelowTitleOutdentRule(private val layout: _RelativeLayout, private val titleView: TextView) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // titleView needs its id set before invoke, or these rules have no anchor.
        params.addRule(RelativeLayout.BELOW, titleView.id)
        params.addRule(RelativeLayout.ALIGN_START,titleView.id)
        params.leftMargin = layout.context.dip(-4)
    }
}
