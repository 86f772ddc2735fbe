package com.torsalix.publicfamily.custom

import android.content.Context

/**
 * Fixed-text confirmation (cancel a leave, delete a post or a guardian); the action comes from
 * [setConfirmListener].
 */
class ConfirmDialog2(context: Context) : ConfirmDialog(context, "确定要执行此操作吗？", null) {

    interface ConfirmListener {
        fun onConfirm()
    }

    fun setConfirmListener(l: ConfirmListener): ConfirmDialog2 {
        listener = object : OnConfirmListener {
            override fun onConfirm() = l.onConfirm()
        }
        return this
    }
}
