/*
 * Exercises the class circle feed end to end. Each test logs a parent in, binds a pupil and writes
 * posts, likes and comments straight through the app's api, then opens MainActivity on its circle
 * tab and drives it by tapping texts, dragging and scrolling. Assertions read both the
 * CircleFragment's adapter data and the server's circles, likes, comments and notices tables. bind
 * must run before post, since it sets me and kid. Every screen opened through open is torn down in
 * reverse order after each test.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.GridView
import android.widget.TextView
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.torsalix.publicfamily.circle.CircleAdapter
import com.torsalix.publicfamily.circle.CircleInfo
import com.torsalix.publicfamily.ui.CircleDetailActivity
import com.torsalix.publicfamily.ui.CircleEditActivity
import com.torsalix.publicfamily.ui.CircleNewestActivity
import com.torsalix.publicfamily.ui.MainActivity
import com.torsalix.publicfamily.ui.fragment.CircleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Base64

/** Jobs 19-24: the class circle feed, likes, comments, deleting and publishing posts, the newest messages. */
class CircleTest : AppTest() {
    /**
     * Each read builds a new, empty AppDataSource and takes its api.
     */
    private val api get() = object : AppDataSource {}.api
    /**
     * Set by bind; post and the assertions read them, so bind has to come first in each test.
     */
    private lateinit var me: String
    private lateinit var kid: Student
    /**
     * Author of the other parent's posts, likes and comments.
     */
    private val other = "oU-other-parent"
    /**
     * Controllers of the screens opened through open, in opening order.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /** Screens of this test leave the app's event bus, so later tests' events don't reach them. */
    @After
    fun closeScreens() = opened.asReversed().forEach { it.pause().stop().destroy() }

    /**
     * The controller is recorded before setup runs, so it is in the list for teardown even if
     * setup throws.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): A =
            Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().get()

    /** Logs in as [nickname] and binds a pupil of the class with [invite] through the app's api. */
    private fun bind(nickname: String, invite: String = "320201", pupil: String = "王小明") {
        storedLogin(nickname)
        // Read back from the app's preferences, where storedLogin left it; the api calls below use
        // it as this parent's id.
        me = app.getSharedPreferences(AppConfig.PREFS_NAME, 0).getString("unionid", "")!!
        // The shared client may hold a token fetched for an earlier test's parent: take this parent's, as the app does.
        TokenHolder.setToken(call(api.requestToken(me)))
        // kid carries the class, grade and school ids the invite code maps to; post uses its
        // schoolid and classid.
        kid = call(api.getClassByInviteCode(me, invite)).data[0]
        assertTrue(call(api.bindStudent(me, pupil, kid.classid, kid.gradeid, kid.schoolid, "妈妈", "13800000000")).success)
    }

    /** A post of [userid] in the pupil's class; returns its guid. */
    private fun post(text: String, userid: String = other, name: String = "李爸爸", pics: String = ""): String =
            call(api.publishCircle(CircleInfo().apply { msgContent = text; this.name = name; this.pics = pics; pic = "" },
                    kid.schoolid, kid.classid, userid)).guid

    /** The main screen on its class circle tab, once the feed shows posts. */
    private fun feed(): CircleFragment {
        val main = open(MainActivity::class.java)
        // The tab is clicked only once app.student is set.
        until("bound pupil") { app.student != null }
        // Child 1 of tabsLayout is the class circle tab.
        main.tabsLayout.getChildAt(1).performClick()
        until("feed") { main.circleFrag.hasCircleItems() }
        // hasCircleItems can turn true before the rows are laid out; settle lets the layout pass
        // run.
        settle()
        return main.circleFrag
    }

    /** Lets pending layout passes run. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The list behind the adapter; its first element is the newest post.
     */
    private val CircleFragment.items get() = (recyclerView.adapter as CircleAdapter).getDatas()

