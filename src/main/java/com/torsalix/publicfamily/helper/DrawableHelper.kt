package com.torsalix.publicfamily.helper

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat

/**
 * A drawable with its bounds set, ready for setCompoundDrawables.
 */
fun Context.loadDrawable(resId: Int): Drawable {
    val drawable = ContextCompat.getDrawable(this, resId)!!
    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
    return drawable
}
