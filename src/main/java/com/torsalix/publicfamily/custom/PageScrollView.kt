/*
 * Nested scroll view that calls a listener when scrolling reaches the bottom, then stays silent
 * until the caller resets the flag.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet

class PageScrollView : NestedScrollView {


    internal var onRefreshListener: OnBottomListener? = null

    internal var isRefreshing: Boolean = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        //滑动到底部
        if (scrollY + height - paddingTop - paddingBottom == getChildAt(0).height) {
            if (onRefreshListener != null && !isRefreshing) {
                isRefreshing = true //防止在没有完成当前的下拉刷新时再去触发
                onRefreshListener!!.onBottomReached()
            }
        }
    }


    /**
     * Pass false once loading finishes, or later bottom scrolls never call the listener again.
     */
    fun setRefreshing(isRefreshing: Boolean) {

        this.isRefreshing = isRefreshing

    }

    interface OnBottomListener {

        fun onBottomReached()
    }


    /**
     * 设置下拉加载监听器，onRefreshListener里实现具体的业务逻辑
     *
     * @param onRefreshListener
     */
    fun setOnRefreshListener(onRefreshListener: OnBottomListener) {
        this.onRefreshListener = onRefreshListener
    }
}
