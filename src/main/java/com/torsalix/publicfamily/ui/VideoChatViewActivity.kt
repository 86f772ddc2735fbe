package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import com.torsalix.publicfamily.R
import com.quanelia.klib.extension.topDrawable
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * The video call for the room in the "roomid" extra. The video stream itself is an outside RTC
 * service that this app does not include, so this screen is only a plain stand-in for it: it names
 * the room and offers hang-up, which closes the call screen.
 */
class VideoChatViewActivity : BaseActivity() {

    override fun initialize(savedInstanceState: Bundle?) {
        verticalLayout {
            backgroundColor = Color.parseColor("#25242b")
            gravity = Gravity.CENTER
            textView("视频通话 " + intent.getStringExtra("roomid").orEmpty()) {
                textColor = Color.WHITE
                textSize = 18f
            }
            textView("挂断") {
                textColor = Color.WHITE
                textSize = 14f
                gravity = Gravity.CENTER
                topDrawable(R.mipmap.icon_unallow_vc, dip(10))
                onClick { finish() }
            }.lparams {
                topMargin = dip(60)
            }
        }
    }

    override fun afterCreate() {
        applyDefaultStatusBar(false)
    }
}
