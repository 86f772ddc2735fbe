package com.torsalix.shipproxy.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.quanelia.klib.extension.kApplication
import org.jetbrains.anko.AnkoContext

/**
 * A cell whose views come from the Anko DSL in createUi. The holder is itself the DSL's parent:
 * views built in createUi go into itemView, a full-width frame cellHeight high.
 * The UI is built by build(), called by CellAdapter after construction, so the subclass's own
 * fields are set up before createUi assigns them.
 */
abstract class CellViewHolder(cellHeight: Int) : RecyclerView.ViewHolder(frame(cellHeight)), AnkoContext<Context> {

    override val ctx: Context get() = itemView.context
    override val view: View get() = itemView

    abstract fun createUi(): AnkoContext<Context>.() -> Unit

    fun build() = createUi()(this)

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (params == null) (itemView as ViewGroup).addView(view) else (itemView as ViewGroup).addView(view, params)
    }

    companion object {
        private fun frame(cellHeight: Int) = FrameLayout(kApplication).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight)
        }
    }
}
