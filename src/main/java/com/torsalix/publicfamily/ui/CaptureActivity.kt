/*
 * Shows a camera preview on a SurfaceView, lets the user switch between front and back cameras,
 * and on a capture tap saves a square crop of the photo and returns its path as the activity
 * result. openCamera opens the camera chosen by cameraId, picks preview and picture sizes from the
 * screen's height-to-width ratio, sizes the surface and registers surface callbacks that start the
 * preview and release the camera when the surface goes away. takePicture hands the JPEG to a
 * worker thread that rotates it, stretches it to the display, crops it by picView's numbers,
 * writes the file and finishes. isTakePicing blocks repeated captures.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.CameraSizeHelper
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.custom.ShadowBigImageView
import com.torsalix.publicfamily.custom.TitleBar
import com.quanelia.klib.extension.kDisplay

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class CaptureActivity : BaseActivity() {

    lateinit var surfaceView: SurfaceView
    lateinit var tipView: TextView
    lateinit var captureView: TextView
    lateinit var picView: ShadowBigImageView
    lateinit var reverseCameraView: ImageView
    /**
     * Null whenever no camera is held: openCamera, the reverse button and surfaceCreated set it,
     * while surfaceDestroyed, the reverse button and onDestroy clear it after release.
     */
    var camera: Camera? = null
    /**
     * Set when a picture is taken and cleared only when saving fails, so a finished capture is
     * followed by finish().
     */
    var isTakePicing: Boolean = false
    lateinit var titleBar: TitleBar

    /**
     * Passed to Camera.open as the index and also picks the rotation in takePicture, 90 degrees
     * for the back camera and 270 for the front.
     */
    var cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT

    /**
     * On an open failure, shows a toast and finishes before any parameter is touched, so the rest
     * of the method runs only with an opened camera.
     */
    fun openCamera(index: Int) {
        try {
            camera = Camera.open(index)
        } catch (e: Exception) {
            ToastHelper.show(this@CaptureActivity, "相机权限被禁用,请在设置中将权限打开")
            finish()
            return
        }

        val cameraParams = camera!!.parameters
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // The ratio is height over width, so a portrait 1080x1920 screen asks the helper for sizes
        // near 1.78.
        var bestPreviewSize: Camera.Size?
        var bestPictureSize: Camera.Size?
        bestPreviewSize = CameraSizeHelper.getInstance().getBestPreviewSize(
                cameraParams.supportedPreviewSizes, screenWidth,
                screenHeight.toFloat() / screenWidth.toFloat())
        bestPictureSize = CameraSizeHelper.getInstance().getBestPictureSize(
                cameraParams.supportedPictureSizes, screenWidth,
                screenHeight.toFloat() / screenWidth.toFloat())
        cameraParams.setPreviewSize(bestPreviewSize!!.width, bestPreviewSize.height)
        // A supported picture size exactly equal to the preview size replaces the helper's picture
        // pick, so the JPEG has the preview's dimensions; if several match, the last one wins.
        for (size in cameraParams.supportedPictureSizes) {
            if ((size.height == bestPreviewSize.height) && (size.width == bestPreviewSize.width)) {
                isBest = true
                bestPictureSize = size
            }
        }
        cameraParams.setPictureSize(bestPictureSize!!.width, bestPictureSize.height)
        Log.e("preview", "${bestPreviewSize.width},${bestPreviewSize.height}")
        Log.e("pic", "${bestPictureSize.width},${bestPictureSize.height}")
        camera!!.parameters = cameraParams
        val autoFocusLogCallback = AutoFocusLogCallback.instance
        //surfaceview设置
        val params = surfaceView.layoutParams
        // A 4:3 preview gets a 4:3 surface, any other ratio fills the parent
        if (!CameraSizeHelper.getInstance().matchesRatio(bestPreviewSize, 1.33f)) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // For example, a 1080-pixel-wide screen gives a 1440-pixel-high surface.
            params.height = screenWidth * 4 / 3
        }
        surfaceView.layoutParams = params
        // Rotates the displayed preview 90 degrees clockwise for a portrait screen; the JPEG bytes
        // are not rotated, which is why takePicture rotates them itself.
        camera!!.setDisplayOrientation(90)
        val surfaceHolder = surfaceView.holder
        surfaceHolder.setFixedSize(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        surfaceView.setOnClickListener { camera!!.autoFocus(autoFocusLogCallback) }
        // surfaceCreated starts the preview once the surface exists, and surfaceDestroyed tears
        // the camera down, so the preview follows the surface's life rather than openCamera's.
        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            /** The settings of the camera released with the surface, for opening it again. */
            var releasedParams: Camera.Parameters? = null

            // A null camera here means surfaceDestroyed released it earlier; it is reopened at the
            // current cameraId with the saved parameters and orientation before the preview is
            // attached.
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    if (camera == null) {
                        camera = Camera.open(cameraId)
                        camera!!.parameters = releasedParams
                        camera!!.setDisplayOrientation(90)
                    }
                    camera!!.setPreviewDisplay(holder)
                    camera!!.startPreview()
                    camera!!.autoFocus(autoFocusLogCallback)
                } catch (ioException: IOException) {
                    ioException.printStackTrace()
                }

            }

            override fun surfaceChanged(holder: SurfaceHolder, i: Int, width: Int, height: Int) {

            }

            // The camera is released with the surface and opened again with its settings when the
            // surface comes back.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // With no surface, nothing is released and the camera stays open.
                if (holder.surface == null) {
                    return
                }
                try {
                    // Parameters are read before release because a released Camera object can no
                    // longer be queried.
                    releasedParams = camera!!.parameters
                    camera!!.stopPreview()
                    camera!!.release()
                    // Null tells surfaceCreated to reopen, and keeps onDestroy and the reverse
                    // button from releasing twice.
                    camera = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        // Push buffers are the surface type camera preview needed on older Android versions; newer
        // versions set the type themselves and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * Set to true whenever a picture size matched the preview size in either open path and never
     * reset to false.
     */
    var isBest = false
    override fun afterCreate() {
        applyStatusBar(Color.WHITE, true)
    }

    /**
     * openCamera runs last because it reads surfaceView's layout params and holder, which must
     * already be bound.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        setContentView(R.layout.mm_big)
        surfaceView = findViewById(R.id.mm_surfaceView) as SurfaceView
        picView = findViewById(R.id.mm_picView) as ShadowBigImageView
        tipView = findViewById(R.id.mm_tipView) as TextView
        captureView = findViewById(R.id.mm_captureView) as TextView
        titleBar = findViewById(R.id.mm_titleBar) as TitleBar
        reverseCameraView = findViewById(R.id.mm_reverseCameraView) as ImageView
        // Releases the current camera, flips cameraId and configures the new camera with the same
        // size choice as openCamera, but attaches it straight to the existing holder without
        // resizing the surface or autofocusing, since surfaceCreated will not fire again.
        reverseCameraView.setOnClickListener {
            if (null != camera) {
                camera!!.stopPreview()
                camera!!.release()
                camera = null
            }
            // Back becomes front and any other value becomes back, so the default front id
            // switches to back on the first tap.
            cameraId = if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            try {
                camera = Camera.open(cameraId)
                camera!!.setDisplayOrientation(90)
                val cameraParams = camera!!.parameters
                val screenWidth = resources.displayMetrics.widthPixels
                val screenHeight = resources.displayMetrics.heightPixels
                var bestPreviewSize: Camera.Size? = null
                var bestPictureSize: Camera.Size? = null
                bestPreviewSize = CameraSizeHelper.getInstance().getBestPreviewSize(cameraParams.supportedPreviewSizes, screenWidth, screenHeight.toFloat() / screenWidth.toFloat())
                bestPictureSize = CameraSizeHelper.getInstance().getBestPictureSize(cameraParams.supportedPictureSizes, screenWidth, screenHeight.toFloat() / screenWidth.toFloat())
                cameraParams.setPreviewSize(bestPreviewSize!!.width, bestPreviewSize.height)
                for (size in cameraParams.supportedPictureSizes) {
                    if (size.height == bestPreviewSize.height && size.width == bestPreviewSize.width) {
                        isBest = true
                        bestPictureSize = size
                    }
                }
                cameraParams.setPictureSize(bestPictureSize!!.width, bestPictureSize.height)
                Log.e("preview", "${bestPreviewSize.width},${bestPreviewSize.height}")
                Log.e("pic", "${bestPictureSize.width},${bestPictureSize.height}")
                camera!!.parameters = cameraParams
                // If the surface is later destroyed, surfaceDestroyed saves this camera's
                // parameters, and the reopen uses the flipped cameraId, so the chosen facing
                // survives.
                camera!!.setPreviewDisplay(surfaceView.holder)
                camera!!.startPreview()
            } catch (e: Exception) {
                e.printStackTrace()
                // As in openCamera, a camera that cannot be used closes the screen.
                ToastHelper.show(this@CaptureActivity, "相机权限被禁用,请在设置中将权限打开")
                finish()
            }
        }
        titleBar.addTitle("人脸录入")
        titleBar.titleView.setTextColor(Color.BLACK)
        titleBar.addLeftButton(R.mipmap.icon_back_black) { finish() }
        captureView.setOnClickListener {
            if (isTakePicing) {
                ToastHelper.show(this@CaptureActivity, "正在录入")
                return@setOnClickListener
            }
            takePicture()
        }
        openCamera(cameraId)
    }

    fun takePicture() {
        // Set before the camera is asked, so a second tap meanwhile is refused.
        isTakePicing = true
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        this@CaptureActivity.camera!!.takePicture(null, null, Camera.PictureCallback { bytes, camera ->
            camera.startPreview()
            // Decoding, scaling and writing run off the UI thread, and each UI change is posted
            // back with runOnUiThread.
            Thread(Runnable {
                runOnUiThread { showTip("正在录入...", Color.RED) }
                val rawPhotoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // A random UUID name gives each capture a new file in the image directory.
                val picPath = AppConfig.getImageDir() + File.separator + UUID.randomUUID().toString() + ".jpg"
                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(File(picPath))
                    val bos = BufferedOutputStream(fos)
                    // Index 0 and index 1 are the crop's left and top, and index 2 is both its
                    // width and height, so the saved image is always square.
                    val xAndWidth = picView.xAndWidth

                    // createScaledBitmap stretches each axis separately, so a 1920x1080 JPEG
                    // rotated to 1080x1920 becomes 1080x2160 on a 1080x2160 display; the crop
                    // numbers are then read as display pixels.
                    val cacheBm = Bitmap.createScaledBitmap(rotateBitmap(rawPhotoBitmap, if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) 90 else 270), kDisplay.widthPixels, kDisplay.heightPixels, true)
                    Log.e("cacheBm", "${cacheBm.width},${cacheBm.height}")
                    // A crop square reaching past the scaled bitmap throws, which lands in the
                    // catch and shows the retry tip.
                    val finalBitmap = Bitmap.createBitmap(cacheBm, xAndWidth[0], xAndWidth[1], xAndWidth[2], xAndWidth[2])
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
                    bos.flush()
                    bos.close()
                    rawPhotoBitmap.recycle()
                    cacheBm.recycle()
                    // The path travels back in the activity's own launch intent; isTakePicing
                    // stays true, so no second capture can start before the screen closes.
                    intent.putExtra("path", picPath)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } catch (e: Exception) {
                    // Clearing the flag lets the user try again after a failed write; the tip says
                    // so.
                    fos?.close()
                    isTakePicing = false
                    runOnUiThread { showTip("录入失败,请重试", Color.RED) }
                    e.printStackTrace()
                }
            }).start()
        })
    }

    /**
     * Returns a rotated copy and recycles the input; if memory runs out, it returns the input
     * unrotated, so callers get a usable bitmap either way.
     */
    fun rotateBitmap(bm: Bitmap, angle: Int): Bitmap {
        var target: Bitmap? = null
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        try {
            val width = bm.width
            val height = bm.height
            target = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)

        } catch (e: java.lang.OutOfMemoryError) {
        }

        if (target == null) {
            target = bm
        }
        // createBitmap can return its source unchanged, and recycling then would destroy the
        // result, hence the identity check.
        if (bm != target) {
            bm.recycle()
        }
        return target
    }

    /**
     * Scales both axes by screen width over bitmap width, keeping the aspect: a 540-wide bitmap on
     * a 1080-wide screen doubles in both directions. Out-of-memory and recycling behave as in
     * rotateBitmap.
     */
    fun scaleBitmap(bm: Bitmap): Bitmap {
        var target: Bitmap? = null
        val matrix = Matrix()
        val targetWidth = resources.displayMetrics.widthPixels
        val scaleWidth = targetWidth / bm.width.toFloat()
        Log.e("scaleX", "" + scaleWidth.toString())
        matrix.setScale(scaleWidth, scaleWidth)
        try {
            val width = bm.width
            val height = bm.height
            target = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }

        if (target == null) {
            target = bm
        }
        if (bm != target) {
            bm.recycle()
        }
        return target
    }

    /**
     * A null content hides the tip, while any other text shows it with the given background color;
     * the worker thread reaches it only through runOnUiThread.
     */
    fun showTip(content: String?, bgColor: Int) {
        tipView.text = content
        tipView.setBackgroundColor(bgColor)
        if (content == null) {
            tipView.visibility = View.GONE
        } else {
            tipView.visibility = View.VISIBLE

        }
    }

    /**
     * Clears both preview callbacks before stopping and releasing a camera still held, then nulls
     * the field; any error is only printed, so teardown carries on.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (camera != null) {
            try {
                camera!!.setPreviewCallback(null)
                camera!!.setPreviewCallbackWithBuffer(null)
                camera!!.stopPreview()
                camera!!.release()
                camera = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
