/*
 * Drives the push receiver with broadcasts shaped like push-service deliveries and checks what
 * each one opens. A type 1 payload with a room starts the pre-call screen, which can be refused,
 * accepted, or cancelled by a second push. A refusal is recorded in the server's call row. The
 * keyguard lock is disabled while the call shows and enabled again once the screen is destroyed. A
 * separate test checks that the registration's regId is copied into the app's preferences as the
 * push token.
 */
package com.torsalix.publicfamily

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.torsalix.publicfamily.ui.VideoChatPreActivity
import com.torsalix.publicfamily.ui.VideoChatViewActivity
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import com.torsalix.publicfamily.receiver.MIMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/** Job 18: the push registration result and the video call notifications. */
class PushTest : AppTest() {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The push service delivers a notification carrying [extra]; returns the screen it opened, if any. */
    private fun push(vararg extra: Pair<String, String>): Intent? {
        // The broadcast is limited to the app's package, and the payload's extra map carries the
        // given pairs as the push fields.
        app.sendBroadcast(Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.packageName)
                .putExtra("mipush_payload", MiPushMessage().apply { this.extra = mapOf(*extra) }))
        idle()
        // Returns null when the push opened nothing; each read removes the next started intent.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Kept so a test can drive the pre-call screen's lifecycle, such as destroying it.
     */
    private lateinit var screen: ActivityController<VideoChatPreActivity>

    /**
     * Rings a call on the server, then delivers its push. The screen is built from the exact
     * intent the receiver started.
     */
    private fun call(sn: String): VideoChatPreActivity {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the device's alarm tone, which the call rings with
        server.ring("1", sn)
        val open = push("type" to "1", "name" to "实验小学校门", "schoolid" to "1", "sn" to sn, "roomid" to "room-$sn")!!
        assertEquals(VideoChatPreActivity::class.java.name, open.component?.className)
        screen = Robolectric.buildActivity(VideoChatPreActivity::class.java, open).setup()
        return screen.get()
    }

    @Test
    fun registerResultStoresThePushToken() {
        MiPushClient.registerPush(app, "id", "key")
        idle()
        // The regId the push library kept in its own mipush preferences must equal the stored
        // mipushtoken.
        val regId = app.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null)
        assertEquals(regId, app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).getString("mipushtoken", ""))
    }

    @Test
    fun refusedCallIsStoppedAtTheSchool() {
        storedLogin("何妈妈")
        val pre = call("sn-refuse")
        val lock = shadowOf(MIMessageReceiver.keyguardLock)
        assertFalse("the call shows without unlocking", lock.isEnabled)
        ScreenText.find(pre.window.decorView, "拒绝")!!.performClick()
        until("call screen closed") { pre.isFinishing }
        assertEquals("refused", server.table("calls").single { it.text("sn") == "sn-refuse" }.text("state"))
        // Destroying the screen is what brings the lock back, so the last check must come after
        // it.
        screen.destroy()
        assertTrue("the lock screen is back", lock.isEnabled)
    }

    @Test
    fun acceptedCallOpensTheCallView() {
        val pre = call("sn-accept")
        ScreenText.find(pre.window.decorView, "接听")!!.performClick()
        // Accepting passes the room id on to the call view and closes the pre-call screen.
        val view = shadowOf(pre).nextStartedActivity
        assertEquals(VideoChatViewActivity::class.java.name, view.component?.className)
        assertEquals("room-sn-accept", view.getStringExtra("roomid"))
        assertTrue(pre.isFinishing)
    }

    @Test
    fun cancelClosesTheCallScreen() {
        val pre = call("sn-cancel")
        // A cancel push for the same serial opens nothing itself, but closes the ringing screen
        // once the looper runs.
        assertNull(push("type" to "1", "cmd" to "cancel", "schoolid" to "1", "sn" to "sn-cancel"))
        idle()
        assertTrue(pre.isFinishing)
        assertNull("a type other than 1 opens nothing", push("type" to "0", "sn" to "x"))
    }
}
