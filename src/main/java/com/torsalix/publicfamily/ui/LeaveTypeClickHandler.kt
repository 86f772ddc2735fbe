/*
 * Click handler that builds one options picker over the activity's leave types on first use and
 * shows it. A choice is stored in the request and shown in the label. The "病假" type opens
 * LeaveReasonActivity for a result under REQ_REASON; any other type sets illname and clears reason
 * right away.
 */
package com.torsalix.publicfamily.ui

import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import org.jetbrains.anko.startActivityForResult

open class LeaveTypeClickHandler(open val titleColor: Int, open val activity: LeaveRegActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        if (activity.pvOptions == null) {
            activity.pvOptions = OptionsPickerBuilder(activity, OnOptionsSelectListener { options1, _, _, _ ->
                val tx = activity.options1Items[options1]
                activity.reqInfo.type = tx
                if ("病假" == tx) {
                    activity.startActivityForResult<LeaveReasonActivity>(activity.REQ_REASON)
                } else {
                    activity.reqInfo.illname = "事假"
                    activity.reqInfo.reason = ""
                }
                //返回的分别是三个级别的选中位置
                activity.leaveTypeView.text = tx
            }).build()

            // setPicker runs only when the picker is first built.
            activity.pvOptions?.setPicker(activity.options1Items)
        }
        activity.pvOptions?.show()
    }
}
