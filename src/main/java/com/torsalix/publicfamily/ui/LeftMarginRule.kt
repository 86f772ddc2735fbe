/*
 * Layout-params lambda that sets a 5 dp left margin, converted with the enclosing linear layout's
 * context.
 */
package com.torsalix.publicfamily.ui

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

open class LeftMarginRule(private val layout: _LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.leftMargin = layout.context.dip(5)
    }
}
