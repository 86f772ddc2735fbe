/*
 * Builds the personal-center screen in code with Anko: a top banner with avatar, gender icon and
 * nickname, then an inflated header whose rows open other activities. onViewCreated, and a
 * RESULT_OK return from the request-code-1 children screen, both call onInitViews. onInitViews
 * fetches the bound students, refills the shared students list, and settles checkStudent and the
 * application's current student. It then redraws the avatar row through initHeaderLayout.
 * headsLayout is assigned during onCreateView, so it must exist before any load result arrives.
 */
package com.torsalix.publicfamily.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.custom.CircleImageView
import com.torsalix.publicfamily.ui.ChildrenActivity
import com.torsalix.publicfamily.ui.SettingActivity
import com.torsalix.publicfamily.ui.WebActivity
import com.quanelia.klib.extension.*

import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

import rx.functions.Action1

/**
 * 个人中心
 */
class PersonalFragment : MainFragment(), AppDataSource{

    /**
     * Holds the inflated personal_fragment_header view returned by include in onCreateView.
     */
    lateinit var scrollView: ScrollView
    /**
     * Row of child avatars plus an add button, rebuilt from students each time initHeaderLayout
     * runs.
     */
    lateinit var headsLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return kApplication.UI {
            verticalLayout {
                layoutParams = viewGroupLP(width = matchParent, height = matchParent)
                backgroundColor = Color.WHITE
                //环迹背景图
                relativeLayout{
                    val bgView = view {
                        backgroundResource = R.mipmap.bg_personal_topbg
                    }.lparams(width = matchParent, height = matchParent){
                        bottomMargin = dip(10)
                    }
                    this@PersonalFragment.applyPadding(bgView,0,0,0,0)

                    //头像
                    val headView = imageView {
                        // Gives the avatar an id so the name row below can be anchored with
                        // RIGHT_OF headView.id; without an id that rule has nothing to refer to.
                        kRandomId()
                        backgroundColor = Color.parseColor("#f5f5f5")
                        // Loads headurl into the avatar, with icon_student_reg_head as the
                        // fallback image.
                        _urlImg(ImageLoadOptions(headurl, R.mipmap.icon_student_reg_head))
                        padding = dip(3)
                    }.lparams(width = dip(75), height = dip(75)) {
                        alignParentBottom()
                        leftMargin = dip(25)
                    }


                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL

                        imageView{
                            // Only the exact string "1" picks the male icon; any other value,
                            // including empty or null, shows the female icon.
                            imageResource = if (TextUtils.equals("1",sex)) R.mipmap.icon_male else R.mipmap.icon_female
                        }.lparams{
                            margin = dip(2)
                        }

                        textView(nickname) {
                            textSize = 20f
                            textColor = context.getResColor(R.color.personal_black)
                        }.lparams{
                            leftMargin = dip(10)
                        }

                    }.lparams(width = wrapContent, height = wrapContent){
                        alignParentBottom()
                        addRule(RelativeLayout.RIGHT_OF, headView.id)
                        leftMargin = dip(20)
                        bottomMargin = dip(35)
                    }

                }.lparams(matchParent, kIntHeight(0.22f)){
                    topMargin = dip(5)
                }

                // The lambda runs on the inflated header and looks up its rows by id; each cast
                // throws if an id is missing or names a view of another type.
                scrollView = include<ScrollView>(R.layout.personal_fragment_header) {
                    val childLayout = findViewById(R.id.pf_childLayout) as RelativeLayout
                    val helpLayout = findViewById(R.id.pf_helpLayout) as RelativeLayout
                    val displayLayout = findViewById(R.id.pf_displayLayout) as RelativeLayout
                    val settingLayout = findViewById(R.id.pf_settingLayout) as RelativeLayout
                    headsLayout = findViewById(R.id.pf_headsLayout) as LinearLayout

                    childLayout.onMyClick {
                        // Request code 1 is the one onActivityResult checks, so returning from
                        // this screen with RESULT_OK reloads the student list.
                        activity!!.startActivityForResult<ChildrenActivity>(1)
                    }

                    settingLayout.onMyClick {
                        activity!!.startActivity<SettingActivity>()
                    }

                    helpLayout.onMyClick {
                        activity!!.startActivity<WebActivity>("title" to "使用说明", "url" to "http://school.example:9207//view/app/parent/parent.html")
                    }

                    displayLayout.onMyClick {
                        // Opens the same activity with isfoot set to false and without asking for
                        // a result, so returning from it does not reload.
                        activity!!.startActivity<ChildrenActivity>("isfoot" to false)
                    }
                }
            }
        }.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onInitViews()
    }

    override fun onLoadData() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 1 with RESULT_OK triggers a reload; every other result is ignored.
        when{
            requestCode == 1 && resultCode == Activity.RESULT_OK
            -> onInitViews()
        }
    }


    override fun onInitViews() {
        api.getBoundStudents(unionid)
                .post(Action1<BaseObjResult<List<Student>>> { result ->
                    students.clear()
                    // On an empty result the list stays cleared and no refresh event is posted,
                    // but the header is still redrawn, leaving only the add button.
                    if (result.data.isNotEmpty()) {
                        students.addAll(result.data)
                        // With no prior selection the first student's guid is chosen; the
                        // application's student is only set further down, when it is still null.
                        if (TextUtils.isEmpty(checkStudent)) {
                            checkStudent = result.data[0].guid
                        } else {
                            // Makes the student whose guid matches checkStudent the application's
                            // current student; if none matches, the application's student is left
                            // as it was.
                            for (student in result.data) {
                                if (TextUtils.equals(student.guid, checkStudent)) {
                                    activity?.let {
                                        val app = it.application as? MyApp
                                                ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
                                        app.student = student
                                    }
                                }
                            }
                        }

                        // If the fragment has no activity, this is null, so the branch below
                        // resets checkStudent to the first student even though nothing is stored
                        // on the application.
                        val currentStudent = activity?.let {
                            val app = it.application as? MyApp
                                    ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
                            app.student
                        }
                        if (currentStudent == null) {
                            activity?.let {
                                val app = it.application as? MyApp
                                        ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
                                app.student = result.data[0]
                            }
                            checkStudent = result.data[0].guid
                        }
                        // Posted only when at least one student came back.
                        eventBus.post("EVENT_MAIN_REFRESH")
                    }
                    initHeaderLayout()
                }).excute()
    }

    fun initHeaderLayout(){
        // Clears the old avatars first so repeated loads do not stack duplicates.
        headsLayout.removeAllViews()
        // the extra last slot holds the "add child" button
        for (i in 0..students.size){
            // The range includes students.size, so it runs one step past the last index: with 2
            // students i takes 0, 1 and 2, and i == 2 yields null, which becomes the add-children
            // icon.
            val student = when(i){
                students.size -> null
                else -> students[i]
            }
            // Anko's ankoView creates the CircleImageView inside headsLayout; the 0 is its theme
            // argument, so the layout's own context is used.
            headsLayout.ankoView({ CircleImageView(it) }, 0) {
                when{
                    student != null -> _urlImg(ImageLoadOptions(student.faceimg.toString(), R.mipmap.icon_student_reg_head))
                    else -> imageResource = R.mipmap.icon_add_children
                }
                // Each circle is 25dp square with a 5dp left gap, so the row's width grows with
                // the number of students.
                layoutParams = linearLP(dip(25), dip(25)) {
                    leftMargin = dip(5)
                }
            }
        }

    }

}
