// Stands in for SmartRefreshLayout 1.x's ClassicsHeader: a title line and a last-update line shown while refreshing.
package com.scwang.smartrefresh.layout.header

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

open class ClassicsHeader(context: Context?) : LinearLayout(context) {
    /**
     * Fixed title; the library's header changes its title as the pull passes each state.
     */
    private val title = TextView(context).apply { text = "正在刷新..." }
    private val time = TextView(context).apply { visibility = GONE }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        addView(title)
        addView(time)
    }

    fun setTextSizeTitle(sp: Float) = apply { title.textSize = sp }

    fun setTextSizeTime(sp: Float) = apply { time.textSize = sp }

    internal fun finished() {
        time.text = "上次更新 " + SimpleDateFormat("MM-dd HH:mm").format(Date())
        time.visibility = VISIBLE
    }
}
