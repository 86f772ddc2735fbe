// Stands in for Android-PickerView's OptionsPickerView: a one-column list dialog that hands
// the chosen index to the listener.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class OptionsPickerView<T> internal constructor(private val context: Context, private val listener: OnOptionsSelectListener) {
    private var items: List<T> = emptyList()

    fun setPicker(items: List<T>) {
        this.items = items
    }

    fun show() {
        AlertDialog.Builder(context)
            .setItems(items.map { it.toString() }.toTypedArray()) { _, which -> listener.onOptionsSelect(which, 0, 0, null) }
            .show()
    }
}
