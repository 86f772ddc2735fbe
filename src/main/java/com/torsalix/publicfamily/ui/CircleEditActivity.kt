/*
 * Lets the user write text and pick up to nine local images, then publishes them together as a
 * circle entry. Tapping the add image asks for storage read permission. Once it is granted, the
 * image selector opens; its result replaces pic and rebuilds the thumbnail grid, with each tile's
 * delete icon bound to a PicRemoveListener that edits that same list. Tapping ok runs
 * uploadAndPublish, which uploads any selected files first, puts the returned url into the
 * CircleInfo, and then hands it to publishCircle. The ok button stays disabled while a request is
 * in flight.
 */
package com.torsalix.publicfamily.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.UploadResponse
import com.torsalix.publicfamily.circle.CircleInfo
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.util.permission.PermissionCallback
import com.torsalix.publicfamily.util.permission.PermissionHelper
import com.quanelia.klib.colligate.StringUtils
import com.quanelia.klib.extension.eventBus
import com.quanelia.klib.extension.kDisplay
import com.quanelia.klib.extension.onMyClick
import com.quanelia.klib.retrofit.handler.DialogHandler
import com.squareup.picasso.Picasso

import java.io.File

import me.nereo.multi_image_selector.MultiImageSelector

import org.jetbrains.anko.toast

class CircleEditActivity : BaseActivity(), PermissionCallback, AppDataSource {
    lateinit var backBtn: ImageButton
    lateinit var addImageView: ImageView
    lateinit var editView: EditText
    lateinit var okBtn: TextView
    lateinit var imageLayout: GridLayout
    lateinit var permissionHelper: PermissionHelper
    /**
     * Request code for the image selector; onActivityResult only acts on results that carry it.
     */
    val REQUEST_IMAGE = 1
    /**
     * Local paths of the selected images, shared with PicRemoveListener; it stays null until the
     * selector first returns RESULT_OK.
     */
    var pic: ArrayList<String>? = null

    override fun initialize(savedInstanceState: Bundle?) {
        setContentView(R.layout.circle_edit)
        permissionHelper = PermissionHelper(this, this)
        editView = findViewById(R.id.he_editView) as EditText;
        addImageView = findViewById(R.id.he_addImageView) as ImageView
        backBtn = findViewById(R.id.he_backBtn) as ImageButton;
        okBtn = findViewById(R.id.he_okBtn) as TextView;
        imageLayout = findViewById(R.id.he_imageLayout) as GridLayout;
        // The add and ok buttons call their actions directly, while back is routed through
        // clickListener.
        addImageView.onMyClick {
            permissionHelper.requestPermissions()
        }

        okBtn.onMyClick {
            uploadAndPublish(okBtn)
        }

        backBtn.onMyClick {
            clickListener.onClick(backBtn)
        }
    }


    override fun afterCreate() {
        applyStatusBar(Color.WHITE, true)
    }

