/*
 * Builds a form for adding or editing one guardian of a student: a photo, a name and a relation,
 * prefilled from the optional "info" extra. The `path` field is the state shared by all the steps.
 * It starts as the existing image URL or "", becomes a local file path after a camera capture, and
 * becomes the uploaded URL before binding. A tap on the photo requests CAMERA through
 * `permissionHelper`, launches `CaptureActivity`, and gets the file back in `onActivityResult`.
 * Submit uploads the file if needed and then calls `submitMember`. Delete asks for confirmation
 * and then calls `deleteMember`; both close the screen with RESULT_OK on success.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.SafeMemberInfo
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.UploadResponse
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.custom.OperationConfirmDialog
import com.torsalix.publicfamily.util.getResDrawable
import com.torsalix.publicfamily.util.permission.PermissionCallback
import com.torsalix.publicfamily.util.permission.PermissionHelper
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.isEmptyOrNull
import com.quanelia.klib.extension.onMyClick

import java.io.File

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import rx.functions.Action1

class SafeMemberEditActivity : BaseActivity(), PermissionCallback, AppDataSource {
    val permissionHelper by lazy { PermissionHelper(this, this) }
    /**
     * Lazy, so the intent is read on first use rather than at construction, when no intent is
     * attached yet. The value is null if the extra is missing or is not a `Student`.
     */
    val stuInfo by lazy { intent.getSerializableExtra("stuinfo") as? Student }
    /**
     * Null means a new guardian is being added. Then the fields start empty, no delete button is
     * built and an empty guid is sent when binding.
     */
    val info by lazy { intent.getSerializableExtra("info") as? SafeMemberInfo }
    /**
     * Assigned while `initialize` builds the layout. `onActivityResult` relies on it being set, so
     * a capture result must not arrive before `initialize` has run.
     */
    lateinit var headView: ImageView
    lateinit var nameEdit: EditText
    lateinit var relationEdit: EditText
    /**
     * Request code for `CaptureActivity`. `onActivityResult` compares against it to recognise the
     * returned photo.
     */
    val REQ_CAMERA: Int = 1
    var path: String? = ""

    override fun initialize(savedInstanceState: Bundle?) {
        val paddingV = dip(15);
        val drawable = getResDrawable(this, R.mipmap.icon_camera_safeleave)
        verticalLayout {
            topPadding = dip(15)
            leftPadding = dip(5)
            rightPadding = dip(5)
            backgroundColor = Color.WHITE

            imageView {
                imageResource = R.mipmap.icon_back_safeleave
                padding = paddingV
                onMyClick {
                    finish()
                }
            }.lparams {
                width = wrapContent
                height = wrapContent
            }

            textView {
                textSize = 26f
                textColor = Color.BLACK
                paint.isFakeBoldText = true
                padding = paddingV
                text = "学生安全接送"
            }

            textView {
                textSize = 13f
                textColor = Color.parseColor("#999999")
                paint.isFakeBoldText = true
                padding = paddingV
                text = "请添加家长照片，用于校园人脸识别学生安全接送"
            }

            relativeLayout {
                padding = paddingV
                imageView {
                    onMyClick {
                        // Permission handling runs through the PermissionCallback members below:
                        // onPermissionGranted once CAMERA is held, onPermissionDenied otherwise.
                        permissionHelper.requestPermissions()
                    }
                    _urlImg(ImageLoadOptions(info?.img ?: "err", R.mipmap.icon_camera_safeleave))
                }.lparams {
                    // Sized to the camera icon's intrinsic size, so a captured bitmap set later on
                    // `headView` is shown in the same bounds as the placeholder.
                    width = drawable.minimumWidth
                    height = drawable.minimumHeight
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }.also {
                    headView = it
                }

                imageView(R.mipmap.icon_faceexample_safeleave).lparams {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }

            linearLayout {
                leftPadding = paddingV
                rightPadding = paddingV
                topPadding = dip(10)

                textView {
                    textSize = 13f
                    textColor = Color.parseColor("#666666")
                    paint.isFakeBoldText = true
                    text = "请输入家长姓名："
                }
                editText(info?.name ?: "") {
                    backgroundColor = Color.TRANSPARENT

                }.lparams {
                    width = matchParent
                    height = wrapContent
                }.also {
                    nameEdit = it
                }
            }

            view {
                backgroundColor = Color.parseColor("#dddddd")
            }.lparams(width = matchParent) {
                height = 1
                leftMargin = paddingV
                rightMargin = paddingV
            }
            linearLayout {
                leftPadding = paddingV
                rightPadding = paddingV

                textView {
                    textSize = 13f
                    textColor = Color.parseColor("#666666")
                    paint.isFakeBoldText = true
                    text = "请输入关系："
                }
                editText(info?.relation ?: "") {
                    hint = "如爸爸、妈妈、爷爷"
                    backgroundColor = Color.TRANSPARENT

                }.lparams {
                    width = matchParent
                    height = wrapContent
                }.also {
                    relationEdit = it
                }
            }

            view {
                backgroundColor = Color.parseColor("#dddddd")
            }.lparams(width = matchParent) {
                height = 1
                leftMargin = paddingV
                rightMargin = paddingV
            }

            button {
                backgroundColor = getResColor(R.color.app_green)
                text = "提交信息"
                paint.isFakeBoldText = true
                textColor = Color.WHITE
                gravity = Gravity.CENTER
                topPadding = dip(2)
                bottomPadding = dip(2)
                textSize = 18f
                onMyClick {
                    if (path?.isEmptyOrNull() == true) {
                        toast("请先拍照")
                    } else if (path?.contains("http://") == true) {
                        submitMember()
                    } else {
                        // The returned URL overwrites `path` before `submitMember` reads it. A
                        // repeated tap after a successful upload therefore takes the direct branch
                        // and does not upload again.
                        api.uploadImages(listOf(File(path))).post(Action1<UploadResponse> {
                            path = it.url
                            submitMember()
                        }).excute()
                    }
                }
            }.lparams {
                width = matchParent
                height = wrapContent
                topMargin = dip(30)
                leftMargin = paddingV
                rightMargin = paddingV
            }

            // Checked once while the layout is built, so the delete button exists only when
            // editing an existing guardian.
            if (info != null) {
                button {
                    backgroundColor = getResColor(R.color.eva_red)
                    text = "删除家长"
                    paint.isFakeBoldText = true
                    textColor = Color.WHITE
                    gravity = Gravity.CENTER
                    topPadding = dip(2)
                    bottomPadding = dip(2)
                    textSize = 18f
                    onMyClick {
                        OperationConfirmDialog(this@SafeMemberEditActivity).setConfirmListener(object : ConfirmDialog.OnConfirmListener {
                            override fun onConfirm() {
                                deleteMember()
                            }
                        }).show()
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    topMargin = dip(30)
                    leftMargin = paddingV
                    rightMargin = paddingV
                }
            }

        }
        // Runs after the layout is built. An edited guardian's stored image therefore counts as
        // the current photo, and submitting without a new capture skips the upload.
        path = info?.img ?: ""
    }

    override fun afterCreate() {
        applyStatusBar(Color.WHITE, true)
    }

    /**
     * Called only once `path` holds a remote URL. It checks that both text fields are filled
     * before binding; if either is empty it shows a toast and binds nothing.
     */
    fun submitMember() {
        val name = nameEdit.text.toString()
        val relation = relationEdit.text.toString()
        if (name.isEmptyOrNull() || relation.isEmptyOrNull()) {
            toast("请填写姓名和关系")
            return
        }
        // Copied into a local val so the compiler can treat it as non-null inside the block; the
        // mutable field cannot be smart-cast.
        val path = this.path
        if (path != null) {
            // The guardian guid and the student's guid and school id fall back to "" when the
            // matching extra is absent.
            api.bindGuardian(
                    info?.guid ?: "",
                    stuInfo?.guid ?: "",
                    name,
                    relation,
                    path,
                    stuInfo?.schoolid ?: ""
            ).post(Action1<BaseObjResult<String>> {
                // The server message is shown whether or not the call succeeded. Only success sets
                // RESULT_OK and closes the screen, so after a failure the form stays open for
                // another try.
                toast(it.msg)
                if (it.success) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }).excute()
        }
    }


    /**
     * Reached only from the delete confirmation dialog. It does nothing when `info` or its guid is
     * null.
     */
    fun deleteMember() {
        info?.guid?.let {
            api.unbindGuardian(it).post(Action1<BaseObjResult<String>> {
                toast(it.msg)
                if (it.success) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }).excute()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results the helper does not handle are passed on to the superclass.
        if (!permissionHelper.handleResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The single permission the helper requests before the camera can be opened.
     */
    override fun getPermissions(): Array<String> = arrayOf("android.permission.CAMERA")
    override fun onPermissionGranted() {
        startActivityForResult<CaptureActivity>(REQ_CAMERA)
    }

    /**
     * Used for the runtime permission request. It is separate from `REQ_CAMERA`, which only labels
     * the activity result.
     */
    override fun getPermissionRequestCode(): Int = 10000

    override fun onPermissionDenied() {
        toast("请开启摄像头权限")
    }

    //摄像头
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled capture or any other request code leaves `path` and the shown image
        // unchanged.
        if (requestCode == REQ_CAMERA && resultCode == Activity.RESULT_OK) {
            // Replaces a prefilled remote URL with the new capture's path, so the next submit goes
            // through the upload branch.
            this.path = data?.getStringExtra("path")
            // Decodes the captured file into a bitmap and shows it in place of the placeholder or
            // the previously loaded image.
            headView.setImageBitmap(BitmapFactory.decodeFile(path))
        }
    }
}
