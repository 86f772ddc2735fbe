/*
 * Lets the user capture or pick a front-facing photo of a student, preview it and upload it with
 * that student's name and ids. The pick button's dialog callback takes one of two paths. Option 0
 * asks for the camera permission, and onPermissionGranted then opens MySelfCameraActivity under
 * request code 1. Option 1 opens the image selector under code 2, whose result is cropped under
 * code 3 into imageFile. Both paths end by setting imagePath and calling showImagePreview, which
 * reveals the submit button; submit uploads imagePath and closes the screen with RESULT_OK on
 * success.
 */
package com.torsalix.publicfamily.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.custom.CameraSelectDialog
import com.torsalix.publicfamily.custom.CenterToast
import com.torsalix.publicfamily.custom.TitleBar
import com.torsalix.publicfamily.util.permission.PermissionCallback
import com.torsalix.publicfamily.util.permission.PermissionHelper
import me.nereo.multi_image_selector.MultiImageSelector
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import rx.functions.Action1
import java.io.File
import java.util.UUID

//添加学生
class FacePreActivity : BaseActivity(), PermissionCallback, AppDataSource {
    /**
     * Created at the start of initialize; used only to show the server's upload message.
     */
    var toast: CenterToast? = null
    /**
     * The views below are assigned inside initialize, so showImagePreview and the submit handler
     * must not run before it.
     */
    lateinit var headView: ImageView
    lateinit var tipView: TextView
    lateinit var submit: TextView
    /**
     * Null when the "info" extra is missing or is not a Student; the upload then sends empty name
     * and ids.
     */
    val stuInfo: Student? by lazy {
        intent.getSerializableExtra("info") as? Student
    }

    /**
     * Builds the whole layout in code and assigns headView, tipView and submit as it goes.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        toast = CenterToast(this)
        scrollView {
            backgroundColor = Color.WHITE
            verticalLayout {
                val titleColor = Color.parseColor("#31c27c")
                ankoView({ TitleBar(it) }, theme = 0) {
                    addTitle("添加学生")
                    setBgColor(titleColor)
                    addLeftButton(R.mipmap.back_normal_white) {
                        this@FacePreActivity.finish()
                    }
                }
                // Starts with the bundled sample face image; showImagePreview later swaps in the
                // chosen photo's bitmap.
                imageView(R.mipmap.face_head_sample).lparams(dip(100), dip(100)) {
                    gravity = Gravity.CENTER
                    topMargin = dip(55)
                } . let {
                    headView = it
                }
                tipView = textView("示例图") {
                    textSize = 14F
                    textColor = Color.parseColor("#ff3333")
                    gravity = Gravity.CENTER
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(15)
                    bottomMargin = dip(55)
                }

                textView("请拍摄一张" + stuInfo?.name + "同学的正面免冠照" + "\n" +
                        "用于校园人脸识别等安全保护和服务") {
                    gravity = Gravity.CENTER
                    setLineSpacing(dip(3).toFloat(), 1.0F)
                    textColor = Color.BLACK
                    paint.setFakeBoldText(true)
                    textSize = 15F
                }
                textView("请按照示例图标准录入正面人像") {
                    gravity = Gravity.CENTER
                    setLineSpacing(dip(3).toFloat(), 1.0F)
                    textColor = Color.parseColor("#999999")
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(30)
                    bottomMargin = dip(50)
                }
                textView("开始拍照或选取照片") {
                    textColor = Color.WHITE
                    textSize = 16F
                    gravity = Gravity.CENTER
                    padding = dip(12)
                    paint.setFakeBoldText(true)
                    backgroundColor = Color.parseColor("#31c27c")
                    // Option 0 asks for the camera permission first; the camera itself opens from
                    // onPermissionGranted. Option 1's result arrives under request code 2.
                    onClick {
                        CameraSelectDialog(this@FacePreActivity, {
                            when (it) {
                                0//拍照
                                -> {
                                    permissionHelper.requestPermissions()
                                }
                                1//从相册中选择
                                -> MultiImageSelector.create(context).showCamera(true).count(50).single().start(this@FacePreActivity, 2)
                            }
                        }).show()
                    }
                }.lparams(matchParent, wrapContent) {
                    leftMargin = dip(15)
                    rightMargin = dip(15)
                }
                // Stays invisible until showImagePreview runs after a photo result.
                submit = textView("提交照片") {
                    visibility = View.INVISIBLE
                    textColor = Color.WHITE
                    textSize = 16F
                    gravity = Gravity.CENTER
                    padding = dip(12)
                    paint.setFakeBoldText(true)
                    backgroundColor = Color.parseColor("#5095f4")
                    onClick {
                        // An empty imagePath means no photo has been set, so a click sends
                        // nothing.
                        if (imagePath.length > 0) {
                            api.uploadFaceImage(File(imagePath), stuInfo?.name ?: "", stuInfo?.guid ?: "", stuInfo?.schoolid ?: "", stuInfo?.classid ?: "")
                                    .post(Action1 {
                                        toast?.content?.text = it.msg
                                        toast?.show()
                                        if (it.success) {
                                            setResult(Activity.RESULT_OK)
                                            finish()
                                        }
                                    })
                                    .excute()
                        }
                    }
                }.lparams(matchParent, wrapContent) {
                    leftMargin = dip(15)
                    rightMargin = dip(15)
                    topMargin = dip(25)
                }

            }
        }
    }

    /**
     * Left empty; all setup happens in initialize.
     */
    override fun afterCreate() {
    }

