// Stands in for Android-PickerView's OptionsPickerBuilder: builds the options picker.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(context, listener)
}
