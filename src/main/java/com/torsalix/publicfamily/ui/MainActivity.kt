/*
 * Shows a bottom bar of four tabs with a content area above it. All four fragments are added at
 * start, and only one is shown at a time. initialize builds the layout in code, creates and adds
 * the fragments, and opens tab 3. It also asks the server for a version number, which can lead to
 * downloading and installing a new APK. selectTab is the single switching path: it shows one
 * fragment, hides the other three, sets the status bar style and marks the matching tab view
 * selected. Bus events reload fragments or the circle list, or finish the activity.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.Version
import com.torsalix.publicfamily.util.ApkInstaller
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.ui.fragment.CircleFragment
import com.torsalix.publicfamily.ui.fragment.IndexFragment
import com.torsalix.publicfamily.ui.fragment.MainFragment
import com.torsalix.publicfamily.ui.fragment.MsgNewFragment
import com.torsalix.publicfamily.ui.fragment.PersonalFragment
import com.torsalix.publicfamily.R
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.quanelia.klib.event.annotation.Subscribe
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.topDrawable
import com.xiaomi.mipush.sdk.MiPushClient
import crossoverone.statuslib.StatusUtil
import java.io.File
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.onClick
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import rx.functions.Action1

class MainActivity : BaseActivity(), AppDataSource {

    /**
     * The fragment fields are assigned in initialize before any tab is selected. selectTab and the
     * event handlers read them, so calling either earlier throws an uninitialized lateinit error.
     */
    lateinit var indexFrag: MainFragment
    lateinit var msgFrag: MainFragment
    lateinit var personalFrag: MainFragment
    lateinit var circleFrag: CircleFragment
    lateinit var tabsLayout: LinearLayout
    private var isblack = true
    fun isBlack() = isblack
    fun getCurrentIndex() = currentIndex
    private var currentIndex: Int = 0
    lateinit var fragmentLayout: LinearLayout
    /**
     * Index 0 shows IndexFragment, 1 the circle fragment, 2 the message fragment and 3 the
     * personal fragment. Any other value leaves the fragments as they are, but the loop at the end
     * still clears the selected state of every tab view, since no child index matches.
     */
    fun selectTab(index: Int) {
        when (index) {
            0 -> {
                fragmentOpt { fragmentTransaction ->
                    setStatusBarDark(true)
                    fragmentTransaction.show(indexFrag).hide(msgFrag).hide(personalFrag).hide(circleFrag)
                }
            }
            1 -> {
                fragmentOpt { fragmentTransaction ->
                    setStatusBarDark(true)
                    fragmentTransaction.show(circleFrag).hide(msgFrag).hide(indexFrag).hide(personalFrag)
                    // The circle list is loaded on this path only when it has no items. Later
                    // visits keep the current list unless a refresh event reloads it.
                    if (!circleFrag.hasCircleItems()) {
                        circleFrag.loadCircles(true)
                    }
                }
            }
            2 -> {
                fragmentOpt { fragmentTransaction ->
                    setStatusBarDark(false)
                    fragmentTransaction.show(msgFrag).hide(indexFrag).hide(personalFrag).hide(circleFrag)
                    // The message and personal fragments reload their data every time their tab is
                    // shown, unlike the index fragment.
                    msgFrag.onLoadData()
                }
            }
            3 -> {
                fragmentOpt { fragmentTransaction ->
                    setStatusBarDark(true)
                    fragmentTransaction.show(personalFrag).hide(msgFrag).hide(indexFrag).hide(circleFrag)
                    personalFrag.onLoadData()
                }
            }
        }

        // Child i matches tab i because initialize adds the tab views in index order. For example,
        // selectTab(2) sets only the third child as selected.
        for (i in 0..tabsLayout.childCount - 1) {
            val child = tabsLayout.getChildAt(i)
            child.isSelected = i == index
        }

    }

    fun setStatusBarDark(isDark: Boolean) {
        StatusUtil.setSystemStatus(this, true, isDark);
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // tabs and tabRes are parallel arrays indexed 0 to 3, the same indexes selectTab switches
        // on. Reordering one means reordering the other and the when branches in selectTab.
        val tabs = arrayOf("班级", "班级圈", "校园", "个人中心")
        val tabRes = arrayOf(R.drawable.btn_tab_index,
                R.drawable.btn_tab_notice,
                R.drawable.btn_tab_msg,
                R.drawable.btn_tab_personal)
        relativeLayout {
            val bottomLayout = verticalLayout {
                gravity = Gravity.CENTER_VERTICAL
                // The bar gets an id so the content area can be placed above it with
                // RelativeLayout.ABOVE.
                this@verticalLayout.kRandomId()
                backgroundColor = getResColor(R.color.main_bg)
                // A one-pixel translucent black line along the top edge of the tab bar.
                view {
                    backgroundColor = Color.parseColor("#70000000");
                }.lparams(matchParent, 1)
                tabsLayout = linearLayout {
                    // Each tab has width 0 and weight 1, so the four split the bar width equally.
                    // Each click lambda captures its own i.
                    for (i in 0..3) {
                        textView {
                            gravity = Gravity.CENTER_HORIZONTAL
                            topDrawable(tabRes[i])
                            textSize = 10f
                            onClick {
                                selectTab(i)
                            }
                            text = tabs[i]
                        }.lparams(0, wrapContent) { weight = 1f }
                    }
                }
            }.lparams(matchParent, wrapContent) { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
            // content area fills the space above the bottom tab bar
            fragmentLayout = linearLayout {
                // The container needs an id because addFragment places every fragment into it by
                // that id.
                this@linearLayout.kRandomId()
            }.lparams(matchParent, matchParent) { addRule(RelativeLayout.ABOVE, bottomLayout.id) }
        }
        // The push token is sent along with the device model only when it is non-empty.
        if (!TextUtils.isEmpty(mipushtoken)) {
            api.savePushToken(unionid, mipushtoken, Build.MODEL).excute()
        }
        indexFrag = IndexFragment()
        msgFrag = MsgNewFragment()
        personalFrag = PersonalFragment()
        circleFrag = CircleFragment()

        // All four fragments share one container and are added once. From then on, tabs only show
        // and hide them, so each keeps its views and state between switches.
        addFragment(fragmentLayout.id, indexFrag)
        addFragment(fragmentLayout.id, msgFrag)
        addFragment(fragmentLayout.id, personalFrag)
        addFragment(fragmentLayout.id, circleFrag)
        // The activity opens on tab 3, the personal fragment.
        selectTab(3)
        api.getVersion().post(object : Action1<BaseObjResult<Version>> {
            override fun call(version: BaseObjResult<Version>) {
                // The update prompt appears only when the server's version, parsed as an Int, is
                // greater than the installed version code. Server 12 against installed 11 prompts;
                // 11 against 11 does not.
                if (version.data.version.toInt() > ToastHelper.getVersionCode(this@MainActivity)) {
                    ConfirmDialog(this@MainActivity, "有新版本，是否升级？", object : ConfirmDialog.OnConfirmListener {
                        override fun onConfirm() {
                            // Any earlier family.apk at the target path is deleted first, so the
                            // download writes a fresh file.
                            val file = File(AppConfig.getFilePath("family.apk"))
                            if (file.exists()) {
                                file.delete()
                            }
                            PublicFamilyUtils.createDownloadTask(this@MainActivity, version.data.url, file.path, object : FileDownloadListener() {
                                override fun warn(task: BaseDownloadTask?) {

                                }

                                override fun completed(task: BaseDownloadTask?) {
                                    // Removes the progress notification, which uses the same id
                                    // 272 passed to showDownloadNotification, before starting the
                                    // install from the downloaded path.
                                    notificationManager.cancel(272)
                                    ApkInstaller.install(this@MainActivity, file.path);
                                }

                                override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                                }

                                override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                                }

                                override fun error(task: BaseDownloadTask?, e: Throwable?) {
                                    // A failed download also removes the progress notification and
                                    // tells the user with a toast.
                                    notificationManager.cancel(272)
                                    ToastHelper.show(this@MainActivity, "下载失败")
                                }

                                override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                                    // 512 of 2048 bytes gives 25, a multiple of 5, so the
                                    // notification is refreshed. 600 of 2048 gives 29, so it is
                                    // not.
                                    val percent = ((soFarBytes.toFloat() * 100) / totalBytes).toInt()
                                    // refresh the progress notification in 5 percent steps
                                    if (percent % 5 == 0) {
                                        PublicFamilyUtils.showDownloadNotification(this, this@MainActivity, notificationManager, percent, 272)
                                    }
                                }
                            }).start()
                        }
                    }).show();
                }
            }
        }).excute();
    }

    override fun afterCreate() {
        applyDefaultStatusBar(true)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // When the activity receives a new intent, only the index fragment's views are rebuilt.
        indexFrag.onInitViews()
    }

    /**
     * On this event the index fragment is rebuilt, and the message fragment too if it has loaded
     * before. The circle list is reloaded and the view switches to tab 0.
     */
    @Subscribe(tag = "EVENT_MAIN_REFRESH")
    fun onMainRefresh() {
        indexFrag.onInitViews()
        if (msgFrag.isLoaded()) {
            msgFrag.onInitViews()
        }
        circleFrag.loadCircles(true)
        selectTab(0)
    }

    @Subscribe(tag = "EVENT_CIRCLE_REFRESH")
    fun onCircleRefresh() {
        circleFrag.loadCircles(true)
    }

    @Subscribe(tag = "EVENT_INDEX_FRAGMENT_REFRESH")
    fun onIndexFragmentRefresh() {
        indexFrag.onInitViews()
    }

    @Subscribe(tag = "EVENT_INDEX_FINISH_ACTIVITY")
    fun onFinishIndex() {
        finish()
    }

    override fun isRegisterBus(): Boolean {
        return true
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Pending push notifications are cleared every time the activity resumes.
        MiPushClient.clearNotification(this);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with RESULT_OK rebuilds the personal fragment's views; other results
        // are ignored here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            personalFrag.onInitViews()
        }
    }
}
