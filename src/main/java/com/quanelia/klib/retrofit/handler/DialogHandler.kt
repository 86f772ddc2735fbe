/*
 * Wraps an indeterminate ProgressDialog: start shows it, and finish dismisses it only while it is
 * showing, so extra finish calls do nothing.
 */
package com.quanelia.klib.retrofit.handler

import android.app.ProgressDialog
import android.content.Context

/**
 * A progress dialog shown while a RestExcuter request runs.
 */
class DialogHandler(context: Context, title: String, message: String) {

    private val dialog = ProgressDialog(context).apply {
        setTitle(title)
        setMessage(message)
        isIndeterminate = true
    }

    fun start() = dialog.show()

    fun finish() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
