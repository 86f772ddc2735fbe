/*
 * Builds the personal page: a header with a logout link, the avatar with a sex icon, and the
 * nickname, above a list of bound students shown through StudentAdapter. On start it sends the
 * push token if one is set and asks the server for its version, offering to download and install a
 * new APK when the version differs. It then loads the bound students. The list's footer opens
 * BindStudentActivity, and a good result reloads the list. Deleting a row unbinds that student and
 * reloads on success, and edit mode is cleared by any tap on the page or touch on the list.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.widget.RelativeLayout
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.adapter.StudentAdapter
import com.torsalix.publicfamily.util.ApkInstaller
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.custom.CircleImageView
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kRandomId
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import java.io.File
import java.util.ArrayList

class PersonalActivity:BaseActivity(), AppDataSource {

    /**
     * Created inside the recyclerView block of initialize, so it is null before that block runs;
     * the later !! uses run only from adapter callbacks or server replies, after it has been set.
     */
    var mAdapter: StudentAdapter? =null


    override fun initialize(savedInstanceState: Bundle?) {

        verticalLayout {
            fitsSystemWindows=true
            backgroundColor = getResColor(R.color.main_bg)
            // Tapping the page background leaves edit mode and redraws every row so none keeps its
            // edit state.
            onClick {
                mAdapter?.editMode =false
                mAdapter?.notifyDataSetChanged()
            }
            relativeLayout{
                padding=dip(10)
                textView {
                    textSize=14f
                    text="退出"
                    onClick {
                        ConfirmDialog(ctx,"确认退出登录？",object:ConfirmDialog.OnConfirmListener {
                            override fun onConfirm() {
                                // Blanks the stored login fields before returning to
                                // LoginActivity; finish() ends this page so Back does not return
                                // to it.
                                unionid=""
                                headurl=""
                                nickname=""
                                sex=""
                                source=""
                                startActivity<LoginActivity>()
                                finish()
                            }

                        }).show()
                    }
                }.lparams { rightMargin=dip(5)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)


                }

                // The header needs an id because the nickname text below is placed with BELOW
                // headLayout.id.
                val headLayout=relativeLayout {
                    this.kRandomId()
                    ankoView({ CircleImageView(it) }, theme = 0) {
                        this.kRandomId()
                        borderWidth=dip(1)
                        borderColor= Color.parseColor("#eeeeee")
                        _urlImg(headurl)
                    }.lparams(width = matchParent, height = matchParent) {
                        margin = dip(1)
                    }
                    imageView {
                        // Only a sex value of exactly "1" picks the male icon; every other value,
                        // including the empty string set on logout, shows the female icon.
                        imageResource=
                                if(TextUtils.equals("1",sex)) R.mipmap.icon_male else R.mipmap.icon_female
                    }.lparams {
                        margin = dip(2)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }

                }.lparams(width =dip(72),height = dip(72)){
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                textView {
                    textSize=17f
                    textColor=getResColor(R.color.personal_black)
                    text=nickname
                }.lparams{
                    topMargin=dip(15)
                    addRule(RelativeLayout.BELOW,headLayout.id)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            }.lparams(width = matchParent,height = 0){
                weight=0.8f
                topMargin=dip(5)

            }
            view {
                backgroundColor=getResColor(R.color.app_green)
            }.lparams(width = matchParent,height = 1){
                leftMargin=dip(20)
                rightMargin=dip(20)

            }
            verticalLayout {
                relativeLayout {

                    topPadding = dip(10)
                    bottomPadding = dip(15)
                    leftPadding = dip(20)
                    rightPadding = dip(20)
                    textView{
                        textSize=12f
                        text="您的子女"
                    }.lparams{
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    textView {
                        textSize=12f
                        text="编辑"
                        onClick {
                            mAdapter?.toggleEditMode()
                        }
                    }.lparams{
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }
                recyclerView {
                    leftPadding = dip(20)
                    rightPadding = dip(20)
                    // Returning false leaves the touch unconsumed, so the list still handles it
                    // after edit mode is cleared.
                    onTouch { v, event ->
                        mAdapter?.editMode =false
                        mAdapter?.notifyDataSetChanged()
                        false
                    }
                    // When add is true the footer was tapped; otherwise position indexes the
                    // adapter's students.
                    mAdapter=StudentAdapter(dataSource=ArrayList(), isFoot = true,
                            onItemClick = { add,position ->
                                if (add) {
                                    // Request code 1 is the one onActivityResult checks before
                                    // reloading.
                                    startActivityForResult<BindStudentActivity>(1)
                                } else {
                                    // The chosen student's guid is stored and the list redrawn
                                    // before MainActivity opens with that student as "info".
                                    checkStudent = mAdapter!!.students[position].guid
                                    mAdapter?.notifyDataSetChanged()

                                    startActivity<MainActivity>("info" to mAdapter!!.students[position])
                                    overridePendingTransition(R.anim.left_to_right, R.anim.anim_stop)
                                }
                            },
                            onItemDelete={ position->
                                var stid=mAdapter!!.students[position].guid
                                api.unbindStudent(unionid, stid).post {
                                    toast(it.msg)
                                    if(it.success){
                                        loadStudents()
                                    }
                                }.excute()
                            }
                    )
                    layoutManager=LinearLayoutManager(ctx)
                    adapter=mAdapter
                }
            }.lparams(matchParent,0){ weight=1.5f }
        }
        // The token is sent only when non-empty, and no reply handler is attached.
        if(!TextUtils.isEmpty(mipushtoken)) {
            api.savePushToken(unionid,mipushtoken,android.os.Build.MODEL).excute()
        }
        api.getVersion().post {
            var result=it
            // Any mismatch between the server's version string and the local version code prompts
            // the upgrade. For example, "12" against 11 prompts, and so does "10" against 11,
            // since there is no ordering test.
            if(!TextUtils.equals(result.data.version,ToastHelper.getVersionCode(ctx).toString())) {

                ConfirmDialog(ctx,"有新版本，是否升级",object :ConfirmDialog.OnConfirmListener{
                    override fun onConfirm() {
                        // An old family.apk is removed first, so the download writes a new file at
                        // the same path.
                        var file = File(AppConfig.getFilePath( "family.apk"))
                        if (file.exists()) {
                            file.delete()
                        }
                        var task= PublicFamilyUtils.createDownloadTask(ctx, result.data.url,file.path
                                , object : FileDownloadListener() {
                            override fun warn(task: BaseDownloadTask?) {
                            }

                            override fun completed(task: BaseDownloadTask?) {
                                // The progress notification is removed before the finished file
                                // goes to the installer.
                                notificationManager.cancel(272)

                                ApkInstaller.install(ctx,file.path)


                            }

                            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

                                // For example, 3,000,000 of 10,000,000 bytes gives 30, which
                                // passes the % 5 test and updates the notification; 31 is skipped.
                                var per=(soFarBytes.toFloat()*100/totalBytes).toInt()
                                // refresh the progress notification (id 272) every 5 percent
                                if(per%5 ==0) {
                                    PublicFamilyUtils.showDownloadNotification(this,
                                            this@PersonalActivity, notificationManager, per, 272)

                                }
                            }

                            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                            }

                            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                            }

                            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                            }
                        })
                        // The download begins only here; the dialog merely builds the task and
                        // listener.
                        task.start()
                    }
                }).show()
            }
        }.excute()


        // Runs right after the version request is queued, not after its reply, so the two requests
        // proceed independently.
        loadStudents()

    }



    override fun afterCreate() {
        // Runs after the layout is built, colouring the status bar to match the page background.
        applyStatusBar(getResColor(R.color.main_bg),true)
    }

    /**
     * Adds nothing to super; the list is refreshed only by initialize, a delete, or a bind result.
     */
    override fun onResume() {
        super.onResume()


    }

    fun loadStudents(){
        api.getBoundStudents(unionid).post {
            mAdapter?.setData(it.data)
            // With exactly one bound student the page skips the choice: checkStudent is set and
            // MainActivity opens at once. With zero or several the list stays. Because this also
            // runs after bind and unbind, unbinding from two students down to one also jumps
            // straight to MainActivity.
            if(it.data.size ==1) {
                checkStudent = mAdapter!!.students[0].guid
                startActivity<MainActivity>("info" to mAdapter!!.students[0])
                overridePendingTransition(R.anim.left_to_right, R.anim.anim_stop)
            }
        }.excute()
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 1 with RESULT_OK reloads; a cancelled bind leaves the list as it is.
        if(requestCode ==1 && resultCode== Activity.RESULT_OK) {
            loadStudents()
        }

    }


}
