/*
 * Forces a square by giving the view a height equal to its measured width.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.widget.ImageView

/**
 * Always as tall as it is wide.
 */
class SquareImageView(context: Context) : ImageView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height spec is ignored, so the parent's width alone sets the size.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
