/*
 * Builds a screen for leaving a message for the student held on the application object, as either
 * typed text or one recorded voice clip, never both. The voice button goes through
 * permissionHelper, and onPermissionGranted then calls startVoiceRecording. RecordDialog callbacks
 * stop the recording and, once a file exists, swap the voice views into a playback state. The send
 * button checks the content and the student's isoperate/isFee flags. Voice is uploaded first and
 * its returned url is passed to sendMessage as type "2"; text goes straight to sendMessage as type
 * "1". A successful send posts a refresh event and closes the screen.
 */
package com.torsalix.publicfamily.ui

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.UploadResponse
import com.torsalix.publicfamily.custom.RecordDialog
import com.torsalix.publicfamily.custom.TitleBar
import com.torsalix.publicfamily.restDao
import com.torsalix.publicfamily.urlEncode
import com.torsalix.publicfamily.util.permission.PermissionCallback
import com.torsalix.publicfamily.util.permission.PermissionHelper
import com.quanelia.klib.extension.eventBus
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.onMyClick
import org.jetbrains.anko.*
import rx.functions.Action1
import java.io.File

/**
 * The lateinit views are assigned only inside initialize, so any access before the layout is built
 * throws UninitializedPropertyAccessException.
 */
class MsgToChildActivity : AudioActivity(), PermissionCallback, AppDataSource {

    lateinit var contentET: EditText
    lateinit var addVoiceView: ImageView
    lateinit var timeView: TextView
    lateinit var voiceLayout: RelativeLayout
    lateinit var delView: ImageView

