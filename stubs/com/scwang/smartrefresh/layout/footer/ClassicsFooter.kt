// Stands in for SmartRefreshLayout 1.x's ClassicsFooter: a title line shown while loading more.
package com.scwang.smartrefresh.layout.footer

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

open class ClassicsFooter(context: Context?) : LinearLayout(context) {
    /**
     * Fixed title; the library's footer changes it with each loading state.
     */
    private val title = TextView(context).apply { text = "正在加载..." }

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        addView(title)
    }

    fun setTextSizeTitle(sp: Float) = apply { title.textSize = sp }
}
