/*
 * Drives the main screen's third tab under Robolectric and checks what its grid and its list open.
 * The first test taps three grid entries and checks the screen each one starts. It then feeds the
 * score page's intent to WebActivity and checks the URL the page loads. It also checks how the web
 * client answers a token request on that host and on another host, and that a pay link no app can
 * open leaves the page open. The second test checks the news titles and the URL the second item
 * opens, then makes the next news page fail.
 */
package com.torsalix.publicfamily

import com.torsalix.publicfamily.ui.LeaveRegActivity
import com.torsalix.publicfamily.ui.VideoChatViewActivity
import com.torsalix.publicfamily.ui.WebActivity
import com.torsalix.publicfamily.ui.fragment.MsgNewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 12: the school tab's app-centre menu, news list and web pages. */
class SchoolTabTest : TabsTest() {
    /**
     * Index 2 is the third tab; the cast throws if msgFrag holds a fragment of another type.
     */
    fun schoolTab(): Pair<android.app.Activity, MsgNewFragment> {
        val main = main()
        main.tabsLayout.getChildAt(2).performClick()
        return main to main.msgFrag as MsgNewFragment
    }

    @Test
    fun menuOpensLeaveVideoAndFilledWebPage() {
        val (guid) = bound("陈妈妈", "陈小乐")
        val (main, school) = schoolTab()
        until("menu") { school.gridLayout.childCount == 3 }
        school.gridLayout.tap("请假")
        assertEquals(LeaveRegActivity::class.java.name, nextScreen(main))
        school.gridLayout.tap("视频通话")
        assertEquals(VideoChatViewActivity::class.java.name, nextScreen(main))
        school.gridLayout.tap("成绩查询")
        val intent = shadowOf(main).nextStartedActivity
        // The URL joins the guid returned by bound, the name passed to it and the token
        // TokenHolder holds at this moment.
        val url = "http://school.example:9207/h5/score.html?schoolid=1&guid=$guid&name=陈小乐&classid=c1&token=${TokenHolder.getToken()!!.token}"
        assertEquals(url, intent.getStringExtra("url"))
        val web = open(Robolectric.buildActivity(WebActivity::class.java, intent))
        assertEquals(url, shadowOf(web.webView).lastLoadedUrl)
        assertTrue(web.window.decorView.texts().contains("成绩查询"))
        // the page asks for the token: only a page of the school's site gets it
        val client = shadowOf(web.webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "action://getToken"))
        assertEquals("javascript:getNewToken('${TokenHolder.getToken()!!.token}')", shadowOf(web.webView).lastLoadedUrl)
        // After the view loads another host, the same request still counts as handled but loads
        // nothing, so only the first host receives the token.
        web.webView.loadUrl("http://elsewhere.example/page.html")
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "action://getToken"))
        assertEquals("http://elsewhere.example/page.html", shadowOf(web.webView).lastLoadedUrl)
        // a pay link to a wallet app that is not installed stays on the page
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "weixin://wap/pay?prepayid=1"))
        assertTrue(!web.isFinishing)
    }

    @Test
    fun newsListOpensItsPage() {
        bound("蒋妈妈", "蒋小北")
        val (main, school) = schoolTab()
        until("news") { school.msgAdapter!!.count == 3 }
        assertEquals(listOf("读书月活动", "五一放假通知", "运动会圆满结束"), school.msgAdapter!!.newsList.map { it.title })
        // Position 1 is the second title shown; the expected URL shows that this item's id is n3.
        school.listView.performItemClick(null, 1, 0)
        assertEquals("http://portal.example:9207/schoolnews/getSchoolNews.do?id=n3", shadowOf(main).nextStartedActivity.getStringExtra("url"))
        // a next page that fails is asked for again by the next load
        server.down += "getInfo/schoolnews.json"
        school.loadNews(false)
        until("page failed") { school.pageno == 1 }
        server.down.clear()
    }
}
