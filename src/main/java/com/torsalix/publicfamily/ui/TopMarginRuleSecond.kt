package com.torsalix.publicfamily.ui

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

/**
 * Sets the same 10dp top margin as TopMarginRule, as a separate type.
 */
open class TopMarginRuleSecond(private val layout:_LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams){
        params.topMargin = layout.context.dip(10)
    }
}