    /**
     * Path of the photo to upload, set from request code 1 or 3; an empty string means none yet.
     */
    var imagePath: String = ""
    /**
     * Crop destination, chosen before the crop starts and read back when request code 3 returns.
     */
    var imageFile:File? = null
    /**
     * Makes submit visible before the existence check, so a missing file keeps the sample image
     * and tip while still showing the button. An existing file is decoded at full size into
     * headView.
     */
    fun showImagePreview() {
        submit.visibility = View.VISIBLE
        val file = File(imagePath)
        if (file.exists()) {
            val bt = BitmapFactory.decodeFile(imagePath)
            headView.imageBitmap = bt
            tipView.visibility = View.INVISIBLE
        }
    }

    /**
     * Results are told apart by request code: 1 is the in-app camera, 2 is the gallery pick and 3
     * is the crop. Any non-OK result is ignored, so cancelling keeps the previous photo and state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The camera activity returns its saved file path in the "path" extra; a null or
                // empty path changes nothing.
                val path = data?.extras?.get("path") as? String
                if (path != null && path.length > 0) {
                    imagePath = path
                    showImagePreview()
                }
            } else if (requestCode == 2) {
                val paths = data?.getStringArrayListExtra("select_result")
                if (paths != null && paths.isNotEmpty()) {
                    // Each pick gets a new random file name, so earlier crops are not overwritten.
                    // The name is appended directly to imageDirectory(), which therefore must end
                    // with a path separator.
                    imageFile = File(AppConfig.imageDirectory() + UUID.randomUUID().toString() + ".jpg")
                    val intent = Intent("com.android.camera.action.CROP")
                    // Only the first selected path is used, which matches the single() mode set on
                    // the selector.
                    val pa = "file:///" + paths[0]
                    intent.setDataAndType(Uri.parse(pa), "image/*")
                    intent.putExtra("crop", "true")
                    // A 1:1 aspect ratio with a 400 by 400 output gives a square crop of 400
                    // pixels on each side.
                    intent.putExtra("aspectX", 1)
                    intent.putExtra("aspectY", 1)
                    intent.putExtra("outputX", 400)
                    intent.putExtra("outputY", 400)
                    intent.putExtra("scale", true)
                    intent.putExtra("scaleUpIfNeeded", true)  //黑边
                    intent.putExtra("output", Uri.fromFile(imageFile)) //裁剪后的图片要保存到的Uri
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                    intent.putExtra("noFaceDetection", true); // no face detection
                    // The cropped file arrives back in onActivityResult under request code 3.
                    startActivityForResult(intent, 3)
                }
            }else if(requestCode == 3){
                // If imageFile is null, imagePath becomes empty. The preview then finds no file,
                // and the submit guard blocks the upload even though the button is shown.
                imagePath = imageFile?.path ?: ""
                showImagePreview()
            }
        }
    }


    /**
     * Created lazily on first use; this activity is passed both as the host and as the
     * PermissionCallback.
     */
    val permissionHelper: PermissionHelper by lazy {
        PermissionHelper(this, this)
    }

    override fun getPermissionRequestCode(): Int {
        return 10000
    }

    /**
     * The helper gets the result first; super runs only when the helper reports that it did not
     * handle it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissionHelper.handleResult(requestCode, permissions, grantResults)) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only the camera permission is requested before the in-app camera opens.
     */
    override fun getPermissions(): Array<String> {
        return arrayOf(
                Manifest.permission.CAMERA
        )
    }

    /**
     * The camera activity's result comes back under request code 1.
     */
    override fun onPermissionGranted() {
        startActivityForResult<MySelfCameraActivity>(1)
    }

    /**
     * A denial only shows a toast; the user has to tap the button again to retry.
     */
    override fun onPermissionDenied() {
        toast("请开启相机权限")
    }

}
