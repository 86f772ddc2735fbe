/*
 * Gives tests a logged-in parent with a current child, and tests the leave screens on top of that.
 * bindChild logs in, stores a fresh token, finds a class by invite code and binds a pupil through
 * restDao. loadChild then reloads the bound list and sets app.student, which the leave screens
 * read. LeaveTest fills the form through its real views and dialogs, follows the reasons screen
 * and the image picker by feeding their results back, and checks what the server stored. It also
 * covers the form's refusals and the history list with cancel.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.torsalix.publicfamily.adapter.LeaveAdapter
import com.torsalix.publicfamily.ui.LeaveListActivity
import com.torsalix.publicfamily.ui.LeaveReasonActivity
import com.torsalix.publicfamily.ui.LeaveRegActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

/** A parent logged in with one child bound through the app's own api, the child made current as PersonalFragment does. */
abstract class WithChildTest : AppTest() {

    /** Logs in as [parent], binds the pupil [child] to the class with invite code 320201 and makes the child current. */
    fun bindChild(parent: String, child: String): Student {
        storedLogin(parent)
        // This parent's token, as MsgNewFragment fetches it (MyApp's 401 refresher stays tied to the JVM's first MyApp).
        TokenHolder.setToken(call(restDao.requestToken(unionid)))
        // The invite code must match at least one class; otherwise first() throws and the test
        // fails at setup.
        val cls = call(restDao.getClassByInviteCode(unionid, "320201")).data.first()
        // The class, grade and school ids all come from the class just looked up, so the pupil is
        // bound into that class.
        call(restDao.bindStudent(unionid, child, cls.classid, cls.gradeid, cls.schoolid, "妈妈", "13800000000"))
        return loadChild(child)
    }

    /** Reloads the bound children (getBindInfo) and makes [child] the current one. */
    fun loadChild(child: String): Student {
        // This throws if no bound child has this name. If two children share a name, the first in
        // the server's order becomes current.
        app.student = call(restDao.getBoundStudents(unionid)).data.first { it.name == child }
        return app.student!!
    }
}

/** Jobs 8 and 9: the leave form (type, 病假 reasons, dates, days, pictures) → apply.json → history; history cards and cancel. */
class LeaveTest : WithChildTest() {
    /**
     * The month is zero-based, as in DatePickerDialog.updateDate, so the default 2 is the third
     * month. The row is found by its label text and clicked through the label's parent.
     */
    private fun pickDate(reg: LeaveRegActivity, row: String, day: Int, month: Int = 2, year: Int = 2030) {
        (reg.window.decorView.withText(row)!!.parent as View).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands its button click on through the looper
    }

    /**
     * Writes fixed image bytes to a cache file named after name and returns its path. Calling it
     * again with the same name overwrites that file.
     */
    private fun picture(name: String) = File(app.cacheDir, "$name.png").apply {
        writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
    }.path

    @Test
    fun sickLeaveWithTwoPicturesIsStoredAndOpensHistory() {
        val child = bindChild("请假妈妈", "请假小宝")
        val reg = Robolectric.buildActivity(LeaveRegActivity::class.java).setup().get()
        (reg.leaveTypeView.parent as View).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // 病假 asks for the reasons
        val ask = shadowOf(reg).nextStartedActivity
        val reasons = Robolectric.buildActivity(LeaveReasonActivity::class.java, ask).setup().get()
        // The reason boxes appear only after a load, so the test waits for them before ticking the
        // first box of each grid.
        until("reasons") { reasons.typeGridLayout.childCount > 0 }
        (reasons.gridLayout.getChildAt(0) as CheckBox).performClick()
        (reasons.typeGridLayout.getChildAt(0) as CheckBox).performClick()
        reasons.okBtn.performClick()
        // The reasons screen's own result code and intent are handed back to the form, as the
        // system would do when that screen finishes.
        shadowOf(reg).receiveResult(ask, shadowOf(reasons).resultCode, shadowOf(reasons).resultIntent)
        // Month 11 day 31, then month 0 day 2 of the next year: counted with both ends included,
        // that spans three days, which the form must show as 3天.
        pickDate(reg, "开始时间", 31, 11)
        pickDate(reg, "结束时间", 2, 0, 2031)
        assertEquals("3天", reg.daysView.text.toString())
        (reg.imageLayout.parent as ViewGroup).getChildAt(1).performClick()
        shadowOf(reg).receiveResult(shadowOf(reg).nextStartedActivity, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("select_result", arrayListOf(picture("a"), picture("b"))))
        // One thumbnail appears per returned path, so there are two.
        assertEquals(2, reg.imageLayout.childCount)
        reg.remarkView.setText("发烧在家休息")
        reg.tap("提 交")
        var next: String? = null
        // Submitting is not immediate, so the test waits until the form has started another
        // screen.
        until("history") { next = nextScreen(reg); next != null }
        assertEquals(LeaveListActivity::class.java.name, next)
        val leave = server.table("leaves").last { it.text("stuguid") == child.guid }
        assertEquals("病假", leave.text("type"))
        // Reasons and illness names are compared as sets, so the order in the stored comma-joined
        // text does not matter.
        assertEquals(setOf("sy1", "il1"), leave.text("reason").split(",").toSet())
        assertEquals(setOf("发烧", "感冒"), leave.text("illname").split(",").toSet())
        assertEquals("2030-12-31 2031-01-02 3", "${leave.text("starttime")} ${leave.text("endtime")} ${leave.num("days")}")
        val pics = leave.text("pic").split(",")
        assertEquals(2, pics.size)
        // Each picture is stored as an uploaded url, and the urls are joined with commas.
        assertTrue(leave.text("pic"), pics.all { it.startsWith("http://server.example:9207/upload/") })
    }

