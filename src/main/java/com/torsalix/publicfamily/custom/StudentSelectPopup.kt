/*
 * Shows a popup listing students as tappable rows in a scroll view, with a check badge on the row
 * whose guid matches the value kept in shared preferences. Building rootView assigns container.
 * The init block then sets up the window and calls populateList, which needs that container.
 * Tapping a row passes its student to onItemClick and closes the popup. populateList can be called
 * again after list or checkStudent changes to rebuild every row.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.Student
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.onMyClick
import com.quanelia.klib.extension.viewGroupLP
import com.quanelia.klib.presenter.StringPreDelegate
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class StudentSelectPopup(context: Context, var list:List<Student>, var onItemClick: (student: Student) -> Unit): PopupWindow() {
    /**
     * Preference store behind checkStudent, opened from the application context when each popup is
     * created.
     */
    val operator = kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    // guid of the currently selected student, persisted in the preferences
    var checkStudent: String by StringPreDelegate(operator, "")
    lateinit var container: LinearLayout

    /**
     * Declared above init, so this builder runs first and sets the lateinit container before
     * populateList uses it. Kotlin runs initializers and init blocks in declaration order, so
     * moving init above this would throw.
     */
    var rootView: View = context.UI {
        scrollView {
            container = verticalLayout {
                backgroundColor = Color.parseColor("#ebe7cd")
                leftPadding = dip(15)
                rightPadding = dip(15)
            }
        }
    }.view

    init {
        // A spec of 0 is UNSPECIFIED mode, so the content measures to its own wanted size.
        rootView.measure(0, 0)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A non-null background together with outside-touchable and focusable lets a tap outside
        // the popup or the back key dismiss it.
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
        contentView = rootView
        animationStyle = R.style.MulitDialog

        populateList()
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicate rows. Rows follow list order,
     * and an empty list leaves an empty tinted panel.
     */
    fun populateList() {
        container.removeAllViews()
        list.forEach { item ->
            var titleView: TextView? = null
            var descView: TextView? = null
            var checkView: ImageView? = null
            var iconView: ImageView? = null
            val itemView = kApplication.UI {
                relativeLayout {
                    layoutParams = viewGroupLP(matchParent, wrapContent)
                    linearLayout {
                        setPadding(dip(10), dip(10), dip(10), dip(10))
                        gravity = Gravity.CENTER_VERTICAL

                        relativeLayout {

                            // The 45dp avatar sits centered in a 50dp box, and the check badge is
                            // pinned to that box's bottom-right corner over the avatar.
                            iconView = ankoView({ CircleImageView(it) }, 0) {
                                setImageResource(R.mipmap.icon_add_child)
                                borderWidth = dip(1)
                                borderColor = Color.parseColor("#eeeeee")
                            }.lparams(width = dip(45), height = dip(45)) {
                                addRule(RelativeLayout.CENTER_IN_PARENT)
                                topMargin = dip(1)
                            }

                            checkView = imageView {
                                imageResource = R.mipmap.icon_student_check
                            }.lparams {
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                rightMargin = dip(3)
                                bottomMargin = dip(3)
                            }
                        }.lparams(width = dip(50), height = dip(50)) {
                            rightMargin = dip(2)
                        }

                        verticalLayout {
                            titleView = textView {
                                textSize = 17f
                                textColor = Color.BLACK
                            }
                            descView = textView {
                                textSize = 12f
                                textColor = context.getResColor(R.color.main_timecolor)
                            }.lparams {
                                topMargin = dip(4)
                            }
                        }.lparams {
                            leftMargin = dip(10)
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        rightMargin = dip(10)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                }
            }.view
            titleView?.text = item.name
            // Joined with no separator, so school "A", grade "B" and class "C" show as "ABC".
            descView?.text = item.schoolname + item.gradename + item.classname
            iconView?._urlImg(ImageLoadOptions("${item.faceimg}", R.mipmap.icon_student_reg_head))
            // TextUtils.equals compares null-safely. Because checkStudent defaults to "", a
            // student whose guid is "" would show as checked before any selection is saved.
            if(TextUtils.equals(item.guid, checkStudent)){
                checkView?.visibility = View.VISIBLE
            } else {
                // INVISIBLE instead of GONE keeps the badge's place in the layout.
                checkView?.visibility = View.INVISIBLE
            }
            // The callback runs before dismiss, so the caller gets the student while the popup is
            // still showing. This code only reads checkStudent and never writes it.
            itemView.onMyClick {
                onItemClick(item)
                dismiss()
            }
            container.addView(itemView)
        }
    }
}
