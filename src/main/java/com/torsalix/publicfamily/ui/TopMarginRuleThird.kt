package com.torsalix.publicfamily.ui

import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip

/**
 * Sets a 10dp top margin, the same as TopMarginRule and TopMarginRuleSecond.
 */
open class TopMarginRuleThird(private val layout:_LinearLayout) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams){
        params.topMargin = layout.context.dip(10)
    }
}
