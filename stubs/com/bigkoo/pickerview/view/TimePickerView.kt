// Stands in for Android-PickerView's TimePickerView: a date dialog that hands the chosen Date
// to the listener and opens on the last choice.
package com.bigkoo.pickerview.view

import android.app.DatePickerDialog
import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(private val context: Context, private val listener: OnTimeSelectListener) {
    private val chosen = Calendar.getInstance()

    fun show() {
        DatePickerDialog(context, { _, year, month, day ->
            chosen.set(year, month, day)
            listener.onTimeSelect(chosen.time, null)
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show()
    }
}
