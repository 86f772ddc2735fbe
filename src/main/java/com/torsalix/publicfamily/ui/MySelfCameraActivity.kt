/*
 * Shows a portrait back-camera preview, autofocuses when the preview is tapped, and when the
 * capture view is tapped saves a photo and returns its file path as the activity result.
 * initialize opens the camera, picks preview and picture sizes through CameraSizeHelper, sizes the
 * SurfaceView, and registers a surface callback that reopens or releases the camera as the surface
 * comes and goes. takePicture hands the JPEG bytes to a background thread that rotates them,
 * scales them to the display, and either crops a square at picView's position or keeps the whole
 * frame. The camera field, isBest (set in initialize, read in takePicture) and isTakePicing (which
 * blocks repeated captures) are shared between these steps.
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
import android.widget.FrameLayout
import android.widget.TextView
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.CameraSizeHelper
import com.torsalix.publicfamily.util.ToastHelper
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.custom.ShadowImageView
import com.torsalix.publicfamily.custom.TitleBar
import com.quanelia.klib.extension.kDisplay
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

class MySelfCameraActivity : BaseActivity() {
    /**
     * Null after surfaceDestroyed or onDestroy has released the camera; surfaceCreated opens it
     * again.
     */
    internal var camera: Camera? = null
    internal lateinit var picView: ShadowImageView
    internal lateinit var surfaceView: SurfaceView
    internal lateinit var captureView: TextView
    internal lateinit var titleBar: TitleBar
    /**
     * True only when some supported picture size equals the chosen preview size; only then is the
     * saved photo cropped to a square.
     */
    internal var isBest = false
    /**
     * Stays true once a capture succeeds, because the activity then finishes; it is reset only on
     * the failure paths.
     */
    internal var isTakePicing=false
    override fun afterCreate() {

    }

    override fun initialize(savedInstanceState: Bundle?) {
        setContentView(R.layout.mm)
        surfaceView = findViewById(R.id.mm_surfaceView) as SurfaceView
        picView = findViewById(R.id.mm_picView) as ShadowImageView
        captureView = findViewById(R.id.mm_captureView) as TextView
        titleBar = findViewById(R.id.mm_titleBar) as TitleBar
        titleBar.addTitle("人脸录入")
        titleBar.setBgColor(Color.parseColor("#31c27c"))
        titleBar.addLeftButton(R.mipmap.back_normal_white, { finish() })
        captureView.setOnClickListener {
            if(isTakePicing){
                ToastHelper.show(this@MySelfCameraActivity,"正在录入")
            }
            else {
                takePicture()
            }
        }
        // If opening fails, for example because camera permission is denied, the toast is shown
        // and the early return skips all parameter setup on a null camera.
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)
        } catch (e: Exception) {
            ToastHelper.show(this@MySelfCameraActivity, "相机权限被禁用,请在设置中将权限打开")
            finish()
            return
        }

        val parm = camera?.parameters
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // Portrait height over width, e.g. 1920 / 1080 ≈ 1.78.
        val realScreenRatio = screenHeight.toFloat() / screenWidth.toFloat()
        val bestPreviewSize = CameraSizeHelper.getInstance().getBestPreviewSize(parm?.supportedPreviewSizes, screenWidth, realScreenRatio)
        var bestPictureSize = CameraSizeHelper.getInstance().getBestPictureSize(parm?.supportedPictureSizes, screenWidth, realScreenRatio)
        parm?.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height)
        // Every match overwrites bestPictureSize, so the last supported size equal to the preview
        // size wins and the picture gets the preview's dimensions.
        for (s in parm?.supportedPictureSizes!!) {
            if (s.height == bestPreviewSize.height && s.width == bestPreviewSize.width) {
                isBest = true
                bestPictureSize = s
            }
        }
        parm?.setPictureSize(bestPictureSize.width, bestPictureSize.height)
        Log.e("preview", bestPreviewSize.width.toString() + "," + bestPreviewSize.height)
        Log.e("pic", bestPictureSize.width.toString() + "," + bestPictureSize.height)
        camera?.setParameters(parm)

        // On success the one-shot preview callback is cleared; a failed focus leaves everything
        // unchanged.
        val focusCallback = Camera.AutoFocusCallback { success, camera ->
            Log.e("对焦", success.toString() + "")
            if (success) {
                camera.setOneShotPreviewCallback(null)
            }
        }
        val layoutParams=surfaceView.layoutParams
        // For a 4:3 preview the surface gets a 4:3 portrait height, e.g. 1080 * 4 / 3 = 1440 px;
        // any other ratio fills the parent.
        if(CameraSizeHelper.getInstance().matchesRatio(bestPreviewSize,1.33f)){
            layoutParams.height=screenWidth*4/3
        }else{
            layoutParams.height=FrameLayout.LayoutParams.MATCH_PARENT
        }
        surfaceView.layoutParams=layoutParams

        // Only the on-screen preview is turned; the JPEG from takePicture keeps the sensor
        // orientation, which is why takePicture rotates the bitmap by 90.
        camera?.setDisplayOrientation(90)
        val holder = surfaceView.holder
        holder.setFixedSize(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        surfaceView.setOnClickListener { camera?.autoFocus(focusCallback) }
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // The camera released with the old surface is opened again with its settings.
                    if (camera == null) {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)
                        // Reuses parm captured from the first camera, so the reopened camera gets
                        // the same preview and picture sizes.
                        camera?.setParameters(parm)
                        camera?.setDisplayOrientation(90)
                    }
                    camera?.setPreviewDisplay(holder)
                    camera?.startPreview()
                    camera?.autoFocus(focusCallback)

                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            // Releasing here frees the camera while the surface is gone; camera is set to null so
            // surfaceCreated knows to open it again.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (holder.surface == null) {
                    return
                }
                try {
                    camera?.stopPreview()
                    camera?.release()
                    camera = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * Requires an open camera: camera!! throws if the surface was destroyed and camera is still
     * null.
     */
    internal fun takePicture() {
        // Set before the camera is asked, so a second tap meanwhile is refused.
        isTakePicing=true
        camera!!.takePicture(null, null, Camera.PictureCallback { data, c ->
            Thread(Runnable {
                // Decoding, scaling and writing run on a new thread, so the large bitmap work
                // happens off the callback thread.
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                val fileName = AppConfig.getPhotoDir() + File.separator + Calendar.getInstance().timeInMillis + ".png"
                var fos: FileOutputStream? = null
                try {
                    val photoFile = File(fileName)
                    fos = FileOutputStream(photoFile)
                    val bos = BufferedOutputStream(fos)
                    val xAndWidth = picView.xAndWidth
                    // rotateBitmap recycles the decoded bitmap when it returns a new one.
                    var cacheBm = rotateBitmap(bitmap, 90)
                    // The rotated photo is scaled to the full display size, so the picView
                    // coordinates in xAndWidth can be used as pixel offsets in cacheBm.
                    cacheBm = Bitmap.createScaledBitmap(cacheBm, kDisplay.widthPixels, kDisplay.heightPixels, true)
                    Log.e("cacheBm", cacheBm.width.toString() + "," + cacheBm.height)
                    if (isBest) {
                        // The crop starts at xAndWidth[0], xAndWidth[1] and uses xAndWidth[2] for
                        // both width and height, so the saved image is square.
                        Bitmap.createBitmap(cacheBm, xAndWidth[0], xAndWidth[1], xAndWidth[2], xAndWidth[2]).compress(Bitmap.CompressFormat.JPEG, 90, bos)
                    } else {
                        cacheBm.compress(Bitmap.CompressFormat.JPEG, 90, bos)
                    }
                    bos.flush()
                    bos.close()
                    bitmap.recycle()
                    cacheBm.recycle()
                    // The launching intent is reused as the result data, carrying the saved file's
                    // path under "path".
                    intent.putExtra("path", fileName)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } catch (e: FileNotFoundException) {
                    // Clearing the flag lets the user tap capture again after the file could not
                    // be created.
                    isTakePicing=false
                    e.printStackTrace()
                } catch (e: Exception) {
                    // A failure after the file was opened closes it and drops the partial photo.
                    fos?.close()
                    File(fileName).delete()
                    isTakePicing=false
                    e.printStackTrace()
                }
            }).start()
        })
    }

    /**
     * Returns a copy rotated by rot degrees and recycles the input; e.g. 1280x960 turned by 90
     * becomes 960x1280. If the copy runs out of memory, the input is returned unchanged and not
     * recycled.
     */
    internal fun rotateBitmap(bm: Bitmap, rot: Int): Bitmap {
        var bmp: Bitmap? = null
        val matrix = Matrix()
        matrix.postRotate(rot.toFloat())
        try {
            bmp = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }

        if (bmp == null)
            bmp = bm
        // Only a distinct new bitmap lets the source be recycled; otherwise the bitmap being
        // returned would be recycled.
        if (bm != bmp) {
            bm.recycle()
        }
        return bmp
    }

    /**
     * Scales both axes by the same factor so the width equals the screen width; e.g. 960x1280 on a
     * 1080 px screen gives 1.125 and 1080x1440. Same out-of-memory fallback and recycling rule as
     * rotateBitmap.
     */
    internal fun scaleToScreen(bm: Bitmap): Bitmap {
        var bmp: Bitmap? = null
        val matrix = Matrix()
        val screenWidth = resources.displayMetrics.widthPixels
        val scaleX = screenWidth.toFloat() / bm.width.toFloat()
        Log.e("scaleX", "" + scaleX.toString())
        matrix.setScale(scaleX, scaleX)
        try {
            bmp = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }

        if (bmp == null)
            bmp = bm
        if (bm != bmp) {
            bm.recycle()
        }
        return bmp
    }

    /**
     * The camera may already be null if surfaceDestroyed released it; otherwise the callbacks are
     * cleared and preview is stopped before release.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (camera != null) {
            try {
                camera!!.setPreviewCallback(null)
                camera!!.setPreviewCallbackWithBuffer(null)
                camera!!.stopPreview()//停掉原来摄像头的预览
                camera!!.release()//释放资源
                camera = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
