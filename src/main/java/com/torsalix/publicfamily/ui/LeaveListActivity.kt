/*
 * Shows the user's leave history as a list and lets each entry be cancelled. initialize builds a
 * title bar and a RecyclerView, then requests the list behind a progress dialog. LeaveListCallback
 * turns the result into a LeaveAdapter and attaches it. Tapping an entry opens a confirmation
 * dialog, and confirming sends a cancel request whose callback drops that entry from the adapter.
 */
package com.torsalix.publicfamily.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.LeaveInfo
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.adapter.LeaveAdapter
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.custom.OperationConfirmDialog
import com.torsalix.publicfamily.custom.TitleBar
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.retrofit.handler.DialogHandler
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.verticalLayout
import rx.functions.Action1

/**
 * 请假历史
 */
class LeaveListActivity : BaseActivity(), AppDataSource {

    /**
     * Assigned in initialize before the list request is sent. The callback writes its adapter
     * here, so this order keeps the lateinit from being read unset.
     */
    lateinit var leaveListView: RecyclerView
    /**
     * Null until the first list arrives, which is why the cancel callback reaches it through a
     * safe call.
     */
    var mAdapter: LeaveAdapter? = null

    class LeaveListCallback(private val activity: LeaveListActivity) : Action1<List<LeaveInfo>> {

        override fun call(t: List<LeaveInfo>) {
            onListLoaded(t)
        }

        /**
         * Each load builds a new adapter rather than updating the old one, so the click handler is
         * bound to the entries of this list.
         */
        fun onListLoaded(leaveList: List<LeaveInfo>) {
            activity.mAdapter = LeaveAdapter(leaveList) {
                val info = it
                val dialog = OperationConfirmDialog(activity)
                dialog.setConfirmListener(object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm() {
                        activity.api.cancelLeave(info.guid.toString()).handler(DialogHandler(activity, "正在请求", "请稍等...")).post(object : Action1<BaseObjResult<String>> {
                            override fun call(p0: BaseObjResult<String>?) {
                                // The response is not read here, so any delivered result removes
                                // the tapped entry from the adapter's list.
                                activity.mAdapter?.removeLeave(info)
                            }

                        }).excute()

                    }
                })
                dialog.show()
            }

            activity.leaveListView.adapter = activity.mAdapter

        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        verticalLayout {
            val color = getResColor(R.color.bar_bg_color)
            ankoView({ TitleBar(it) }, theme = 0) {
                addTitle("历史记录")
                setBgColor(color)
                addLeftButton(R.mipmap.back_normal_white) {
                    finish()
                }
            }
            leaveListView = recyclerView {
                // Declares that changes to the adapter's contents will not change the
                // RecyclerView's own size.
                setHasFixedSize(true)
                val layoutManager = LinearLayoutManager(this@LeaveListActivity)
                //设置布局管理器
                setLayoutManager(layoutManager)
            }
        }
        api.getLeaveList(unionid)
                .handler(DialogHandler(this, "正在请求", "请稍等..."))
                .post(LeaveListCallback(this))
                .excute()
    }

    override fun afterCreate() {
        applyStatusBar(getResColor(R.color.bar_bg_color), false)
    }
}
