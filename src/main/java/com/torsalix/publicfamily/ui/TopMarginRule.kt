/*
 * Layout-params lambda that sets a 10 dp top margin, converted with the enclosing linear layout's
 * context.
 */
package com.torsalix.publicfamily.ui

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

open class TopMarginRule(private val layout:_LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams){
        params.topMargin = layout.context.dip(10)
    }
}
