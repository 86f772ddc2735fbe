// Stands in for Android-PickerView's TimePickerBuilder: builds the time picker (f.c).
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.f.c
import com.bigkoo.pickerview.listener.OnTimeSelectListener

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    fun build(): c = c(context, listener)
}
