/*
 * Drives the evaluation detail screen for a bound child: it waits for the default period's
 * records, switches the period through the popup to 近一年, then checks the score totals, the praise
 * and improvement shares, the net score and the record count. The progress ring has no public
 * getter for its angle, so the test reads its private degrees field by reflection.
 */
package com.torsalix.publicfamily

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.torsalix.publicfamily.custom.ProgressWheel
import com.torsalix.publicfamily.ui.EvaDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 10: the class evaluation of the current child for the chosen period. */
class EvaluationTest : WithChildTest() {
    @Test
    fun chosenPeriodShowsScoresPercentagesRingAndRecords() {
        bindChild("点评妈妈", "王小明")
        val eva = Robolectric.buildActivity(EvaDetailActivity::class.java).setup().get()
        val records = eva.findViewById<LinearLayout>(R.id.ae_container)
        // The first records must be in before the period is changed, so the year's answer is not
        // raced by the default one.
        until("this week's records") { records.childCount > 0 }
        (eva.findViewById<View>(R.id.ae_queryFlagView).parent as View).performClick()
        shadowOf(app).latestPopupWindow.contentView.withText("近一年")!!.performClick()
        until("the year's records") { records.childCount == 5 }
        fun text(id: Int) = eva.findViewById<TextView>(id).text.toString()
        // The expected figures agree with each other: 6 minus 2 gives the net 4, and 6 of 6+2
        // points is the 75.0% praise share.
        assertEquals(listOf("近一年", "+6分", "-2分", "表扬（75.0%）", "待改进（25.0%）", "4"), listOf(text(R.id.ae_queryFlagView),
                text(R.id.ae_goodScoreView), text(R.id.ae_badScoreView), text(R.id.ae_goodPercentView), text(R.id.ae_badPercentView), text(R.id.ae_scoreView)))
        val ring = ProgressWheel::class.java.getDeclaredField("degrees").apply { isAccessible = true }
        // 270 is 75% of 360, so the ring's sweep follows the praise share.
        assertEquals(270, ring.getInt(eva.findViewById<View>(R.id.ae_progressBar)))
        assertEquals("+2分  因为积极发言", records.getChildAt(0).findViewById<TextView>(R.id.ied_nameView).text.toString())
    }
}
