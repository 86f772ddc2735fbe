/*
 * A scroll listener that passes each scroll-state change and scroll offset straight to the base
 * RecyclerView.OnScrollListener methods, adding nothing.
 */
package com.torsalix.publicfamily.ui.fragment

import android.support.v7.widget.RecyclerView

class CircleScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
    }
}
