/*
 * Drives MainActivity's class tab and the message detail, video and homework screens under
 * Robolectric, on a screen 1200dp tall. TabsTest binds children through restDao's blocking calls
 * and opens screens through controllers that it tears down after each test. Its view-tree helpers
 * flatten a view, gather non-empty texts, tap by text by climbing to a clickable parent, and send
 * touch drags. The tests compare IndexFragment's data list and the server's records, switch the
 * current child, page through messages across a failed request, and check voice and video playback
 * through ShadowMediaPlayer.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.torsalix.publicfamily.ui.HomeWorkActivity
import com.torsalix.publicfamily.ui.MainActivity
import com.torsalix.publicfamily.ui.MsgDetailActivity
import com.torsalix.publicfamily.ui.VideoPlayActivity
import com.torsalix.publicfamily.ui.WebActivity
import com.torsalix.publicfamily.ui.fragment.IndexFragment
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** A parent with children bound through the app's api, the main screen, and view-tree helpers. */
@Config(qualifiers = "h1200dp")
abstract class TabsTest : AppTest() {
    /**
     * Controllers opened through open, destroyed in opening order after each test.
     */
    private val opened = mutableListOf<ActivityController<*>>()


    /** Logs [parent] in and binds [children] to the class of invite code 320201; returns their guids. */
    fun bound(parent: String, vararg children: String): List<String> {
        storedLogin(parent)
        // toBlocking().first() waits for each call's first emission, so the bindings exist before
        // any screen opens.
        val dao = restDao.restDao!!
        val cls = dao.getClassList(unionid, "320201").toBlocking().first().data[0]
        // Children are bound in argument order and their guids returned in that order, so callers
        // can destructure them by position.
        return children.map { dao.bindStudent(unionid, it, cls.classid, cls.gradeid, cls.schoolid, "妈妈", "13800138000").toBlocking().first().data }
    }

    /**
     * The controller is recorded only after setup has succeeded.
     */
    fun <T : Activity> open(c: ActivityController<T>): T = c.setup().get().also { opened += c }

    /** MainActivity once the personal tab has chosen the child and the class tab shows its messages. */
    fun main(): MainActivity = open(Robolectric.buildActivity(MainActivity::class.java)).also { m ->
        until("class tab") { !m.indexFrag.isHidden && (m.indexFrag as IndexFragment).dataList.isNotEmpty() }
    }

    @After
    fun closeScreens() = opened.forEach { it.pause().stop().destroy() }

    /**
     * Pre-order list of this view and every descendant, hidden ones included.
     */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Texts of every TextView in tree order, empty ones dropped; visibility is not checked.
     */
    fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /** Taps [text] the way a finger would: the nearest view that listens for clicks. */
    fun View.tap(text: String) {
        // first throws if no TextView has exactly this text.
        var v = all().first { it is TextView && it.text.toString() == text }
        // Climbs parents until one has a click listener; the cast fails if it reaches a parent
        // that is not a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        // Down, a move to the midpoint, a move to the end and up, all stamped with the same time
        // t; each event is recycled after dispatch.
        for ((a, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x0, y0), Triple(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2),
                Triple(MotionEvent.ACTION_MOVE, x1, y1), Triple(MotionEvent.ACTION_UP, x1, y1)))
            MotionEvent.obtain(t, t, a, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }
}

/** Jobs 5-7: the class tab, message detail with voice and video, homework. */
class ClassTabTest : TabsTest() {
    fun IndexFragment.rows() = dataList.map { it.guid }

    @Test
    fun messagesPullToRefreshAndSwipeDelete() {
        bound("孙妈妈", "孙小雨")
        val index = main().indexFrag as IndexFragment
        // The header names the first bound child, the one chosen as current.
        assertEquals("孙小雨", index.nameView.text.toString())
        until("rows") { index.recyclerView.childCount == 5 }
        assertEquals(listOf("m6", "m5", "m2", "m3", "m1"), index.rows())
        // texts() ignores visibility, so the closed swipe menu's 删除 is listed with the row's
        // texts.
        assertEquals(listOf("系统消息", "置顶", "校园开放日：欢迎家长参观校园", "删除"), index.recyclerView.getChildAt(0).texts())
        // swipe the 家长会 row left and tap 删除
        val row = index.recyclerView.getChildAt(3) as SwipeMenuLayout
        assertTrue(row.texts().contains("家长会通知：本周五下午召开家长会"))
        // A right-to-left drag across the row opens its swipe menu.
        drag(row, row.width - 10f, 30f, 10f, 30f)
        row.tap("删除")
        until("row removed") { index.rows() == listOf("m6", "m5", "m2", "m1") }
        // pulling down reloads page 1: the server keeps the message hidden for this parent
        index.dataList.clear()
        // A downward drag of 390 px on the refresh layout.
        drag(index.refreshLayout, 100f, 10f, 100f, 400f)
        until("reloaded") { index.rows() == listOf("m6", "m5", "m2", "m1") }
    }

