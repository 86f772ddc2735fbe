/*
 * Builds a toast whose view is an Anko-built relative layout on the toast_coner_bg drawable,
 * holding a white 15sp text view, and shows it at the screen center.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.torsalix.publicfamily.R
import com.quanelia.klib.extension.kApplication

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class CenterToast(context: Context) : Toast(context) {
    /**
     * Callers set the message through this view; init assigns it, so it is ready once the
     * constructor returns.
     */
    lateinit var content: TextView
    init {

        // The layout is built from kApplication, not from the constructor's context.
        view = kApplication.UI {
            relativeLayout {
                backgroundResource = R.drawable.toast_coner_bg
                content = textView {
                    textColor = Color.WHITE
                    textSize = 15f
                }.lparams {
                    centerInParent()
                }
            }
        }.view

        // Zero offsets keep the toast exactly centered.
        setGravity(Gravity.CENTER, 0, 0)

    }


}