    override fun initialize(savedInstanceState: Bundle?) {
        scrollView {
            verticalLayout {
                // A non-MyApp application throws ClassCastException. A null student is
                // concatenated into the title as the text "null".
                val student = (application as? MyApp
                        ?: throw ClassCastException("application not [ " + MyApp::class.simpleName + " ]")).student
                TitleBar(context).apply {
                    addTitle("给" + student?.name + "留言")
                    setBgColor(Color.BLACK)
                    addLeftButton(R.mipmap.back_normal_white) { finish() }
                    this@verticalLayout.addView(this)
                }

                imageView {
                    setImageResource(R.mipmap.icon_msg_to_child)
                }.lparams {
                    gravity = Gravity.CENTER_HORIZONTAL
                    margin = dip(15)
                    topMargin = dip(50)
                }

                contentET = editText {
                    backgroundColor = Color.TRANSPARENT
                    hint = "请输入留言文字"
                    textChangedListener {
                        afterTextChanged {
                            // text and a voice recording cannot be sent together
                            if (isFileExists(path.toString()) && contentET.length() > 0) {
                                toast("文本和语音只能发送其中一种")
                                contentET.setText("")
                            }
                        }
                    }
                }.lparams(matchParent, wrapContent) {
                    leftMargin = dip(15)
                    rightMargin = dip(15)
                    topMargin = dip(15)
                }
                view {
                    backgroundColor = Color.parseColor("#22000000")
                }.lparams(matchParent, 1) {
                    leftMargin = dip(10)
                    rightMargin = dip(10)
                }

                relativeLayout {
                    rightPadding = dip(15)
                    leftPadding = dip(15)
                    topPadding = dip(15)

                    // voiceLayout wraps both the voice button and the duration label, so the
                    // background set in onFinish sits behind both.
                    voiceLayout = relativeLayout {
                        addVoiceView = imageView {
                            // The ALIGN_BOTTOM rule on timeView reads addVoiceView.id, so the view
                            // needs an id before that rule runs.
                            this.kRandomId()
                            setImageResource(R.mipmap.btn_voice)
                            scaleType = ImageView.ScaleType.FIT_XY
                            // Recording never starts directly from here; it starts only through
                            // the permission result in onPermissionGranted.
                            onMyClick { permissionHelper.requestPermissions() }
                        }

                        timeView = textView {
                            textColor = Color.parseColor("#666666")
                            textSize = 10f
                        }.lparams {
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                            addRule(RelativeLayout.ALIGN_BOTTOM, addVoiceView.id)
                        }
                    }

                    // Stays hidden until onFinish finds a recorded file, so the user can only
                    // delete after a finished recording.
                    delView = imageView {
                        setImageResource(R.mipmap.btn_del_media)
                        visibility = View.GONE
                        onMyClick {
                            // Releases the recorder before deleting the file, then restores the
                            // idle icon and clears the duration.
                            releaseRecorder()
                            deleteRecording()
                            addVoiceView.setImageResource(R.mipmap.btn_voice)
                            timeView.text = ""
                            // Inside this apply block, visibility refers to delView itself, so the
                            // delete button hides after it is used.
                            visibility = View.GONE
                        }
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(matchParent, wrapContent)

                textView {
                    text = "您可以发送文字或语音到学生班级的电子班牌，班牌将显示留言提醒，学生课后刷脸可以查看留言"
                    textColor = Color.parseColor("#777777")
                    textSize = 12f
                }.lparams(matchParent, wrapContent) {
                    margin = dip(15)
                    topMargin = dip(30)
                }

                button("发送留言") {
                    textColor = Color.WHITE
                    textSize = 18f
                    gravity = Gravity.CENTER
                    backgroundColor = Color.parseColor("#5094f3")
                    paint.isFakeBoldText = true
                    padding = dip(10)
                    onMyClick {
                        // The send is rejected only when both the recording file and the text are
                        // missing; having both is blocked earlier by the text watcher and
                        // startVoiceRecording.
                        if (!isFileExists(path.toString()) && contentET.length() == 0) {
                            toast("至少发布一项内容")
                            return@onMyClick
                        }
                        val student = (application as? MyApp
                                ?: throw ClassCastException("application not [ " + MyApp::class.simpleName + " ]")).student
                        // If no student is stored, the click does nothing and shows no message.
                        if (student != null) {
                            // Sending is allowed when isoperate is 0, or when isoperate is 1 and
                            // isFee is 1. For example, isoperate 1 with isFee 0, or any other
                            // isoperate value, shows the "not enabled" toast.
                            if ((student.isoperate == 1 && student.isFee == 1) || student.isoperate == 0) {
                                if (isFileExists(path.toString())) {
                                    // Voice is a two-step chain. The file is uploaded first, and
                                    // sendMessage runs only from the upload's success action,
                                    // using result.url and the duration from recodeTime converted
                                    // to an integer string.
                                    restDao.uploadImages(listOf(File(path!!)))
                                            .post(Action1<UploadResponse> { result ->
                                                sendMessage("2",
                                                        "",
                                                        result.url,
                                                        recodeTime.toInt().toString(),
                                                        student.classid.toString(),
                                                        student.schoolid.toString(),
                                                        student.guid.toString(),
                                                        student.name.toString())
                                            })
                                            .excute()
                                } else {
                                    // The text path passes an empty url and still sends recodeTime
                                    // as the time argument.
                                    sendMessage("1",
                                            contentET.text.toString(),
                                            "",
                                            recodeTime.toInt().toString(),
                                            student.classid.toString(),
                                            student.schoolid.toString(),
                                            student.guid.toString(),
                                            student.name.toString())
                                }
                            } else {
                                toast("您尚未开通此功能")
                            }
                        }
                    }
                }.lparams(matchParent, wrapContent) {
                    margin = dip(15)
                }
            }
        }
    }

    /**
     * Calls super first, then sets a black status bar to match the black title bar.
     */
    override fun afterCreate() {
        super.afterCreate()
        applyStatusBar(Color.BLACK, false)
    }

    fun startVoiceRecording() {
        // Refuses to record while text is present, which mirrors the watcher that clears text once
        // a recording exists.
        if (contentET.length() > 0) {
            toast("文本和语音只能发送其中一种")
            return
        }
        // Releases any earlier recorder before the dialog opens. The dialog is shown before
        // startRecording is called.
        releaseRecorder()
        RecordDialog(this, object : RecordDialog.Listener {
            override fun onCancel() {
                // On cancel, the recording is stopped and its file deleted, so the send button
                // finds no file.
                stopRecording()
                deleteRecording()
            }

            override fun onFinish() {
                stopRecording()
                // The UI changes only if the file exists, so a recording that produced no file
                // leaves the idle state in place.
                if (isFileExists(path.toString())) {
                    timeView.text = "${recodeTime.toInt()} S"
                    voiceLayout.setBackgroundResource(R.mipmap.btn_voice_empty)
                    // audio_play_anim is cast to AnimationDrawable and stopped straight away, so
                    // it shows a still frame until played. Any other drawable type would throw
                    // ClassCastException here.
                    addVoiceView.setImageResource(R.drawable.audio_play_anim)
                    (addVoiceView.drawable as AnimationDrawable).stop()
                    delView.visibility = View.VISIBLE
                }
            }
        }).show()
        startRecording()
    }

    /**
     * Created lazily on first use, either from the voice click or from onRequestPermissionsResult,
     * with this activity as both host and callback.
     */
    val permissionHelper: PermissionHelper by lazy {
        PermissionHelper(this, this)
    }

    /**
     * handleResult uses this code to recognise its own permission result.
     */
    override fun getPermissionRequestCode(): Int {
        return 10001
    }

    override fun getPermissions(): Array<String> {
        return arrayOf(Manifest.permission.RECORD_AUDIO)
    }

    fun sendMessage(type: String,
                    content: String,
                    url: String, time: String,
                    classid: String,
                    schoolid: String, stuguid: String,
                    name: String) {

        // content and nickname are URL-encoded before sending; url, time, the ids and name are
        // passed unchanged. unionid and nickname are not set in this class.
        restDao.sendMessageToChild(type,
                content.urlEncode(),
                url,
                time,
                unionid,
                nickname.urlEncode(),
                classid, schoolid, stuguid, name)
                .post(Action1<BaseObjResult<String>> {
                    // On failure nothing is shown and the screen stays open. On success, the
                    // server message is shown, the index refresh event is posted, and the activity
                    // finishes.
                    if (it.success) {
                        toast(it.msg)
                        eventBus.post("EVENT_INDEX_FRAGMENT_REFRESH")
                        finish()
                    }
                })
                .excute()
    }

    override fun onPermissionGranted() {
        startVoiceRecording()
    }

    override fun onPermissionDenied() {
        toast("请开启录音权限")
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A true result means the helper consumed the result and already called
        // onPermissionGranted or onPermissionDenied; other request codes fall through to super.
        if (permissionHelper.handleResult(requestCode, permissions, grantResults)) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
