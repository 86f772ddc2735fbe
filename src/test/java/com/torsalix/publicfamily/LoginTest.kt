/*
 * Holds a view finder that works by shown text, plus the login tests. ScreenText walks a view tree
 * depth-first for a TextView whose whole text matches, and can click a button in the latest
 * dialog. LoginTest runs the WeChat login from the login screen through the entry activity and
 * checks the profile fields in the app's preferences and on the server. It also checks that a
 * reused auth code stores nothing, that a 401 refreshes the token, and that logging out clears the
 * profile and token and closes the main screen.
 */
package com.torsalix.publicfamily

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torsalix.publicfamily.ui.LoginActivity
import com.torsalix.publicfamily.ui.MainActivity
import com.torsalix.publicfamily.ui.SettingActivity
import com.torsalix.publicfamily.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rx.functions.Action1

/** Finding views built in code (they carry no ids) by the text they show. */
object ScreenText {
    /** The view under [root] showing [text]. */
    fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        // Children are searched in index order through a lazy sequence, so the first depth-first
        // match is returned and the rest of the tree is not visited.
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Taps the button [text] of the dialog shown last. */
    fun tapDialog(text: String) {
        // This throws if no dialog was shown or the text is missing. The looper is then idled so
        // work posted by the click runs before the caller checks.
        find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Jobs 2, 3 and 17: WeChat login, the token and its refresh, log out. */
class LoginTest : AppTest() {
    /**
     * A getter, so the preferences are fetched again at each use.
     */
    private val prefs get() = app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun weChatLoginStoresProfileRecordsItAndOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        ScreenText.find(login.get().window.decorView, "微信登录")!!.performClick()
        val toWeChat = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, toWeChat.component?.className)
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, toWeChat).setup().get()
        // The entry screen fetches the profile and closes itself; the fields below are read only
        // once it is finishing.
        until("WeChat profile") { entry.isFinishing }
        val unionid = prefs.getString("unionid", "")!!
        assertTrue(unionid, unionid.startsWith("oU") && unionid.length > 10)
        assertTrue(prefs.getString("nickname", "")!!.startsWith("微信用户"))
        assertTrue(prefs.getString("headurl", "")!!.endsWith("/upload/avatar.png"))
        assertEquals("1", prefs.getString("sex", ""))
        assertEquals("WECHAT", prefs.getString("source", ""))

        // Pausing and resuming the login screen is what lets it move on to the main screen once
        // the profile is stored.
        login.pause().resume()
        var next: String? = null
        until("main screen") { next = nextScreen(login.get()); next != null }
        assertEquals(MainActivity::class.java.name, next)
        // single() also asserts that the login created exactly one user row for this unionid.
        val user = server.table("users").single { it.text("unionid") == unionid }
        assertEquals(prefs.getString("nickname", ""), user.text("nickname"))
        assertEquals("WECHAT", user.text("source"))
    }

    @Test
    fun aRefusedAuthCodeStoresNoProfile() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        ScreenText.find(login.get().window.decorView, "微信登录")!!.performClick()
        val toWeChat = shadowOf(app).nextStartedActivity
        val first = Robolectric.buildActivity(WXEntryActivity::class.java, toWeChat).setup().get()
        until("WeChat profile") { first.isFinishing }
        // Clearing the preferences means any value found afterwards can only come from the second
        // attempt.
        prefs.edit().clear().commit()
        // the same auth code again: WeChat answers "code been used", with no token
        val again = Robolectric.buildActivity(WXEntryActivity::class.java, toWeChat).setup().get()
        until("closed") { again.isFinishing }
        // Each profile key must read back as empty; the key itself is the assertion message.
        for (key in listOf("unionid", "headurl", "nickname", "sex", "source")) assertEquals(key, "", prefs.getString(key, ""))
    }

    /**
     * Runs the bound-students request through the app's own post and excute chain, so it uses that
     * chain's token handling. It waits for the callback and returns the raw result.
     */
    private fun bindInfo(): BaseObjResult<List<Student>> {
        var result: BaseObjResult<List<Student>>? = null
        restDao.getBoundStudents(prefs.getString("unionid", "")!!)
                .post(Action1 { result = it }).excute()
        until("getBindInfo") { result != null }
        return result!!
    }

    @Test
    fun requestsCarryTheTokenAndA401RefreshesItOnce() {
        storedLogin("赵爸爸")
        assertTrue(bindInfo().success)
        val token = TokenHolder.getToken()!!.token
        assertTrue(bindInfo().success)
        assertEquals("a live token is sent, not replaced", token, TokenHolder.getToken()!!.token)

        // Once the server expires every token, the next call must still succeed. That needs a 401,
        // a refresh and a retry, and the new token then differs from the old one.
        server.expireTokens()
        assertTrue(bindInfo().success)
        assertNotEquals(token, TokenHolder.getToken()!!.token)
    }

    @Test
    fun logOutClearsProfileAndTokenAndClosesMain() {
        storedLogin("秦妈妈")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main screen gets a token on its own; waiting for it makes the null check at the end
        // meaningful.
        until("a token") { TokenHolder.getToken() != null }
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        ScreenText.find(setting.window.decorView, "退出登录")!!.performClick()
        ScreenText.tapDialog("确定")
        assertEquals(LoginActivity::class.java.name, nextScreen(setting))
        for (key in listOf("unionid", "headurl", "nickname", "sex", "source")) assertEquals(key, "", prefs.getString(key, ""))
        assertNull(TokenHolder.getToken())
        // The main screen closes after a delay, while the setting screen has already finished.
        until("main screen closed") { main.isFinishing }
        assertTrue(setting.isFinishing)
    }
}