    /**
     * Handles all three buttons by identity, but in this class only backBtn is sent through it,
     * which finishes the activity.
     */
    var clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v === okBtn) {
                uploadAndPublish(okBtn)
            } else if (v === backBtn) {
                finish()
            } else if (v === addImageView) {
                permissionHelper.requestPermissions()
            }
        }
    }

    internal fun uploadAndPublish(v: View?) {
        // The empty-selection check is true only for a non-null, empty list. With empty text and
        // no list at all the code goes on, and publishCircle's own emptiness check catches that
        // case.
        if (StringUtils.isEmpty(editView.text.toString()) && pic?.isEmpty() == true) {
            ToastHelper.show(this, "请先添加点东西吧！")
            return
        }
        // Disabled so repeated taps cannot send twice; an upload error, or the publish result, publish
        // error, empty-content or no-student branch of publishCircle turns it back on.
        v?.isEnabled = false;
        val circleInfo = CircleInfo()
        // The poster's avatar and nickname come from the AppDataSource members headurl and
        // nickname.
        circleInfo.pic = headurl
        circleInfo.msgContent = editView.text.toString().trim()
        circleInfo.name = nickname
        // Three paths lead to publishing: a non-empty list is uploaded first, and an empty or null
        // list publishes the text alone.
        pic?.let { list ->
            if (list.isNotEmpty()) {
                // Each path becomes a File and all are sent in one upload. The single url in the
                // response is stored as pics.
                api.uploadImages(list.map(::File))
                        .handler(DialogHandler(this, "正在上传", "请稍等..."))
                        .post { t: UploadResponse ->
                            circleInfo.pics = t.url;
                            publishCircle(circleInfo)
                        }.error { okBtn.isEnabled = true }.excute()
            } else {
                publishCircle(circleInfo)
            }
        } ?: publishCircle(circleInfo)

    }

    /**
     * Checks that there is something to send, looks up the signed-in student and posts the entry
     * with the student's school and class ids and unionid.
     */
    fun publishCircle(circleInfo: CircleInfo) {
        // pics is still unset when no upload happened, so this fails only when both the text and
        // the images are empty.
        if (StringUtils.isEmpty(circleInfo.pics) && StringUtils.isEmpty(circleInfo.msgContent)) {
            ToastHelper.show(this, "请写点东西吧");
            okBtn.isEnabled = true

        } else {
            val application = application
            // The student comes from the app-wide MyApp instance; any other Application type is a
            // hard error, not a silent skip.
            val student = if (application is MyApp) {
                application.student
            } else {
                throw ClassCastException("application not [ " + MyApp::class.java.simpleName + " ]")
            }

            // With no student, nothing is sent and the button comes back.
            if (student == null) okBtn.isEnabled = true
            student?.let {
                api.publishCircle(circleInfo, student.schoolid, student.classid, unionid)
                        .handler(DialogHandler(this, "正在发布", "请稍等..."))
                        .post { result: BaseObjResult<String> ->
                            if (result.success) {
                                // Tells subscribed screens to reload the circle list before this
                                // screen closes.
                                eventBus.post("EVENT_CIRCLE_REFRESH")
                                finish()
                            } else {
                                toast(result.msg)
                            }
                            // Runs on success too, so if finish() is ignored the button is usable
                            // again.
                            okBtn.isEnabled = true
                        }
                        .error { okBtn.isEnabled = true }
                        .excute()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The selector's full current selection replaces the list; it is not merged,
                // because origin(pic) already seeded the selector with the earlier picks.
                pic = data?.getStringArrayListExtra("select_result")
                // Clears every tile so the grid matches the new list exactly.
                imageLayout.removeAllViews();
                val padding = 5f
                val kDisplay = this.kDisplay
                // Example: density 3 and width 1080 px give paddingPx 15 and size (1080 − 120) / 4
                // − 30 = 210 px per tile.
                val paddingPx = (padding * kDisplay.density).toInt()
                // thumbnail size: four per row
                val size = ((kDisplay.widthPixels - 40 * kDisplay.density) / 4 - paddingPx * 2).toInt()

                pic?.let { list ->
                    if (list.isNotEmpty()) {
                        list.forEach { path: String ->
                            RelativeLayout(this).let { rl ->
                                ImageView(this).let { iv ->
                                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                                    // The thumbnail fills the tile and is cropped to a size × size
                                    // square; Picasso is asked to resize to the same square.
                                    val params = LinearLayout.LayoutParams(size, size)
                                    params.setMargins(paddingPx, paddingPx, paddingPx, paddingPx)
                                    iv.layoutParams = params
                                    Picasso.with(this).load(File(path)).resize(size, size).centerCrop().into(iv)
                                    rl.addView(iv)
                                }

                                // The delete icon sits at the tile's top right, above the
                                // thumbnail.
                                ImageView(this).let {
                                    it.setImageResource(R.mipmap.del_photo)
                                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                    rl.addView(it, params)
                                    // The listener gets the path and tile so it can remove both
                                    // from the activity's list and grid.
                                    it.setOnClickListener(PicRemoveListener(path, rl, this, size, paddingPx))
                                }

                                // The RelativeLayout tile gets the grid cell size plus horizontal
                                // margins; vertical spacing comes from the thumbnail's own
                                // margins.
                                val params = GridLayout.LayoutParams()
                                params.width = size
                                params.height = size
                                params.leftMargin = paddingPx
                                params.rightMargin = paddingPx
                                rl.layoutParams = params
                                imageLayout.addView(rl)
                            }
                        }
                    }
                }
            }
        }
    }

    fun hideKeyboard(view: View) {
        ToastHelper.hideKeyboard(this)
    }

    /**
     * If the helper reports that it handled the result, it is not passed to super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (permissionHelper.handleResult(requestCode, permissions, grantResults)) {
            return
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Only storage read access is requested, because the selector runs with the camera off.
     */
    override fun getPermissions(): Array<String> = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE
    )

    override fun onPermissionGranted() {
        // Allows at most nine images in multi-select mode, starting from the current selection.
        MultiImageSelector.create(this).showCamera(false).count(9).multi().origin(pic).start(this, REQUEST_IMAGE)
    }

    override fun onPermissionDenied() {
        ToastHelper.show(this, "请开启存储权限");
    }

    /**
     * Code the helper uses for its permission request.
     */
    override fun getPermissionRequestCode(): Int {
        return 1008
    }
}
