/*
 * Shows an incoming video call screen over the lock screen while the default alarm sound rings.
 * The caller comes from the CallInfo passed as the "info" extra, shown as an avatar, a name and
 * the prompt "invites you to a video call". Rejecting calls api.stopVideoCall and finishes whether
 * the request succeeds or fails. Answering opens VideoChatViewActivity with the room id and
 * finishes. A broadcast with the videochat close action also finishes the screen, and onDestroy
 * undoes what initialize set up: the ringtone, the receiver and the keyguard held by
 * MIMessageReceiver.
 */
package com.torsalix.publicfamily.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager

import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.CallInfo
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.custom.CircleTransform
import com.torsalix.publicfamily.receiver.MIMessageReceiver
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.kIntHeight
import com.quanelia.klib.extension.topDrawable

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * One instance is one ringing call; it ends through reject, answer or the close broadcast, and
 * each path leads to finish().
 */
class VideoChatPreActivity : BaseActivity(), AppDataSource {

    /**
     * Null when the extra is missing or is not a CallInfo, so every read below uses safe calls,
     * and the string fields fall back through orEmpty.
     */
    val info by lazy {
        intent.getSerializableExtra("info") as? CallInfo
    }

    val alarmUri by lazy {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }

    val ringtone by lazy {
        RingtoneManager.getRingtone(this, alarmUri)
    }

    /**
     * Lets another component end this screen by sending the close action, without holding a
     * reference to the activity.
     */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.torsalix.publicfamily.videochat.close" == intent.action) {
                finish()
            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.torsalix.publicfamily.videochat.close")
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(broadcastReceiver, intentFilter)

        // These flags let the call screen show above the keyguard, turn the display on and keep it
        // on while the call rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        relativeLayout {
            backgroundColor = Color.parseColor("#25242b")

            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                imageView {

                    // The avatar URL is empty when info or its pic is null, and
                    // R.mipmap.default_headpic is passed as the default image.
                    _urlImg(ImageLoadOptions(info?.pic.orEmpty(), R.mipmap.default_headpic, -1, 0, 0, false, CircleTransform(dip(20))))
                }.lparams(dip(120), dip(120))

                textView(info?.name) {
                    textColor = Color.WHITE
                    textSize = 24f
                }.lparams {
                    topMargin = dip(10)
                }

                textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    text = "邀请你视频通话"
                }.lparams {
                    topMargin = dip(5)
                }

            }.lparams(matchParent, wrapContent) {
                topMargin = kIntHeight(0.25f)
            }
            // The bottom bar holds two buttons, each with width 0 and weight 1, so they split the
            // width equally; the bar is pinned 30dp above the parent's bottom.
            linearLayout {
                topPadding = dip(10)
                bottomPadding = dip(10)
                textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    topDrawable(R.mipmap.icon_unallow_vc,dip(10))
                    text="拒绝"
                    gravity=Gravity.CENTER
                    onClick {
                        println("schoolid=${info?.schoolid},sn=${info?.sn}")
                        // The screen finishes in both the post and the error callbacks, so a
                        // failed request still closes it; nothing here retries.
                        api.stopVideoCall(info?.schoolid.orEmpty(), info?.sn.orEmpty())
                                .post {
                                    finish()
                                }
                                .error {
                                    finish()
                                }
                                .excute()
                    }

                }.lparams(width = 0, height = wrapContent) {
                    weight = 1f
                }
                textView {
                    textColor = Color.WHITE
                    textSize = 14f
                    text="接听"
                    topDrawable(R.mipmap.icon_allow_vc,dip(10))
                    gravity=Gravity.CENTER
                    onClick {
                        // Finishing right after starting the call view takes this screen off the
                        // back stack, and its onDestroy then stops the ringtone.
                        startActivity<VideoChatViewActivity>("roomid" to info?.roomid.orEmpty())
                        finish()

                    }

                }.lparams(width = 0, height = wrapContent) {
                    weight = 1f
                }


            }.lparams(matchParent, wrapContent) {
                alignParentBottom()
                bottomMargin = dip(30)
            }
        }
        // The first access to ringtone creates the ringtone from the default alarm sound, so the call
        // rings with the alarm tone.
        ringtone.play()
    }

    override fun afterCreate() {
        applyDefaultStatusBar(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ringtone is stopped only while it plays; reading it here creates it if it was never
        // created before.
        if (ringtone.isPlaying) {
            ringtone.stop()
        }
        unregisterReceiver(broadcastReceiver)
        // The safe call skips this step when no lock is held, and clearing the field keeps a later
        // screen from re-enabling the same lock again.
        MIMessageReceiver.keyguardLock?.reenableKeyguard()
        MIMessageReceiver.keyguardLock = null
    }
}
