/*
 * Layout-params lambda that places a view below the given title view, aligned with its start edge,
 * with a 10 dp top gap.
 */
package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

open class BelowTitleRule(private val layout: _RelativeLayout, private val titleView: TextView) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // Both rules anchor on titleView.id, so the title needs an id assigned before layout.
        params.addRule(RelativeLayout.BELOW, titleView.id)
        params.addRule(RelativeLayout.ALIGN_START, titleView.id)
        params.topMargin = layout.context.dip(10)
    }
}
