package com.torsalix.publicfamily

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.torsalix.publicfamily.custom.CameraSelectDialog
import com.torsalix.publicfamily.ui.FacePreActivity
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 15: the child's face photo, picked from the album and cropped, is uploaded to face/add.do. */
class FaceTest : ChildrenAppTest() {
    @Test
    fun albumPhotoIsUploaded() {
        val kid = boundChild("孙妈妈", "乐乐")
        val face = Robolectric.buildActivity(FacePreActivity::class.java, Intent(app, FacePreActivity::class.java).putExtra("info", kid)).setup().get()
        face.click("开始拍照或选取照片")
        assertTrue(ShadowDialog.getLatestDialog() is CameraSelectDialog)
        clickInDialog("从相册中选择")

        val album = shadowOf(face).nextStartedActivityForResult
        assertEquals(MultiImageSelectorActivity::class.java.name, album.intent.component!!.className)
        val picked = File(app.getExternalFilesDir(null), "DCIM/kid.png").apply { parentFile!!.mkdirs(); writeBytes(png) }
        shadowOf(face).receiveResult(album.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("select_result", arrayListOf(picked.path)))

        val crop = shadowOf(face).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        File(crop.intent.getParcelableExtra<Uri>("output")!!.path!!).writeBytes(png) // the crop app writes its output
        shadowOf(face).receiveResult(crop.intent, Activity.RESULT_OK, Intent())

        face.click("提交照片")
        until("uploaded") { face.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(face).resultCode)
        val url = server.table("students").first { it.s("guid") == kid.guid }.s("faceimg")
        assertTrue(url, url.startsWith("http://server.example:9207/upload/") && url.endsWith(".jpg"))
    }
}
