/*
 * Click handler that builds an end-time picker on first use and shows it. A selection stores the
 * date, shows it formatted, and copies that text and the recomputed day count into the request.
 */
package com.torsalix.publicfamily.ui

import android.view.View
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener

open class EndTimeClickHandler(open  val timeView: TextView, open  val titleColor: Int, open  val activity: LeaveRegActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // The picker is cached on the activity, so later clicks reuse the same picker and
        // listener.
        if (activity.pvEtime == null) {
            activity.pvEtime = TimePickerBuilder(activity, OnTimeSelectListener { date, _ ->
                activity.endTime = date
                timeView.text = activity.format.format(date)
                // Copies the displayed text, so the request carries exactly the formatted value
                // the user sees.
                activity.reqInfo.endtime = timeView.text.toString()
                activity.reqInfo.days = activity.updateDays()

            }).build()
        }
        activity.pvEtime?.show()
    }
}
