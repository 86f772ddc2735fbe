package com.torsalix.publicfamily.custom

import android.content.Context
import android.widget.GridView

/**
 * Grid that takes the height of all its rows, for use inside a scrolling parent.
 */
class NoScrollGridView(context: Context) : GridView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
