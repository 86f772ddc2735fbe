/*
 * Starts SplashActivity under Robolectric, once with a stored login and once without, and checks
 * where it goes. With a login it must create the push notification channel, open MainActivity and
 * leave a users row with the stored nickname on the test server. Without a login it opens
 * LoginActivity.
 */
package com.torsalix.publicfamily

import android.app.NotificationManager
import android.content.Context
import com.torsalix.publicfamily.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1: the splash registers push, checks the stored login and opens the next screen. */
class StartTest : AppTest() {
    @Test
    fun storedLoginIsRecordedAndOpensMain() {
        storedLogin("王妈妈")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("school_inch_push_channel_01"))
        var next: String? = null
        // The next screen may start later, so each check reads it again until one is found.
        until("main screen") { next = nextScreen(splash); next != null }
        assertEquals("com.torsalix.publicfamily.ui.MainActivity", next)
        assertEquals("王妈妈", server.table("users").last().text("nickname"))
    }

    @Test
    fun noLoginOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: String? = null
        until("login screen") { next = nextScreen(splash); next != null }
        assertEquals("com.torsalix.publicfamily.ui.LoginActivity", next)
    }
}
