// Stands in for Android-PickerView's TimePickerBuilder: builds the time picker.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.view.TimePickerView
import com.bigkoo.pickerview.listener.OnTimeSelectListener

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    fun build(): TimePickerView = TimePickerView(context, listener)
}
