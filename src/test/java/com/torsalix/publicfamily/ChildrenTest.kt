/*
 * Drives the my-children screens under Robolectric and checks the result on the server. Each
 * parent is logged in and bound through the app's REST api. ChildrenActivity and
 * BindStudentActivity are then built, filled in and tapped by label. Every asynchronous step is
 * awaited with until and checked against the server's bindings table. ChildrenAppTest gives
 * subclasses a PNG payload, a way to bind a child through the api, a replay of a preview surface's
 * lifecycle and a depth-first view search.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.support.v7.widget.RecyclerView
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.ui.BindStudentActivity
import com.torsalix.publicfamily.ui.ChildrenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** AppTest with the view, api and binding helpers of the children, face, guardian and old-screen tests. */
abstract class ChildrenAppTest : AppTest() {
    /** A 1x1 PNG, the picture a camera or the album hands over. */
    val png: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")


    /** [parent] logs in and binds [child] to the class of invite code 320201 through the app's api. */
    fun boundChild(parent: String, child: String): Student {
        // The api calls below go out under unionid, the parent this login stores.
        storedLogin(parent)
        val api = restDao
        // Takes the first class the invite code matches; its class, grade and school ids are what
        // bindStudent needs.
        val c = call(api.getClassByInviteCode(unionid, "320201")).data[0]
        // A failed binding stops the test here rather than later at the name lookup.
        assertTrue(call(api.bindStudent(unionid, child, c.classid, c.gradeid, c.schoolid, "妈妈", "13800000000")).success)
        // first throws if no bound student carries the child's name; if two do, the earliest
        // listed is returned.
        return call(api.getBoundStudents(unionid)).data.first { it.name == child }
    }

    /** The preview surface is made, goes with the app to the background, and comes back. */
    fun SurfaceView.leaveAndComeBack() {
        // Delegates every SurfaceHolder method to the view's own holder except getSurface, which
        // hands out a new Surface on a detached SurfaceTexture, so callbacks that read the surface
        // get a real object.
        val holder = object : SurfaceHolder by this.holder { override fun getSurface() = Surface(SurfaceTexture(false)) }
        // These are the callbacks the screen registered on the view's holder; each is driven with
        // the wrapped holder.
        val callbacks = shadowOf(this).fakeSurfaceHolder.callbacks
        // Created, destroyed, created again: every callback sees the whole sequence in this order,
        // as when the app leaves for the background and returns.
        callbacks.forEach { it.surfaceCreated(holder) }
        callbacks.forEach { it.surfaceDestroyed(holder) }
        callbacks.forEach { it.surfaceCreated(holder) }
    }

    /** The first view of type [T] under this one. */
    inline fun <reified T : View> View.find(): T? = find(T::class.java)

    /**
     * Pre-order depth-first search: the view itself is checked before its children, and children
     * left to right, so the first match in layout order wins. A leaf of another type gives null.
     */
    fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }
}

/** Job 14: my children — bind by invite code, choose the current child, unbind. */
class ChildrenTest : ChildrenAppTest() {
    /**
     * Rows of the server's bindings table for the logged-in parent, in table order; read again on
     * each call so until loops see new rows.
     */
    private fun bindings() = server.table("bindings").filter { it.text("unionid") == unionid }

    @Test
    fun bindChooseAndUnbind() {
        // 李小红 is bound before the screen opens, so the list starts with one child.
        boundChild("陈爸爸", "李小红")
        // Emptied before the screen is built, so the list shown comes from what the screen loads
        // at start.
        cacheBindStudents.clear()
        val children = Robolectric.buildActivity(ChildrenActivity::class.java).setup().get()
        var rows: RecyclerView? = null
        fun row(i: Int): View {
            // Waits until the RecyclerView has been found and has a laid-out holder for position
            // i; once found, rows is reused.
            until("row $i") { rows = rows ?: children.window.decorView.find(); rows!!.findViewHolderForAdapterPosition(i) != null }
            return rows!!.findViewHolderForAdapterPosition(i)!!.itemView
        }
        row(0).performClick() // the "添加子女" row
        // The click must have started BindStudentActivity for a result; the request is kept so the
        // answer can be fed back with receiveResult.
        val req = shadowOf(children).nextStartedActivityForResult
        assertEquals(BindStudentActivity::class.java.name, req.intent.component!!.className)

        // Built from the same intent, as the system would start it.
        val bind = Robolectric.buildActivity(BindStudentActivity::class.java, req.intent).setup().get()
        bind.inviteView.setText("320201")
        bind.nameView.setText("王小明")
        bind.relationView.setText("爸爸")
        bind.phoneView.setText("13912345678")
        bind.tap("确 定")
        // A valid code first brings up a ConfirmDialog naming the school and class; nothing is
        // bound before it is confirmed.
        until("class to confirm") { ShadowDialog.getLatestDialog() is ConfirmDialog }
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.withText("实验小学\n三年级2班") != null)
        tapInDialog("确定")
        until("bound") { bind.isFinishing }
        // Rows keep the order they were added: 李小红's st2, then 王小明's st1, whose phone is checked
        // next.
        assertEquals(listOf("st2", "st1"), bindings().map { it.text("stuguid") })
        assertEquals("13912345678", bindings()[1].text("phone"))

        // Robolectric does not carry results between activities, so the bind screen's result code
        // and intent are handed to the list screen here.
        shadowOf(children).receiveResult(req.intent, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
        // Three items: the add row at position 0 plus the two children.
        until("children listed") { rows!!.adapter!!.itemCount == 3 }
        // The current child stays 李小红 until another row is chosen.
        assertEquals("李小红", app.student?.name)
        row(1).performClick() // choose 王小明
        assertEquals("王小明", app.student?.name)
        // The choice is kept under checkStudent as the chosen child's stuguid, st1 for 王小明.
        assertEquals("st1", app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).getString("checkStudent", ""))

        children.tap("编辑")
        // Edit mode makes each row's 删除 label visible; the wait is on row 1's.
        until("edit mode") { row(1).withText("删除")!!.visibility == View.VISIBLE }
        // performClick returns true only when a click listener ran.
        assertTrue(row(1).withText("删除")!!.performClick())
        until("unbound") { bindings().size == 1 }
        // Unbinding 王小明 removed st1, leaving 李小红's st2.
        assertEquals("st2", bindings()[0].text("stuguid"))
        // Two items: the add row and 李小红.
        until("list reloaded") { rows!!.adapter!!.itemCount == 2 }
        assertEquals(Activity.RESULT_OK, shadowOf(children).resultCode)
    }

    @Test
    fun unknownInviteCodeIsRefused() {
        // No child is bound beforehand, and the bind screen is opened on its own without a
        // starting intent.
        storedLogin("许妈妈")
        val bind = Robolectric.buildActivity(BindStudentActivity::class.java).setup().get()
        bind.inviteView.setText("999999")
        bind.nameView.setText("王小明")
        bind.relationView.setText("妈妈")
        bind.phoneView.setText("13912345678")
        bind.tap("确 定")
        // The code matches no class, so the screen answers with the 邀请码无效 toast instead of a
        // dialog.
        until("refusal") { ShadowToast.getTextOfLatestToast() == "邀请码无效" }
        // No confirm dialog appears, the screen stays open and no binding is written.
        assertFalse(ShadowDialog.getLatestDialog() is ConfirmDialog)
        assertFalse(bind.isFinishing)
        assertTrue(bindings().isEmpty())
    }
}
