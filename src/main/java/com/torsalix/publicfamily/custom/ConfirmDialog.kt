/*
 * Builds a title-less dialog in code: the message on top and two equal-width buttons below, in a
 * window 280 dp wide. The listener is read only when 确定 is tapped. This lets subclasses such as
 * OperationConfirmDialog pass null to the constructor and set it later.
 */
package com.torsalix.publicfamily.custom

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.dip

/**
 * Message with 取消/确定. 确定 calls [listener] (if any) and closes; 取消 only closes, so a null
 * listener makes it a plain notice.
 */
open class ConfirmDialog(context: Context, message: String, protected var listener: OnConfirmListener?) : Dialog(context) {

    /**
     * Called only from 确定, before the dialog closes.
     */
    interface OnConfirmListener {
        fun onConfirm()
    }

    init {
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        root.addView(TextView(context).apply {
            text = message
            textSize = 16f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            setPadding(dip(20), dip(25), dip(20), dip(25))
        })
        val buttons = LinearLayout(context)
        // Zero width with weight 1 gives each button an equal share of the row.
        fun addButton(label: String, color: Int, onClick: () -> Unit) = buttons.addView(TextView(context).apply {
            text = label
            textSize = 16f
            setTextColor(color)
            gravity = Gravity.CENTER
            setPadding(0, dip(12), 0, dip(12))
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addButton("取消", Color.GRAY) { dismiss() }
        addButton("确定", Color.parseColor("#31c27c")) {
            // listener is read at tap time, so a listener set after construction is the one used.
            listener?.onConfirm()
            dismiss()
        }
        root.addView(buttons)
        // Fixes the content width at 280 dp, with height following the message length.
        setContentView(root, ViewGroup.LayoutParams(context.dip(280), ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
