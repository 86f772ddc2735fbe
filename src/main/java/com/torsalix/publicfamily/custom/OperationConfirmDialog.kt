package com.torsalix.publicfamily.custom

import android.content.Context

/**
 * Fixed-text confirmation (cancel a leave, delete a post or a guardian); the action comes from
 * [setConfirmListener].
 */
class OperationConfirmDialog(context: Context) : ConfirmDialog(context, "确定要执行此操作吗？", null) {

    fun setConfirmListener(l: OnConfirmListener): OperationConfirmDialog {
        listener = l
        return this
    }
}