    @Test
    fun endBeforeStartOrNoReasonIsRefused() {
        bindChild("检查妈妈", "检查小宝")
        val reg = Robolectric.buildActivity(LeaveRegActivity::class.java).setup().get()
        reg.remarkView.setText("家中有事")
        // Start on day 10 and end on day 8 of the same default month: the dates are refused first,
        // even though the remark is filled in.
        pickDate(reg, "开始时间", 10)
        pickDate(reg, "结束时间", 8)
        reg.tap("提 交")
        assertEquals("时间选择不正确", ShadowToast.getTextOfLatestToast())
        pickDate(reg, "结束时间", 11)
        // With valid dates, an empty remark is the next thing refused.
        reg.remarkView.setText("")
        reg.tap("提 交")
        assertEquals("请填写请假事由", ShadowToast.getTextOfLatestToast())
        // Neither refusal may start another screen.
        assertEquals(null, nextScreen(reg))
        (reg.leaveTypeView.parent as View).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val reasons = Robolectric.buildActivity(LeaveReasonActivity::class.java, shadowOf(reg).nextStartedActivity).setup().get()
        until("reasons") { reasons.typeGridLayout.childCount > 0 }
        reasons.okBtn.performClick() // 病假 with no reason chosen: the screen stays
        assertFalse(reasons.isFinishing)
    }

    @Test
    fun historyShowsLeaveCardsAndCancels() {
        val child = bindChild("撤假妈妈", "撤假小宝")
        // The leave is submitted directly through restDao, so the history has exactly one known
        // card to show.
        val info = LeaveInfo().apply {
            type = "事假"; illname = "事假"; reason = ""; starttime = "2030-04-01"; endtime = "2030-04-02"; days = 2
            stuguid = child.guid; stuname = child.name; unionid = this@LeaveTest.unionid; relationname = "妈妈"; remark = "走亲戚"
        }
        assertTrue(call(restDao.submitLeave(info)).success)
        val list = Robolectric.buildActivity(LeaveListActivity::class.java).setup().get()
        val rv = list.leaveListView
        // Both the adapter count and the laid-out child count must be 1, because the card is read
        // from the recycler's children.
        until("cards") { rv.adapter?.itemCount == 1 && rv.childCount == 1 }
        val card = rv.getChildAt(0)
        // Each expected text must appear somewhere in the card; 2天 comes from days = 2.
        listOf("撤假小宝的请假", "事假", "2030-04-01", "2030-04-02", "2天", "走亲戚").forEach { assertTrue(it, card.withText(it) != null) }
        val delete = (rv.getChildViewHolder(card) as LeaveAdapter.LeaveViewHolder).deleteButton!!
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        tapInDialog("确定")
        // The card leaves the list, yet the server row stays and is marked cancelled, as the last
        // line reads it back.
        until("cancelled") { rv.adapter?.itemCount == 0 }
        assertEquals("cancelled", server.table("leaves").last { it.text("stuguid") == child.guid }.text("status"))
    }
}
