package com.torsalix.publicfamily.circle

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * space px below every row; with hasHead the header row (position 0) gets none.
 */
class SpaceItemDecoration(private val space: Int, private val hasHead: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (hasHead && parent.getChildAdapterPosition(view) == 0) return
        outRect.bottom = space
    }
}
