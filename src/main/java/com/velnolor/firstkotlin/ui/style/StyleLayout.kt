/*
 * Returns LinearLayout.LayoutParams setup lambdas; each sets size and gravity or weight, then runs
 * the optional init last, so init can override those defaults.
 */
package com.velnolor.firstkotlin.ui.style

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

fun wrapCentered(
    init: (LinearLayout.LayoutParams.() -> Unit)? = null
): LinearLayout.LayoutParams.() -> Unit = {
    width = ViewGroup.LayoutParams.WRAP_CONTENT
    height = ViewGroup.LayoutParams.WRAP_CONTENT
    gravity = Gravity.CENTER

    init?.invoke(this)
}


/**
 * Zero height plus weight lets a vertical LinearLayout share leftover height by weight.
 */
fun fillWidthWeighted(
    weight: Float,
    init: (LinearLayout.LayoutParams.() -> Unit)? = null
): LinearLayout.LayoutParams.() -> Unit = {
    width = ViewGroup.LayoutParams.MATCH_PARENT
    height = 0
    this.weight = weight

    init?.invoke(this)
}


/**
 * Horizontal counterpart: zero width shares leftover width by weight.
 */
fun fillHeightWeighted(
    weight: Float,
    init: (LinearLayout.LayoutParams.() -> Unit)? = null
): LinearLayout.LayoutParams.() -> Unit = {
    width = 0
    height = ViewGroup.LayoutParams.MATCH_PARENT
    this.weight = weight

    init?.invoke(this)
}
