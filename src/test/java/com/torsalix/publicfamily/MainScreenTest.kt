/*
 * Checks the main screen in one pass. A push token stored in preferences before start is sent to
 * the server together with the user's unionid. Each of the four tabs, when clicked, shows only its
 * own fragment and is marked selected. The version check offers an update whose download ends in
 * an install intent served through the app's file provider, with a notification channel made for
 * the download.
 */
package com.torsalix.publicfamily

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.torsalix.publicfamily.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 4: the main screen uploads the push token, switches tabs and offers the newer version. */
class MainScreenTest : AppTest() {
    @Test
    fun pushTokenTabsAndUpdate() {
        storedLogin("周爸爸")
        val prefs = app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("mipushtoken", "push-token-zhou").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The token is put in preferences before the activity starts, because the upload is
        // awaited without any further action.
        until("push token upload") { server.table("devices").any { it.text("phonetoken") == "push-token-zhou" } }
        assertEquals(prefs.getString("unionid", ""), server.table("devices").last().text("unionid"))

        val frags = listOf(main.indexFrag, main.circleFrag, main.msgFrag, main.personalFrag)
        fun shown() = frags.filter { !it.isHidden }
        // At start, only the personal tab's fragment is shown.
        assertEquals(listOf(main.personalFrag), shown())
        for (i in 0..3) {
            main.tabsLayout.getChildAt(i).performClick()
            // The looper is idled after each click so the fragment transaction has run before
            // visibility is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(frags[i]), shown())
            assertEquals(true, main.tabsLayout.getChildAt(i).isSelected)
        }

        until("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(ScreenText.find(ShadowDialog.getLatestDialog().window!!.decorView, "有新版本，是否升级？"))
        ScreenText.tapDialog("确定")
        var install: Intent? = null
        // nextStartedActivity removes one intent per call, so polling it stops at the first screen
        // started once the download is done.
        until("apk downloaded and handed to the installer") { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.torsalix.publicfamily.fileprovider", install!!.data?.authority)
        assertTrue(File(AppConfig.getFilePath("family.apk")).length() > 0)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("com_torsalix_publicfamily_channel_dlid"))
    }
}
