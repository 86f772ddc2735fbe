/*
 * Sends messages to the child's class board and checks the server's type 11 rows for that child.
 * The first test shows that a send is refused with a toast and stores nothing until the server
 * marks the child paid. The child is then reloaded so app.student carries the new state. The
 * second test records a voice clip, writes the clip file by hand, and checks the upload url and
 * the stored length.
 */
package com.torsalix.publicfamily

import android.os.Environment
import com.torsalix.publicfamily.ui.MsgToChildActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder

/** Job 11: a text or a voice message to the child's class board, refused until the school marks the fee paid. */
class MsgToChildTest : WithChildTest() {
    private fun stored(child: Student) = server.table("messages").filter { it.text("stuguid") == child.guid && it.text("type") == "11" }

    @Test
    fun textIsRefusedUntilFeePaidThenSaved() {
        val child = bindChild("留言妈妈", "留言小宝")
        var screen = Robolectric.buildActivity(MsgToChildActivity::class.java).setup().get()
        screen.contentET.setText("记得带伞")
        screen.tap("发送留言")
        assertEquals("您尚未开通此功能", ShadowToast.getTextOfLatestToast())
        assertEquals(0, stored(child).size)
        server.setPaid(child.guid)
        loadChild(child.name)
        // A fresh screen is built after the reload, so it starts from the updated child.
        screen = Robolectric.buildActivity(MsgToChildActivity::class.java).setup().get()
        screen.contentET.setText("记得带伞")
        screen.tap("发送留言")
        until("sent") { screen.isFinishing }
        // The notice is stored URL-encoded, hence the decode. single() also checks that exactly
        // one message was stored.
        assertEquals("记得带伞", URLDecoder.decode(stored(child).single().text("notice"), "UTF-8"))
    }

    @Test
    fun voiceClipIsUploadedAndSent() {
        // Recording needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val child = bindChild("语音妈妈", "语音小宝")
        server.setPaid(child.guid)
        loadChild(child.name)
        val screen = Robolectric.buildActivity(MsgToChildActivity::class.java).setup().get()
        screen.addVoiceView.performClick()
        // recodeTime grows while recording. Waiting for 1.2 keeps the clip over one second, which
        // the length check at the end relies on.
        until("recording a second") { screen.recodeTime >= 1.2f }
        File(screen.path!!).writeBytes("#!AMR\n".toByteArray() + ByteArray(32 * 60) { if (it % 32 == 0) 0x3c else 0 }) // what the microphone gave
        tapInDialog("完成")
        screen.tap("发送留言")
        until("sent") { screen.isFinishing }
        val msg = stored(child).single()
        assertTrue(msg.text("voice"), msg.text("voice").matches(Regex("http://server\\.example:9207/upload/.+\\.amr")))
        // The stored clip length must be at least one.
        assertTrue(msg.text("volicelen"), msg.num("volicelen") >= 1)
    }
}
