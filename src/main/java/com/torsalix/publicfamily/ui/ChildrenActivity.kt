/*
 * Shows the bound children as a list and handles taps in one of two modes chosen by the isfoot
 * intent extra. In isFoot mode, tapping a child makes it the app-wide current student and
 * broadcasts a main-screen refresh. In the other mode, tapping a child opens a pick-up screen if
 * the school supports it. Binding, unbinding and face capture all lead back to loadStudents, which
 * refetches the list, refills the adapter and the students list, and lines up checkStudent with
 * MyApp.student. Successful child-screen results return through request code 1 and are passed on
 * to this activity's caller as RESULT_OK.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.adapter.StudentAdapter
import com.torsalix.publicfamily.custom.titleBar
import com.quanelia.klib.extension.eventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onTouch
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout

class ChildrenActivity : BaseActivity(),AppDataSource{

    private var mAdapter: StudentAdapter? = null
    fun setAdapter(adapter: StudentAdapter?) {
        mAdapter = adapter
    }
    fun getAdapter(): StudentAdapter? {
        return mAdapter
    }

    override fun initialize(savedInstanceState: Bundle?) {

        verticalLayout {
            // isFoot chooses the title text, and below it decides whether the edit button is added
            // at all.
            val name = if (isFoot) "我的子女" else "安全接送"
            titleBar(name) {
                setBgColor(Color.WHITE)
                titleView.textColor = Color.BLACK
                addLeftButton(R.mipmap.icon_back_black, { finish() })
                if (isFoot) {
                    addRightButton("编辑", Color.BLACK, { mAdapter?.toggleEditMode() })
                }
            }
            verticalLayout {
                recyclerView {
                    leftPadding = dip(20)
                    rightPadding = dip(20)
                    overScrollMode = View.OVER_SCROLL_NEVER
                    // touching the list leaves edit mode
                    onTouch { v, e -> if (mAdapter?.editMode == true) {
                        mAdapter?.editMode = false
                        mAdapter?.notifyDataSetChanged()
                    }
                        // Returning false leaves the touch unconsumed, so the list can still
                        // scroll and react to the same touch after edit mode is dropped.
                        false
                    }
                    mAdapter = StudentAdapter(students,isFoot,
                            onItemClick = { foot,i ->

                                if (!isFoot) {
                                    // When foot is true, the tap opens BindStudentActivity with
                                    // request code 1, the same as in the isFoot branch.
                                    if (foot) {
                                        startActivityForResult<BindStudentActivity>(1)
                                    } else {
                                        val student = mAdapter?.students?.get(i)
                                        if (student != null) {
                                            // Only students whose istend equals 1 open
                                            // SafeMemberActivity; any other value shows a toast
                                            // instead.
                                            if (student.istend==1) {
                                                startActivity<SafeMemberActivity>("info" to student)
                                            } else {
                                                toast("学校未开通刷脸接送功能")
                                            }
                                        }
                                    }

                                } else {
                                    if (foot) {
                                        startActivityForResult<BindStudentActivity>(1)
                                    } else {
                                        // picking a child makes it the current student
                                        val student = mAdapter?.students?.get(i)
                                        if (student != null) {
                                            (application as MyApp).student = student
                                            // The guid is kept so that loadStudents can match the
                                            // same child again after a refetch.
                                            checkStudent = student.guid
                                            mAdapter?.notifyDataSetChanged()
                                            eventBus.post("EVENT_MAIN_REFRESH")
                                        }
                                    }
                                }


                            },
                            onItemDelete = { i ->
                                api.unbindStudent(unionid, mAdapter!!.students[i].guid).post {
                                    toast(it.msg);
                                    if (it.success) {
                                        loadStudents()
                                        setResult(Activity.RESULT_OK)
                                    }
                                }.excute()

                            },
                            onHeadClick = { foot, i ->
                                if (foot) {
                                    startActivityForResult<BindStudentActivity>(1)
                                } else startActivityForResult<FacePreActivity>(1, "info" to mAdapter!!.students[i])
                            })
                    layoutManager = LinearLayoutManager(context)
                    adapter = mAdapter
                }

            }.lparams(matchParent, matchParent)

        }
    }
    override fun afterCreate() {
        applyStatusBar(Color.WHITE,true)
    }

    fun loadStudents() {
        api.getBoundStudents(unionid).post {
            // The adapter gets the new data before students is cleared. On an empty response
            // students stays empty, MyApp.student and checkStudent keep their values, and no
            // refresh event is posted.
            mAdapter?.setData(it.data);
            students.clear()
            if(it.data.isNotEmpty()) {
                students.addAll(it.data)
                if (TextUtils.isEmpty(checkStudent)) {
                    // With no earlier selection, only checkStudent is set to the first child here;
                    // MyApp.student is filled below only if it is still null.
                    checkStudent = mAdapter!!.students.get(0).guid
                } else {
                    // If no student matches checkStudent, the app-level student keeps its earlier
                    // value.
                    for (s in it.data) {
                        if (TextUtils.equals(s.guid, checkStudent)) {
                            (application as MyApp).student = s
                        }
                    }

                }
                // fall back to the first child when none is selected
                if ((application as MyApp).student ===null) {
                    (application as MyApp).student = mAdapter!!.students.get(0);
                    checkStudent = mAdapter!!.students.get(0).guid
                }
                // The refresh event is posted on every non-empty load, whether or not the
                // selection changed.
                eventBus.post("EVENT_MAIN_REFRESH")
            }

        }.excute()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Request code 1 is the one used by every BindStudentActivity and FacePreActivity launch above.
        if (requestCode==1&&resultCode== Activity.RESULT_OK) {
            loadStudents()
            // The activity's own launch intent is returned as the result data, so the caller sees
            // RESULT_OK after any successful bind or face change made here.
            setResult(Activity.RESULT_OK, intent)
        }
    }
    /**
     * Lazy, so the extra is read once on first use; if the isfoot extra is missing, it counts as
     * true.
     */
    val isFoot:Boolean by lazy { intent.getBooleanExtra("isfoot",true) }

}
