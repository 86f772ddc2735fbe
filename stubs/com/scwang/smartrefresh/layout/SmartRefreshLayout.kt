// Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), with the short method
// names the app calls. It holds one content view; a pull past the top refreshes, a pull past the bottom (or a
// RecyclerView scrolled to its end) loads more. The header or footer shows until g() or h() ends that state.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.a.j
import com.scwang.smartrefresh.layout.b.b
import com.scwang.smartrefresh.layout.b.d
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader

open class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs), j {
    private var header: ClassicsHeader? = null
    private var footer: ClassicsFooter? = null
    private var refreshListener: d? = null
    private var loadMoreListener: b? = null
    private var refreshing = false
    private var loading = false
    private var lastY = 0f
    private val pullDistance = 48 * resources.displayMetrics.density

    /** setRefreshHeader */
    fun a(header: ClassicsHeader) = apply { this.header = header; addEdge(header, Gravity.TOP) }

    /** setRefreshFooter */
    fun a(footer: ClassicsFooter) = apply { this.footer = footer; addEdge(footer, Gravity.BOTTOM) }

    /** setOnRefreshListener */
    fun a(listener: d) = apply { refreshListener = listener }

    /** setOnLoadMoreListener */
    fun a(listener: b) = apply { loadMoreListener = listener }

    /** finishRefresh */
    fun g() = apply {
        if (refreshing) header?.finished()
        refreshing = false
        header?.visibility = GONE
    }

    /** finishLoadMore */
    fun h() = apply {
        loading = false
        footer?.visibility = GONE
    }

    private fun addEdge(edge: View, gravity: Int) {
        edge.visibility = GONE
        addView(edge, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity))
    }

    private fun content(): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== header && it !== footer }

    private fun refresh() {
        if (refreshing || loading) return
        refreshing = true
        header?.run { visibility = VISIBLE; bringToFront() }
        refreshListener?.onRefresh(this)
    }

    private fun loadMore() {
        if (refreshing || loading) return
        loading = true
        footer?.run { visibility = VISIBLE; bringToFront() }
        loadMoreListener?.onLoadMore(this)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is RecyclerView) child.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadMore()
            }
        })
    }

    // The pull is measured from where the content reached its edge, so scrolling the list itself triggers nothing.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val content = content()
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = ev.y
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - lastY
                when {
                    content == null -> {}
                    dy > 0 && !content.canScrollVertically(-1) -> if (dy > pullDistance) refresh()
                    dy < 0 && !content.canScrollVertically(1) -> if (-dy > pullDistance) loadMore()
                    else -> lastY = ev.y
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
