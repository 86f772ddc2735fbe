// Stands in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout). It holds one content
// view; a pull past the top refreshes, a pull past the bottom (or a RecyclerView scrolled to its end) loads more.
// The header or footer shows until finishRefresh() or finishLoadMore() ends that state.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

open class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs), RefreshLayout {
    private var header: ClassicsHeader? = null
    private var footer: ClassicsFooter? = null
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var refreshing = false
    private var loading = false
    private var lastY = 0f
    private val pullDistance = 48 * resources.displayMetrics.density

    fun setRefreshHeader(header: ClassicsHeader) = apply { this.header = header; addEdge(header, Gravity.TOP) }

    fun setRefreshFooter(footer: ClassicsFooter) = apply { this.footer = footer; addEdge(footer, Gravity.BOTTOM) }

    fun setOnRefreshListener(listener: OnRefreshListener) = apply { refreshListener = listener }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) = apply { loadMoreListener = listener }

    fun finishRefresh() = apply {
        if (refreshing) header?.finished()
        refreshing = false
        // The header vanishes at once; the library's finishRefresh first shows a finished state
        // and then animates the header away.
        header?.visibility = GONE
    }

    fun finishLoadMore() = apply {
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
        // The header is laid over the content, which stays put; the library moves the content down
        // along with the header during the pull.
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
