/*
 * Manages a child's pick-up guardians through the list screen and the edit screen, checking the
 * server's tends rows after each step. Each step taps a grid cell and builds the edit screen from
 * the intent the list started for a result. It then acts on that screen, waits for it to finish
 * and hands its result code back to the list. Adding takes a photo from the capture screen,
 * editing changes only the relation and keeps the image, and deleting leaves no row. The last test
 * checks that the capture screen's camera survives its surface going away and coming back.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.content.Intent
import android.widget.GridView
import com.torsalix.publicfamily.ui.CaptureActivity
import com.torsalix.publicfamily.ui.SafeMemberActivity
import com.torsalix.publicfamily.ui.SafeMemberEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 16: safe pick-up guardians — add with a photo, edit, delete. */
class SafeMemberTest : ChildrenAppTest() {
    @Test
    fun addEditAndDeleteGuardian() {
        val kid = boundChild("周妈妈", "安安")
        val safe = Robolectric.buildActivity(SafeMemberActivity::class.java, Intent(app, SafeMemberActivity::class.java).putExtra("info", kid)).setup().get()
        val grid = safe.window.decorView.find<GridView>()!!
        // Rows are filtered by the child's guid, so other children's guardians cannot affect the
        // counts.
        fun tend() = server.table("tends").filter { it.text("stuguid") == kid.guid }
        fun edit(cell: Int): Pair<SafeMemberEditActivity, Intent> {
            // performItemClick with a null view still reaches the grid's item listener with the
            // position.
            grid.performItemClick(null, cell, cell.toLong())
            val req = shadowOf(safe).nextStartedActivityForResult
            return Robolectric.buildActivity(SafeMemberEditActivity::class.java, req.intent).setup().get() to req.intent
        }
        fun done(edit: SafeMemberEditActivity, req: Intent) {
            until("saved") { edit.isFinishing }
            // The result data is null; only the edit screen's result code is handed back.
            shadowOf(safe).receiveResult(req, shadowOf(edit).resultCode, null)
        }

        val (add, addReq) = edit(0) // the "点击添加" cell
        add.headView.performClick()
        val capture = shadowOf(add).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, capture.intent.component!!.className)
        val photo = File(AppConfig.getImageDir(), "face.jpg").apply { writeBytes(png) }
        // The capture screen answers with the photo's path in the path extra.
        shadowOf(add).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("path", photo.path))
        add.nameEdit.setText("周丽")
        add.relationEdit.setText("妈妈")
        add.tap("提交信息")
        done(add, addReq)
        val img = tend().single().text("img")
        assertTrue(img, img.startsWith("http://server.example:9207/upload/"))
        assertEquals("周丽/妈妈", tend().single().let { it.text("name") + "/" + it.text("relation") })
        // The grid then holds the guardian plus the add cell, hence 2; after the delete, only the
        // add cell is left.
        until("listed") { grid.adapter.count == 2 }

        val (change, changeReq) = edit(0)
        change.relationEdit.setText("外婆")
        change.tap("提交信息")
        done(change, changeReq)
        assertEquals("外婆", tend().single().text("relation"))
        // No new photo was taken, so the stored image url must stay the same.
        assertEquals(img, tend().single().text("img"))

        val (del, delReq) = edit(0)
        del.tap("删除家长")
        tapInDialog("确定")
        done(del, delReq)
        // Once the delete is confirmed, the server keeps no row for this child.
        assertTrue(tend().isEmpty())
        until("list emptied") { grid.adapter.count == 1 }
    }

    @Test
    fun cameraOpensAgainWhenTheScreenComesBack() {
        val screen = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        screen.surfaceView.leaveAndComeBack()
        assertFalse(shadowOf(screen.camera).isReleased)
        assertTrue(shadowOf(screen.camera).isPreviewing)
    }
}
