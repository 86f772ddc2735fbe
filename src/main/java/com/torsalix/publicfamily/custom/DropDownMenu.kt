/*
 * Popup list with one TextView per item in the given order. The view order is what setSelected
 * walks. A tap closes the popup first, then passes the item's text to the listener, which may be
 * set at any time before the tap. Touching outside also closes it.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.torsalix.publicfamily.R
import org.jetbrains.anko.dip
import java.util.ArrayList

/**
 * Drop-down list of [items], [width] pixels wide. A tap closes it and reports the item's text;
 * [setSelected] highlights the current one.
 */
class DropDownMenu(context: Context, width: Int, items: ArrayList<String>) : PopupWindow(context) {

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val selectedColor = ContextCompat.getColor(context, R.color.eva_blue)
    /**
     * Stays null until setItemSelectListener; a tap then only closes the popup.
     */
    private var listener: ((String) -> Unit)? = null

    init {
        items.forEach { item ->
            list.addView(TextView(context).apply {
                text = item
                textSize = 15f
                setTextColor(Color.BLACK)
                setPadding(dip(15), dip(12), dip(15), dip(12))
                setOnClickListener {
                    // Dismissing first means a listener that opens another popup or dialog does
                    // not overlap this one.
                    dismiss()
                    listener?.invoke(item)
                }
            })
        }
        contentView = list
        this.width = width
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable with outside touch and a background drawable lets a tap outside or the back
        // key dismiss the popup.
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    fun setItemSelectListener(l: (String) -> Unit) {
        listener = l
    }

    /**
     * Matches by text, so an item listed twice is highlighted twice, and an unknown string turns
     * every row black.
     */
    fun setSelected(item: String) {
        for (i in 0 until list.childCount) {
            // init adds only TextViews, so the cast holds for every child.
            val view = list.getChildAt(i) as TextView
            view.setTextColor(if (view.text.toString() == item) selectedColor else Color.BLACK)
        }
    }
}
