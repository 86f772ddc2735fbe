/*
 * Click handler that builds a start-time picker on first use and shows it. A selection stores the
 * date, shows it formatted, and copies that text and the recomputed day count into the request.
 */
package com.torsalix.publicfamily.ui

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener

open class StartTimeClickHandler(open  val timeView: TextView, open  val titleColor: Int, open val activity:LeaveRegActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // The picker is cached on the activity, so later clicks reuse the same picker and
        // listener.
        if (activity.pvStime == null) {
            activity.pvStime = TimePickerBuilder(activity, OnTimeSelectListener { date, _ ->
                activity.startTime = date
                timeView.text = activity.format.format(date)
                // Copies the displayed text, so the request matches what the view shows.
                activity.reqInfo.starttime = timeView.text.toString()
                activity.reqInfo.days = activity.updateDays()

            }).build()
        }
        activity.pvStime?.show()
    }
}
