// Stands in for Android-PickerView's OptionsPickerBuilder: builds the options picker (f.b).
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.f.b
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    fun <T> build(): b<T> = b(context, listener)
}
