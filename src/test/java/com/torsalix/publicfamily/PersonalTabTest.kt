package com.torsalix.publicfamily

import android.content.Context
import com.torsalix.publicfamily.ui.MainActivity
import com.torsalix.publicfamily.ui.fragment.PersonalFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 13: the personal tab loads the bound children, picks the current one and hands over to the class tab. */
class PersonalTabTest : TabsTest() {
    @Test
    fun childrenFillHeaderAndFirstBecomesCurrent() {
        val (first) = bound("卫妈妈", "卫小一", "卫小二")
        val main = main() // EVENT_MAIN_REFRESH has switched to the class tab
        val personal = main.personalFrag as PersonalFragment
        assertTrue(personal.isHidden)
        assertEquals(first, app.student!!.guid)
        assertEquals(first, personal.checkStudent)
        assertEquals(listOf("卫小一", "卫小二"), personal.students.map { it.name })
        assertEquals(3, personal.headsLayout.childCount) // two children and the add button
    }

    @Test
    fun storedChoiceStaysCurrent() {
        val (_, second) = bound("韩妈妈", "韩小一", "韩小二")
        app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("checkStudent", second).commit()
        main()
        assertEquals(second, app.student!!.guid)
    }

    @Test
    fun noChildrenLeavesOnlyTheAddButton() {
        storedLogin("魏爸爸")
        val main = open(Robolectric.buildActivity(MainActivity::class.java))
        val personal = main.personalFrag as PersonalFragment
        until("header") { personal.headsLayout.childCount == 1 }
        assertNull(app.student)
        assertTrue(main.indexFrag.isHidden)
    }
}
