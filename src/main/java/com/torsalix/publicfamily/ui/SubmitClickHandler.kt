/*
 * Submit handler that checks the dates and the remark, then submits the leave request. When
 * pictures are selected, it compresses and uploads them first.
 */
package com.torsalix.publicfamily.ui

import android.view.View
import com.torsalix.publicfamily.UploadResponse
import com.torsalix.publicfamily.utils.ImageUtils
import java.io.File
import org.jetbrains.anko.toast
import rx.functions.Action1

open class SubmitClickHandler(open  val titleColor: Int, open  val activity: LeaveRegActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // Only a start strictly after the end is rejected, so equal times pass.
        if (activity.startTime.after(activity.endTime)) {
            activity.toast("时间选择不正确")
            return
        }
        // An empty remark stops submission with a toast.
        if (activity.remarkView.text.toString().isEmpty()) {
            activity.toast("请填写请假事由")
            return
        }
        if (activity.pics.isNotEmpty()) {
            val list = ImageUtils.compressImages(activity.pics)
            // upload the pictures first, then submit with the returned url
            activity.api.uploadImages(list.map { File(it) })
                .post(Action1<UploadResponse> { response ->
                    activity.reqInfo.pic = response.url
                    // Submission runs inside the upload callback, so reqInfo.pic holds the
                    // returned url before submit is called.
                    activity.submit()
                }).excute()
        } else {
            activity.submit()
        }
    }
}