    @Test
    fun switchingChildReloadsForIt() {
        // Destructuring takes the second guid, that of 钱小二.
        val (_, second) = bound("钱爸爸", "钱小一", "钱小二")
        val main = main()
        val index = main.indexFrag as IndexFragment
        assertEquals("钱小一", index.nameView.text.toString())
        index.nameView.performClick()
        // Tapping the name opens a popup listing the bound children.
        assertTrue(index.studentPop!!.isShowing)
        index.studentPop!!.contentView.tap("钱小二")
        until("header switched") { index.nameView.text.toString() == "钱小二" }
        // Both the app's current student and the fragment's checkStudent follow the choice.
        assertEquals(second, app.student!!.guid)
        assertEquals(second, index.checkStudent)
    }

    @Test
    fun scrollingToTheEndOfAFullPageLoadsTheNext() {
        val (guid) = bound("李妈妈", "李小三")
        server.setPaid(guid)
        // After these saves the first page holds 21 entries, and page 2 adds 5 more for 26 in all.
        repeat(21) {
            restDao.restDao!!.saveMessage(mapOf("type" to "1", "msg" to "留言$it", "adduser" to unionid, "addusername" to "李妈妈", "classid" to "c1",
                    "schoolid" to "1", "stuguid" to guid, "stuname" to "李小三", "url" to "", "voicelen" to "")).toBlocking().first()
        }
        val index = main().indexFrag as IndexFragment
        until("first page") { index.dataList.size == 21 && index.recyclerView.childCount > 0 }
        // the first try at page 2 fails; scrolling to the end again asks for it once more
        server.down += "getInfo/getNotice.json"
        // A scroll far past the end reaches the last row and asks for page 2.
        index.recyclerView.scrollBy(0, 100_000)
        // pageNo is back at 1 after the failed load.
        until("page 2 failed") { index.pageNo == 1 }
        server.down.clear()
        // Scrolling back up a little lets the next scroll cross the end again.
        index.recyclerView.scrollBy(0, -200)
        index.recyclerView.scrollBy(0, 100_000)
        until("second page") { index.dataList.size == 26 }
        assertEquals(2, index.pageNo)
    }

    @Test
    fun rowsOpenDetailWhichMarksRead() {
        bound("吴妈妈", "吴小花")
        val main = main()
        val index = main.indexFrag as IndexFragment
        // Reads page 1 of getNotice for this child again on each call and gives its cnt.
        val unread = { restDao.restDao!!.getNotice(unionid, "c1", "1", "吴小花", 1, 20).toBlocking().first().cnt }
        assertEquals(4, unread())
        until("rows") { index.recyclerView.childCount == 5 }
        index.recyclerView.tap("校园开放日：欢迎家长参观校园")
        // The open-day row opens WebActivity rather than the detail screen.
        assertEquals(WebActivity::class.java.name, nextScreen(main))
        index.recyclerView.tap("数学作业：完成练习册第12页")
        val intent = shadowOf(main).nextStartedActivity
        val detail = open(Robolectric.buildActivity(MsgDetailActivity::class.java, intent))
        assertTrue(detail.window.decorView.texts().containsAll(listOf("赵老师", "数学作业：完成练习册第12页")))
        // Opening the detail marks that message read on the server, so the count drops from 4 to
        // 3.
        until("marked read") { unread() == 3 }
    }

