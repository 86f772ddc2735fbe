/*
 * Builds in code a form where the user enters a class invite code, a student name, their own phone
 * number and their relationship to the student, then binds that student to the class. initialize
 * lays out the form and keeps references to the four input fields. The confirm button checks those
 * fields, looks up the class by invite code and hands the first match to confirmBindClass. That
 * method asks the user to confirm the school, grade and class, and only then sends the bind
 * request; a successful bind returns RESULT_OK to the caller and closes the screen.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.widget.EditText
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.isPhoneNumber
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.custom.TitleBar
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.leftDrawable
import com.quanelia.klib.extension.kIntHeight
import com.quanelia.klib.retrofit.handler.DialogHandler
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import rx.functions.Action1

/**
 * The whole layout is built in initialize, and afterCreate only colors the status bar.
 */
class BindStudentActivity : BaseActivity(), AppDataSource {

    lateinit var titleBars: TitleBar

    /**
     * These fields are lateinit and are assigned only while initialize builds the layout; the
     * button handler and confirmBindClass read them, so calling either before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var phoneView: EditText
    lateinit var nameView: EditText
    lateinit var inviteView: EditText
    lateinit var relationView: EditText

    override fun initialize(savedInstanceState: Bundle?) {

        verticalLayout {
            fitsSystemWindows = true
            backgroundColor = getResColor(com.torsalix.publicfamily.R.color.main_bg)
            // ankoView with theme 0 wraps the custom TitleBar so it can sit inside the Anko DSL;
            // the back button finishes without setting a result, so the caller sees the default
            // RESULT_CANCELED.
            titleBars = ankoView({ TitleBar(it) }, 0) {
                addTitle("添加学生")
                setBgColor(getResColor(com.torsalix.publicfamily.R.color.app_green))
                addLeftButton(com.torsalix.publicfamily.R.mipmap.back_normal_white) {
                    finish()
                }
            }

            verticalLayout {
                leftPadding = dip(20)
                rightPadding = dip(20)
                topPadding = dip(30)

                linearLayout {

                    textView {
                        textSize = 16f
                        textColor = Color.BLACK
                        paint.isFakeBoldText = true
                        text = "输入邀请码："
                    }

                    // The invite code field takes digits only through TYPE_CLASS_NUMBER, and
                    // matchParent width makes it fill the rest of the row after its label.
                    inviteView = editText {
                        textSize = 18f
                        leftPadding = dip(15)
                        topPadding = dip(10)
                        bottomPadding = dip(10)
                        inputType = InputType.TYPE_CLASS_NUMBER
                        backgroundColor = Color.TRANSPARENT
                    }.lparams(matchParent, wrapContent)

                }

                // This view is a divider: it is one raw pixel high, not one dip, and spans the
                // full width.
                view {
                    backgroundColor = getResColor(com.torsalix.publicfamily.R.color.main_timecolor)
                }.lparams(matchParent, 1) {
                    topMargin = dip(8)
                    bottomMargin = dip(8)
                }

                textView {
                    textSize = 10f
                    leftDrawable(com.torsalix.publicfamily.R.mipmap.icon_infotip, dip(5))
                    textColor = Color.parseColor("#5a5a5a")
                    text = "请输入班主任告知的邀请码，可快速加入学校班级"
                }.lparams {
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                linearLayout {

                    textView {
                        textSize = 12f
                        textColor = Color.parseColor("#5a5a5a")
                        text = "请输入学生姓名："
                    }

                    nameView = editText {
                        backgroundColor = Color.TRANSPARENT
                        leftPadding = dip(15)
                        topPadding = dip(10)
                        bottomPadding = dip(10)
                    }.lparams(matchParent, wrapContent)

                }.lparams(matchParent, wrapContent) {
                    // The top margin comes from kIntHeight(0.06f) rather than a fixed dip value
                    // like the other rows.
                    topMargin = kIntHeight(0.06f)
                }
                view {
                    backgroundColor = getResColor(com.torsalix.publicfamily.R.color.main_timecolor)
                }.lparams(matchParent, 1) {
                    topMargin = dip(5)
                    bottomMargin = dip(5)
                }

                linearLayout {

                    textView {
                        textSize = 12f
                        textColor = Color.parseColor("#5a5a5a")
                        text = "请输入您的电话号码："
                    }

                    // The phone field is numeric only, but its text must also pass isPhoneNumber
                    // before any request is sent.
                    phoneView = editText {
                        backgroundColor = Color.TRANSPARENT
                        leftPadding = dip(15)
                        topPadding = dip(10)
                        inputType = InputType.TYPE_CLASS_NUMBER
                        bottomPadding = dip(10)
                    }.lparams(matchParent, wrapContent)

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(10)
                }

                view {
                    backgroundColor = getResColor(com.torsalix.publicfamily.R.color.main_timecolor)
                }.lparams(matchParent, 1) {
                    topMargin = dip(5)
                    bottomMargin = dip(5)
                }

                linearLayout {

                    textView {
                        textSize = 12f
                        textColor = Color.parseColor("#5a5a5a")
                        text = "请输入关系："
                    }

                    // The relation field is free text with no input type restriction; the hint
                    // only suggests typical values.
                    relationView = editText {
                        hint = "如爸爸、妈妈、爷爷"
                        setHintTextColor(Color.parseColor("#aaaaaa"))
                        leftPadding = dip(15)
                        topPadding = dip(10)
                        bottomPadding = dip(10)
                        backgroundColor = Color.TRANSPARENT
                    }.lparams(matchParent, wrapContent)

                }.lparams {
                    topMargin = dip(10)
                }

                view {
                    backgroundColor = getResColor(com.torsalix.publicfamily.R.color.main_timecolor)
                }.lparams(matchParent, 1) {
                    topMargin = dip(5)
                    bottomMargin = dip(5)
                }

                button {
                    backgroundColor = getResColor(com.torsalix.publicfamily.R.color.app_green)
                    text = "确 定"
                    paint.isFakeBoldText = true
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER

                    topPadding = dip(2)
                    bottomPadding = dip(2)
                    textSize = 18f
                    onClick {
                        // The checks run in this fixed order and stop at the first failure, so
                        // only one toast shows; for example, an empty name and an empty relation
                        // report only the name. Relation is checked before phone even though phone
                        // sits above it on screen. TextUtils.isEmpty is true only for zero length,
                        // so text made only of spaces passes these checks.
                        when {
                            TextUtils.isEmpty(inviteView.text.toString()) -> toast("请输入邀请码")
                            TextUtils.isEmpty(nameView.text.toString()) -> toast("请输入学生姓名")
                            TextUtils.isEmpty(relationView.text.toString()) -> toast("请输入与学生关系")
                            TextUtils.isEmpty(phoneView.text.toString()) -> toast("请输入联系方式")
                            !phoneView.text.toString().isPhoneNumber() -> toast("请输入正确的手机号码")
                            else -> {
                                // look up the class by invite code, then ask the user to confirm it
                                api.getClassByInviteCode(unionid, inviteView.text.toString())
                                        .handler(DialogHandler(this@BindStudentActivity, "正在请求", "请稍候..."))
                                        .post(Action1 {
                                            // A failed lookup, or one that returns an empty list,
                                            // shows the server's msg and stops. Otherwise only the
                                            // first matching entry is used, with its name set to
                                            // the typed student name.
                                            if (it.success && it.data.isNotEmpty()) {
                                                it.data[0].name = nameView.text.toString()
                                                confirmBindClass(it.data[0])
                                            } else {
                                                toast(it.msg)
                                            }
                                        })
                                        .excute()
                            }
                        }
                    }
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                }
            }
        }
    }

    override fun afterCreate() {
        // Colors the status bar app_green so it matches the title bar background.
        applyStatusBar(getResColor(com.torsalix.publicfamily.R.color.app_green), true)
    }

    /**
     * The dialog shows the school name on the first line and the grade and class joined on the
     * second; for example, schoolname "School", gradename "Grade 3" and classname "Class 2" give
     * "School\nGrade 3Class 2". The bind request runs only if the user confirms. It sends the
     * class, grade and school ids from classInfo, and reads name, relation and phone again from
     * the fields at that moment.
     */
    fun confirmBindClass(classInfo: Student) {
        ConfirmDialog(this, "${classInfo.schoolname}\n${classInfo.gradename}${classInfo.classname}", object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm() {
                api.bindStudent(unionid, nameView.text.toString(),
                        classInfo.classid, classInfo.gradeid, classInfo.schoolid, relationView.text.toString(), phoneView.text.toString())
                        .post(Action1 {
                            // The server message is shown whatever the outcome, but only a success
                            // sets RESULT_OK and finishes, so a failed bind leaves the form filled
                            // in for another try. Unlike the lookup, this request sets no
                            // DialogHandler.
                            toast(it.msg)
                            if (it.success) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }).excute()
            }
        }).show()
    }
}
