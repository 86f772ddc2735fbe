/*
 * Builds the settings screen in code with Anko: a title bar with a back button, a row that opens
 * the system notification settings, a divider and a logout button. Logout asks for confirmation
 * first. On confirm it blanks the user fields from AppDataSource, clears the token and the student
 * list, opens LoginActivity and posts an event-bus string so another screen can close itself, then
 * finishes. The layout is built in initialize and the status bar is styled afterwards in
 * afterCreate.
 */
package com.torsalix.publicfamily.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity

import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.TokenHolder
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.custom.TitleBar
import com.quanelia.klib.extension.eventBus
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.onMyClick

import org.jetbrains.anko.act
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class SettingActivity : BaseActivity(), AppDataSource {

    override fun initialize(savedInstanceState: Bundle?) {


        verticalLayout {

            // The 0 passed to ankoView means no theme override, so the TitleBar takes its colours
            // from the calls below.
            ankoView({ TitleBar(it) }, 0) {

                addTitle("系统设置")

                setBgColor(android.graphics.Color.WHITE)
                titleView.textColor = (android.graphics.Color.BLACK)
                addLeftButton(R.mipmap.icon_back_black) {
                    finish()
                }

            }

            textView {
                textSize = 16f
                textColor = android.graphics.Color.BLACK
                padding = dip(15)
                text = "推送设置"

                onMyClick {
                    // Below API 26 the click does nothing, so on an Android 7 device this row has
                    // no effect.
                    if (Build.VERSION.SDK_INT >= 26) {
                        // android 8.0引导
                        val intent = Intent()
                        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, applicationInfo.uid)
                        // Starting the intent only when an activity resolves avoids a crash on
                        // devices that lack this settings screen.
                        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(intent)
                        }

                    }

                }
            }.lparams(width = matchParent, height = wrapContent)

            view {
                backgroundColor = android.graphics.Color.parseColor("#bbbbbb")
            }.lparams(width = matchParent, height = 1) {
                leftMargin = dip(15)
            }

            button {
                backgroundColor = getResColor(R.color.bar_bg_color)
                padding = dip(12)
                textSize = 16f
                gravity = Gravity.CENTER
                textColor = android.graphics.Color.WHITE
                text = "退出登录"

                onMyClick {

                    // The qualified this is needed because inside the button lambda a bare this
                    // refers to the Button, not the Activity.
                    ConfirmDialog(this@SettingActivity, "确认退出登录？", object : ConfirmDialog.OnConfirmListener {
                        override fun onConfirm() {
                            unionid = ""
                            headurl = ""
                            nickname = ""
                            sex = ""
                            source = ""
                            // Clearing the token and the cached students makes the next login
                            // start without the previous account's data.
                            TokenHolder.setToken(null)
                            students.clear()

                            act.startActivity<LoginActivity>()
                            // The event string has to match exactly what its subscriber listens
                            // for, or the screen behind this one stays open.
                            eventBus.post("EVENT_INDEX_FINISH_ACTIVITY")
                            finish();
                        }
                    }).show()

                }
            }.lparams(width = matchParent, height = wrapContent) {
                margin = dip(10)
                topMargin = dip(30)
            }

        }

    }

    override fun afterCreate() {
        applyStatusBar(android.graphics.Color.WHITE, true)
    }

}
