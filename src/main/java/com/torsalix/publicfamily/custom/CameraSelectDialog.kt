/*
 * Shows a full-width dialog pinned to the bottom of the screen that offers two choices, reports
 * the chosen index to an optional callback and then closes itself. All layout and window setup
 * runs once in the initializer, before any click can arrive.
 */
package com.torsalix.publicfamily.custom

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.torsalix.publicfamily.R

/**
 * Bottom dialog with two choices; [onItemClick] receives 0 for 拍照 (dcs_okView) and 1 for 从相册中选择 (dcs_cancelView).
 */
class CameraSelectDialog constructor(
    context: Context,
    private val onItemClick: ((Int) -> Unit)? = null

) : Dialog(context, android.R.style.Theme_Dialog) {
    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_camera_select, null)
        val cameraView = contentView.findViewById<TextView>(R.id.dcs_okView)
        val albumView = contentView.findViewById<TextView>(R.id.dcs_cancelView)
        setContentView(contentView)
        // Width fills the screen, while height follows the inflated layout's content.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.BOTTOM) // 此处设置dialog显示的位置为底部
        window!!.setBackgroundDrawable(BitmapDrawable()) // 设置背景透明
        setCanceledOnTouchOutside(true) // 外部点击取消

        // The callback runs before dismiss(); with no callback set, a tap still closes the dialog.
        albumView.setOnClickListener {
            onItemClick?.invoke(1)
            dismiss()
        }
        cameraView.setOnClickListener {
            onItemClick?.invoke(0)
            dismiss()
        }

    }
}
