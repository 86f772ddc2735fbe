package com.torsalix.publicfamily

import android.view.View
import android.widget.LinearLayout
import org.jetbrains.anko.dip

/**
 * Leaves 8dp between the section title and its underline.
 */
class DividerLayoutParams(private val view: View) : (LinearLayout.LayoutParams) -> Unit {
    override fun invoke(params: LinearLayout.LayoutParams) {
        params.topMargin = view.context.dip(8)
    }
}
