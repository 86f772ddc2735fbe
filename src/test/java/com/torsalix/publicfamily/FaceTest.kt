/*
 * Walks the child face-photo flow end to end. A tap on a child's photo in the children list starts
 * the face screen with that child as the info extra. The camera-or-album dialog leads to the image
 * selector, and its result leads to the system crop intent. Submitting uploads the crop and
 * finishes with RESULT_OK. Each screen is built from the intent the previous one started, and each
 * result is fed back with receiveResult, so the steps must run in this order. A second test checks
 * that the custom camera screen keeps a live, previewing camera after its surface goes away and
 * comes back.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.torsalix.publicfamily.custom.CameraSelectDialog
import android.support.v7.widget.RecyclerView
import com.torsalix.publicfamily.adapter.StudentAdapter
import com.torsalix.publicfamily.ui.ChildrenActivity
import com.torsalix.publicfamily.ui.FacePreActivity
import com.torsalix.publicfamily.ui.MySelfCameraActivity
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 15: from my children, the child's face photo, picked from the album and cropped, is uploaded to face/add.do. */
class FaceTest : ChildrenAppTest() {
    @Test
    fun albumPhotoIsUploaded() {
        val kid = boundChild("褚妈妈", "乐乐")
        cacheBindStudents.add(kid) // as the personal tab leaves the list
        val children = Robolectric.buildActivity(ChildrenActivity::class.java).setup().get()
        var rows: RecyclerView? = null
        // The recycler is looked up once and then kept. The wait also needs a bound view holder at
        // position 0, because the click below goes to that holder.
        until("child listed") { rows = rows ?: children.window.decorView.find(); rows!!.adapter!!.itemCount == 2 && rows!!.findViewHolderForAdapterPosition(0) != null }
        (rows!!.findViewHolderForAdapterPosition(0) as StudentAdapter.ViewHolder).headView!!.performClick() // the child's photo
        val open = shadowOf(children).nextStartedActivityForResult
        // The face screen must get the same child, compared by guid.
        assertEquals(kid.guid, (open.intent.getSerializableExtra("info") as Student).guid)
        val face = Robolectric.buildActivity(FacePreActivity::class.java, open.intent).setup().get()
        face.tap("开始拍照或选取照片")
        assertTrue(ShadowDialog.getLatestDialog() is CameraSelectDialog)
        tapInDialog("从相册中选择")

        val album = shadowOf(face).nextStartedActivityForResult
        assertEquals(MultiImageSelectorActivity::class.java.name, album.intent.component!!.className)
        // The picked file is written under the app's external files dir, with its parent dirs made
        // first, so the selector's result names a path that exists.
        val picked = File(app.getExternalFilesDir(null), "DCIM/kid.png").apply { parentFile!!.mkdirs(); writeBytes(png) }
        shadowOf(face).receiveResult(album.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("select_result", arrayListOf(picked.path)))

        val crop = shadowOf(face).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        File(crop.intent.getParcelableExtra<Uri>("output")!!.path!!).writeBytes(png) // the crop app writes its output
        // An empty result intent is enough here: the cropped image is expected at the output file
        // written just above.
        shadowOf(face).receiveResult(crop.intent, Activity.RESULT_OK, Intent())

        face.tap("提交照片")
        until("uploaded") { face.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(face).resultCode)
        // The student's row keeps the upload's url as faceimg. Only its prefix and the .jpg ending
        // are checked, even though the picked file was a .png.
        val url = server.table("students").first { it.text("guid") == kid.guid }.text("faceimg")
        assertTrue(url, url.startsWith("http://server.example:9207/upload/") && url.endsWith(".jpg"))
    }

    @Test
    fun cameraOpensAgainWhenTheScreenComesBack() {
        val screen = Robolectric.buildActivity(MySelfCameraActivity::class.java).setup().get()
        // After the surface is left and restored, the camera must be reopened and previewing, not
        // left released.
        screen.surfaceView.leaveAndComeBack()
        assertFalse(shadowOf(screen.camera).isReleased)
        assertTrue(shadowOf(screen.camera).isPreviewing)
    }
}
