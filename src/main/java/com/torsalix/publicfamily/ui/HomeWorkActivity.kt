/*
 * Builds a scrollable homework list from the ClassMessage list passed in the launching intent,
 * creating the whole view tree once with Anko's layout DSL in initialize. Each message becomes a
 * row with a subject icon, its title, its notice and its publisher, followed by a divider. A grey
 * time header is placed before the first message with each time description, and timeList records
 * which descriptions already have one. Tapping a row opens MsgDetailActivity with that message as
 * "info".
 */
package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.torsalix.publicfamily.ClassMessage
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.custom.TitleBar
import com.quanelia.klib.extension.getResColor
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class HomeWorkActivity : BaseActivity() {
    /**
     * Read lazily, so the intent is first read when initialize walks the list. A missing extra
     * gives null, and the cast to a non-null ArrayList then throws. Element types are not checked
     * at runtime.
     */
    val list: ArrayList<ClassMessage> by lazy { intent.getSerializableExtra("list") as ArrayList<ClassMessage> }
    /**
     * Only written while rows are being built. It is never cleared, so each description gets a
     * header once per build.
     */
    private val timeList = mutableListOf<String>()

    override fun initialize(savedInstanceState: Bundle?) {
        verticalLayout {
            val bgColor = getResColor(R.color.main_bg)
            // Theme 0 applies no extra theme. The bar shares the page's main_bg colour, and its
            // back button simply finishes the activity.
            ankoView({ TitleBar(it) }, 0) {
                addTitle("课后作业")
                setBgColor(bgColor)
                titleView.setTextColor(Color.BLACK)
                addLeftButton(R.mipmap.icon_back_black) { finish() }
            }
            scrollView {
                overScrollMode = View.OVER_SCROLL_NEVER
                verticalLayout {
                    list?.forEach {
                        // Headers follow the list's order, and nothing sorts it. For times A, B,
                        // A, the third message gets no header and appears under B's header.
                        val time = ToastHelper.getTimeDesc(it.addtime)
                        // One header per distinct time description
                        if (!timeList.contains(time)) {
                            timeList.add(time)
                            textView {
                                padding = dip(10)
                                backgroundColor = Color.parseColor("#eeeeee")
                                textColor = Color.parseColor("#888888")
                                leftPadding = dip(15)
                                rightPadding = dip(15)
                                text = time
                            }.lparams(matchParent, wrapContent)
                        }
                        linearLayout {
                            topPadding = dip(10)
                            bottomPadding = dip(10)
                            leftPadding = dip(15)
                            rightPadding = dip(15)
                            gravity = Gravity.CENTER_VERTICAL
                            imageView {
                                // Titles are URL-decoded before matching, and the first matching
                                // branch wins. For example, a title holding both 语文 and 数学 gets
                                // the Chinese icon. A title matching none of them shows the same
                                // icon as English.
                                imageResource = when {
                                    PublicFamilyUtils.urlDecode(it.title).contains("语文") -> R.mipmap.icon_chinese
                                    PublicFamilyUtils.urlDecode(it.title).contains("数学") -> R.mipmap.icon_maths
                                    PublicFamilyUtils.urlDecode(it.title).contains("英语") -> R.mipmap.icon_english
                                    else -> R.mipmap.icon_english
                                }
                            }.lparams(dip(60), dip(60))
                            verticalLayout {
                                textView {
                                    textColor = Color.BLACK
                                    textSize = 16f
                                    text = PublicFamilyUtils.urlDecode(it.title)
                                }
                                textView {
                                    textColor = Color.parseColor("#888888")
                                    textSize = 14f
                                    // Long notices are kept to a single line.
                                    setSingleLine(true)
                                    text = PublicFamilyUtils.urlDecode(it.notice)
                                }.lparams(wrapContent, wrapContent) { topMargin = dip(4) }
                                textView {
                                    textColor = Color.parseColor("#888888")
                                    textSize = 12f
                                    text = "发布人：" + PublicFamilyUtils.urlDecode(it.addusername)
                                }
                            }.lparams(matchParent, wrapContent) { leftMargin = dip(10) }
                            // The lambda ignores its view argument, so `it` is the forEach message
                            // captured for this row. Each row therefore opens its own message.
                            onClick { _ ->
                                startActivity<MsgDetailActivity>("info" to it)
                            }
                        }
                        // The height is a raw 1 pixel, not dip(1), so the divider stays one pixel
                        // thick on every density.
                        view {
                            backgroundColor = Color.parseColor("#22000000")
                        }.lparams(matchParent, 1)
                    }
                }
            }
        }
    }

    override fun afterCreate() {
        applyStatusBar(Color.WHITE, true)
    }

}
