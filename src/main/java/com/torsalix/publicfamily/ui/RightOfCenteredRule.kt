/*
 * Layout-params lambda that places a view 10 dp to the right of mustItem and centers it vertically
 * in the parent.
 */
package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.dip

open class RightOfCenteredRule(private val layout: _RelativeLayout, private val mustItem: TextView) : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        // mustItem needs an id set, or the RIGHT_OF anchor cannot resolve.
        params.addRule(RelativeLayout.RIGHT_OF, mustItem.id)
        params.leftMargin = layout.context.dip(10)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
