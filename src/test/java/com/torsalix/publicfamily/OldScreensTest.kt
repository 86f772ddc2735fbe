/*
 * Opens screens the app still ships though they are superseded, and checks that each shows a known
 * label. The old personal screen runs with a logged-in parent, and two old fragments are hosted
 * together in a bare FragmentActivity.
 */
package com.torsalix.publicfamily

import android.support.v4.app.FragmentActivity
import com.torsalix.publicfamily.ui.PersonalActivity
import com.torsalix.publicfamily.ui.fragment.MsgFragment
import com.torsalix.publicfamily.ui.fragment.NoticeFragment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

/** Job 25: the superseded screens kept in the code still open. */
class OldScreensTest : ChildrenAppTest() {
    /**
     * These screens are deprecated, so the warning is suppressed for this test only.
     */
    @Suppress("DEPRECATION")
    @Test
    fun supersededScreensOpen() {
        storedLogin("郑爸爸")
        val personal = Robolectric.buildActivity(PersonalActivity::class.java).setup().get()
        assertNotNull(personal.window.decorView.withText("退出"))

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds both fragments at once, so their views exist for the text lookups that
        // follow.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, NoticeFragment()).add(android.R.id.content, MsgFragment()).commitNow()
        assertNotNull(host.window.decorView.withText("校园通知"))
        assertNotNull(host.window.decorView.withText("校园动态"))
    }
}