    /** The shown row at adapter position [pos] (1: the newest post, below the header). */
    private fun row(frag: CircleFragment, pos: Int = 1): View {
        // Scrolling first makes the RecyclerView lay out a holder for pos;
        // findViewHolderForAdapterPosition gives null for rows not laid out, and !! then fails.
        frag.recyclerView.scrollToPosition(pos)
        settle()
        return frag.recyclerView.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Texts of the visible TextViews under [v]. */
    private fun texts(v: View): List<String> = when {
        // A hidden subtree gives no texts, so labels the app hides are never matched.
        v.visibility != View.VISIBLE -> emptyList()
        // Depth-first in child order, so the texts follow layout order; take(2) and index 1 in the
        // tests rely on this.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * The first visible TextView, in depth-first order, whose whole text equals text; null if
     * there is none.
     */
    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Pictures shown in the photo grid under [v]. */
    private fun photos(v: View): Int = if (v is GridLayout) v.childCount else (v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { photos(g.getChildAt(it)) } } ?: 0

    /**
     * The text is the assertion message when no click listener runs; a missing view fails earlier
     * at !!.
     */
    private fun click(v: View, text: String) = assertTrue(text, find(v, text)!!.performClick())

    /** A finger drag on the feed's refresh layout from [fromY] to [toY]. */
    private fun drag(frag: CircleFragment, fromY: Float, toY: Float) {
        settle()
        // Down, move and up all share down time t; the move is stamped 50 ms later and the up 60
        // ms later, all at x 100.
        val t = SystemClock.uptimeMillis()
        frag.smartRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        frag.smartRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100f, toY, 0))
        frag.smartRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100f, toY, 0))
    }

    /** Scrolls the feed to its end, which asks for the next page. */
    private fun scrollToEnd(frag: CircleFragment) {
        settle()
        // Scrolls 400 px at a time until the list cannot move further down, so the last row is
        // reached.
        while (frag.recyclerView.canScrollVertically(1)) frag.recyclerView.scrollBy(0, 400)
    }

    @Test
    fun feedShowsPhotosLikesCommentsUnreadAndRefreshes() {
        bind("圈妈妈")
        // My own post is older than theirs, so theirs becomes the newest row.
        val mine = post("我的第一条", me, "圈妈妈")
        // A like on my post gives me one notice, which the unread bar counts.
        call(api.addLike(other, "", "李爸爸", mine))
        val photo = "http://server.example:9207/upload/avatar.png"
        // Two picture urls, comma-joined, are expected as two children of the photo grid.
        val theirs = post("春游照片", pics = "$photo,$photo")
        call(api.addLike(other, "", "李爸爸", theirs))
        call(api.addComment("真棒", "", "李爸爸", other, theirs, "", ""))
        val frag = feed()
        assertEquals("王小明的班级圈", frag.titleView.text.toString())
        // Position 0 is the header that holds the unread bar.
        until("unread bar") { texts(row(frag, 0)).contains("1条新消息") }
        val shown = row(frag)
        // The newest row shows the author and then the post text.
        assertEquals(listOf("李爸爸", "春游照片"), texts(shown).take(2))
        // The liker's name and the comment line 李爸爸: 真棒 are both shown.
        assertTrue(texts(shown).containsAll(listOf("李爸爸", "李爸爸: 真棒")))
        assertEquals(2, photos(shown))

        // Posted after the feed loaded, so it can only show up after a refresh.
        val later = post("新的一条")
        // The list must be at its top for a downward drag to pull a refresh; here it runs from y
        // 100 to 600.
        frag.recyclerView.scrollToPosition(0)
        drag(frag, 100f, 600f)
        until("refreshed feed") { frag.items.first().id == later }
    }

    @Test
    fun pagingEndsAfterTheLastPost() {
        bind("翻页爸爸", "110105", "张小刚")
        fun total() = server.table("circles").count { it.text("classid") == kid.classid }
        // Tops the class up to 21 posts; if the class already holds more, repeat gets a count of
        // zero or less and posts none.
        repeat(21 - total()) { post("第${it}条") }
        val all = total() // 21 to 40: two pages of 20
        val frag = feed()
        // The first page holds 20 posts.
        assertEquals(20, frag.items.size)
        // the first try at page 2 fails; scrolling to the end again asks for it once more
        server.down += "classcircle/getQueryList"
        scrollToEnd(frag)
        until("page 2 failed") { !frag.isLoading }
        // pageNo stays 1 after the failed load, so the same page is asked for again.
        assertEquals(1, frag.pageNo)
        server.down.clear()
        // Scrolling back up first lets the next scroll to the end reach the last row anew.
        frag.recyclerView.scrollBy(0, -400)
        scrollToEnd(frag)
        until("second page") { frag.items.size == all }
        scrollToEnd(frag)
        // With at most 40 posts, page 3 brings none; pageNo reaches 3 and loading ends.
        until("third page asked") { frag.pageNo == 3 && !frag.isLoading }
        assertEquals(all, frag.items.size)
        // single fails unless exactly one ClassicsFooter child exists; it must be gone once no
        // more pages come.
        val footer = (0 until frag.smartRefreshLayout.childCount).map { frag.smartRefreshLayout.getChildAt(it) }.single { it is ClassicsFooter }
        assertEquals(View.GONE, footer.visibility)
        // No post was loaded twice across pages.
        assertEquals(all, frag.items.map { it.id }.distinct().size)
    }

    @Test
    fun likeAndUnlikeChangeTheLikers() {
        bind("点赞妈妈")
        val theirs = post("运动会")
        val frag = feed()
        click(row(frag), "赞")
        until("like stored") { server.table("likes").any { it.text("circle") == theirs && it.text("userid") == me } }
        until("liker shown") { texts(row(frag)).contains("点赞妈妈") }
        // After the like, the row's like control reads 取消.
        click(row(frag), "取消")
        until("like removed") { server.table("likes").none { it.text("circle") == theirs } }
        // Once unliked, the liker's name leaves the row and the label returns to 赞.
        until("liker gone") { !texts(row(frag)).contains("点赞妈妈") && texts(row(frag)).contains("赞") }
    }

    @Test
    fun commentWithFaceReplyAndDeleteOwnComments() {
        bind("评论妈妈")
        val theirs = post("画展")
        call(api.addComment("欢迎来看", "", "李爸爸", other, theirs, "", ""))
        val frag = feed()
        // 评论 opens the input bar with the generic hint.
        click(row(frag), "评论")
        assertEquals(View.VISIBLE, frag.edittextbody.visibility)
        assertEquals("请输入发表内容(500字以内)", frag.editText.hint.toString())
        frag.editText.setText("好看")
        frag.faceImageView.performClick()
        settle()
        val faces = frag.viewPager.getChildAt(0) as GridView
        // The first face on the picker's first page is added after the typed text and is stored as
        // [smile].
        faces.performItemClick(faces.getChildAt(0), 0, 0)
        frag.sendIv.performClick()
        // Sending hides the input bar before the server has answered.
        assertEquals(View.GONE, frag.edittextbody.visibility)
        until("comment stored") { server.table("comments").any { it.text("userid") == me && it.text("comment") == "好看[smile]" } }

        // Tapping another parent's comment turns the input into a reply to that parent.
        click(row(frag), "李爸爸: 欢迎来看")
        assertEquals("回复：李爸爸", frag.editText.hint.toString())
        frag.editText.setText("谢谢")
        frag.sendIv.performClick()
        // The reply is stored with replayid set to the user it answers.
        until("reply stored") { server.table("comments").any { it.text("replayid") == other && it.text("comment") == "谢谢" } }
        until("reply shown") { texts(row(frag)).contains("评论妈妈 回复 李爸爸: 谢谢") }

        // The face shows in the comment line as U+FFFC, the object replacement character, where
        // [smile] was stored. Tapping one's own comment opens an AlertDialog whose positive button
        // deletes it.
        for (line in listOf("评论妈妈: 好看\uFFFC", "评论妈妈 回复 李爸爸: 谢谢")) {
            click(row(frag), line)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            until("$line deleted") { !texts(row(frag)).contains(line) }
        }
        // Only the other parent's comment is left on the post.
        assertEquals(listOf(other), server.table("comments").filter { it.text("circle") == theirs }.map { it.text("userid") })
    }

    @Test
    fun deleteOwnPost() {
        bind("删帖爸爸")
        val theirs = post("别人的")
        val mine = post("我要删掉", me, "删帖爸爸")
        val frag = feed()
        // Row 2 is the other parent's post, which offers no 删除.
        assertNull(find(row(frag, 2), "删除"))
        click(row(frag), "删除")
        // Confirms in the dialog the tap opened.
        ShadowDialog.getLatestDialog().let { click(it.window!!.decorView, "确定") }
        until("post deleted") { frag.items.none { it.id == mine } }
        assertTrue(server.table("circles").none { it.text("guid") == mine })
        // The other parent's post becomes the newest.
        assertEquals(theirs, frag.items.first().id)
    }

    @Test
    fun publishPostWithPictures() {
        bind("发布妈妈")
        // One post exists so that feed's wait for items can end.
        post("先有一条")
        val frag = feed()
        frag.addView.performClick()
        // addView starts CircleEditActivity with a plain startActivity.
        val next = shadowOf(frag.activity).nextStartedActivity
        assertEquals(CircleEditActivity::class.java.name, next.component!!.className)
        val edit = open(CircleEditActivity::class.java, next)
        edit.editView.setText("今天的手工")
        edit.addImageView.performClick()
        // The picture picker is started for a result; its answer is given below with
        // receiveResult.
        val picker = shadowOf(edit).nextStartedActivityForResult
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
        // Two PNG files written to the cache dir come back as the selection under select_result.
        val paths = (1..2).map { File(app.cacheDir, "hand$it.png").apply { writeBytes(png) }.path }
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("select_result", ArrayList(paths)))
        assertEquals(2, edit.imageLayout.childCount)
        // Uploads fail while UploadImageServlet is listed; the publish button must come back
        // enabled so the user can try again.
        server.down += "UploadImageServlet"
        edit.okBtn.performClick()
        until("a failed upload gives the button back") { edit.okBtn.isEnabled }
        server.down.clear()
        // The second tap goes out with uploads working.
        edit.okBtn.performClick()
        until("post published") { edit.isFinishing }
        // The new post is the last row of the circles table.
        val saved = server.table("circles").last()
        assertEquals(me, saved.text("userid"))
        // pics holds two comma-joined urls, one per uploaded picture.
        assertEquals(2, saved.text("pics").split(",").size)
        until("feed refreshed") { frag.items.first().id == saved.text("guid") }
        // Index 1 of the row's texts is the post text, after the author's name.
        assertEquals("今天的手工", texts(row(frag))[1])
        assertEquals(2, photos(row(frag)))
    }

    @Test
    fun newestMessagesClearUnreadAndOpenThePost() {
        bind("消息妈妈")
        val mine = post("我家的猫", me, "消息妈妈")
        post("别的帖子")
        call(api.addLike(other, "", "李爸爸", mine))
        // A like and a comment on my own post give me two notices.
        call(api.addComment("好可爱", "", "李爸爸", other, mine, "", ""))
        val frag = feed()
        until("unread bar") { find(row(frag, 0), "2条新消息") != null }
        click(row(frag, 0), "2条新消息")
        val next = shadowOf(frag.activity).nextStartedActivity
        val newest = open(CircleNewestActivity::class.java, next)
        until("rows") { newest.container.childCount == 4 }
        val rows = texts(newest.container)
        assertTrue(rows.toString(), rows.containsAll(listOf("李爸爸", "好可爱", "我家的猫")))
        // Opening the list clears my notices on the server, and the feed's unread bar goes away
        // with them.
        until("unread cleared") { server.table("notices").none { it.text("touserid") == me } && find(row(frag, 0), "2条新消息") == null }

        // The first notice row opens the post's detail screen and passes its guid.
        newest.container.getChildAt(0).performClick()
        val detailIntent = shadowOf(newest).nextStartedActivity
        assertEquals(mine, detailIntent.getStringExtra("guid"))
        val detail = open(CircleDetailActivity::class.java, detailIntent)
        settle()
        // The detail screen holds exactly one fragment, a CircleFragment.
        val one = detail.supportFragmentManager.fragments.single() as CircleFragment
        until("the post alone") { one.hasCircleItems() }
        assertEquals(listOf(mine), one.items.map { it.id })
        // Here the post sits at position 0, with no header above it.
        assertTrue(texts(row(one, 0)).contains("我家的猫"))
    }
}