    @Test
    fun voiceAndVideoDownloadAndPlay() {
        storedLogin("冯妈妈")
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every media source the shadow player opens reports a 3000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Each created MediaPlayer's shadow is collected in creation order.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // FileDownloader connects directly (no proxy), so the files are named by the stand-in's own address
        val file = "http://127.0.0.1:${server.port()}/upload/avatar.png"
        // One file serves as the voice, the video and the thumbnail.
        val msg = ClassMessage().apply { guid = "v1"; selkey = "v1"; type = "8"; addusername = "李老师"; voice = file; volicelen = "3"; video = file; videosmallimg = file }
        val detail = open(Robolectric.buildActivity(MsgDetailActivity::class.java, Intent(app, MsgDetailActivity::class.java).putExtra("info", msg)))
        // The voice button reads volicelen followed by S, here 3 S.
        detail.window.decorView.tap("3 S")
        until("voice playing") { detail.player?.isPlaying == true }
        // Exactly one player was created, and it plays the downloaded copy in voiceDir.
        assertEquals(DataSource.toDataSource(AppConfig.voiceDir() + "avatar.png"), players.single().dataSource)
        // the video thumbnail opens the player screen
        detail.window.decorView.all().first { it is RelativeLayout && it.hasOnClickListeners() }.performClick()
        val play = open(Robolectric.buildActivity(VideoPlayActivity::class.java, shadowOf(detail).nextStartedActivity))
        assertEquals(file, play.mPath)
        val view = play.mVideoView!!
        // Robolectric makes no surface itself, so surfaceCreated is sent by hand for the video
        // view to start.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(view.holder) }
        until("video playing") { view.isPlaying() }
        // The video plays from its copy in the download dir, on the newest player.
        assertEquals(DataSource.toDataSource(AppConfig.getDownloadDir() + "avatar.png"), players.last().dataSource)
        // The loading view is hidden once playback starts.
        assertEquals(View.GONE, play.mLoading!!.visibility)
    }

    /** The detail screen of a teacher's message with a 1 s voice that the stand-in serves. */
    fun voiceDetail(guid: String) = Robolectric.buildActivity(MsgDetailActivity::class.java, Intent(app, MsgDetailActivity::class.java).putExtra("info",
            ClassMessage().apply { this.guid = guid; selkey = guid; type = "8"; addusername = "李老师"; voice = "http://127.0.0.1:${server.port()}/upload/avatar.png"; volicelen = "1" }))

    @Test
    fun voiceTappedOffWhileDownloadingStaysSilent() {
        storedLogin("蒋妈妈")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val detail = open(voiceDetail("v2"))
        detail.window.decorView.tap("1 S")
        detail.window.decorView.tap("1 S") // off again before the voice has arrived
        // Waits for the file to land before timing the callbacks that follow it.
        until("downloaded") { File(AppConfig.voiceDir() + "avatar.png").exists() }
        val later = System.currentTimeMillis() + 1500
        // A further 1.5 s of wall time passes; player must still be null, so the second tap kept
        // the voice from playing.
        until("the download's last callback") { System.currentTimeMillis() > later }
        assertNull(detail.player)
    }

    @Test
    fun closingTheMessageReleasesItsVoice() {
        storedLogin("韩妈妈")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val screen = voiceDetail("v3").setup()
        screen.get().window.decorView.tap("1 S")
        until("voice playing") { screen.get().player?.isPlaying == true }
        val player = screen.get().player!!
        // ✕ is tapped before the screen is destroyed; the player must then be in END, the state a
        // released player is in.
        screen.get().tap("✕")
        screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun videoThatFailsToDownloadClosesWithAMessage() {
        storedLogin("卫妈妈")
        val play = open(Robolectric.buildActivity(VideoPlayActivity::class.java,
                Intent(app, VideoPlayActivity::class.java).putExtra("path", "http://127.0.0.1:${server.port()}/upload/gone.mp4")))
        // This url fails to download, so the screen finishes and shows the 视频加载失败 toast.
        until("closed") { play.isFinishing }
        assertEquals("视频加载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeworkGroupedByDayOpensDetail() {
        bound("郑妈妈", "郑小军")
        val main = main()
        main.indexFrag.view!!.tap("回家作业")
        val homework = open(Robolectric.buildActivity(HomeWorkActivity::class.java, shadowOf(main).nextStartedActivity))
        val texts = homework.window.decorView.texts()
        // Only the 更早些 group header appears: no homework falls on today, yesterday or the day
        // before.
        assertEquals(listOf("更早些"), texts.filter { it in setOf("今天", "昨天", "前天", "更早些") })
        // Two homework titles, with the 课后作业 label left out.
        assertEquals(listOf("数学作业", "语文作业"), texts.filter { it.endsWith("作业") && it != "课后作业" })
        homework.window.decorView.tap("语文作业")
        // Tapping 语文作业 hands its ClassMessage, guid m1, to the next screen under info.
        assertEquals("m1", (shadowOf(homework).nextStartedActivity.getSerializableExtra("info") as ClassMessage).guid)
    }
}
