/*
 * Shows the signed-in user's newest circle replies as a vertical list. The screen requests the
 * replies for the user's unionid, and CircleListLoader receives them and inflates one row plus a
 * thin divider per reply into the container. Once the rows are built, the loader asks the server
 * to clear the circle messages and posts a BaseObjResult on the event bus when that succeeds.
 * Tapping a row opens CircleDetailActivity for that reply's guid.
 */
package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.circle.CircleReplyInfo
import com.torsalix.publicfamily.helper.loadDrawable
import com.torsalix.publicfamily.safeDecode
import com.quanelia.klib.colligate.StringUtils
import com.quanelia.klib.extension.eventBus
import com.quanelia.klib.extension.kDisplay
import com.quanelia.klib.extension.onMyClick
import com.squareup.picasso.Picasso
import org.jetbrains.anko.startActivity
import rx.functions.Action1

class CircleNewestActivity : BaseActivity(), AppDataSource {

    lateinit var backBtn : ImageButton
    lateinit var container : LinearLayout

    /**
     * Both views must be bound before the request is sent, because the loader adds rows to
     * container.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_circle_newest)
        backBtn = findViewById(R.id.acn_backBtn) as ImageButton
        container = findViewById(R.id.acn_container) as LinearLayout

        backBtn.onMyClick { finish() }

        api.getCircleReplies(unionid)
                .post(CircleListLoader(this))
                .excute()
    }

    override fun afterCreate() { applyStatusBar(Color.WHITE, true) }

    // Adds one row per reply to the container, then requests the follow-up call.
    class CircleListLoader(val activity: CircleNewestActivity) : Action1<List<CircleReplyInfo>> {
        /**
         * A null list adds no rows, but the clear request in bindList is still sent.
         */
        override fun call(list: List<CircleReplyInfo>?) {
            bindList(list)
        }

        fun bindList(list: List<CircleReplyInfo>?) {
            list?.forEach {
                // With a null parent the row uses default layout params, and addView later gives
                // it the container's defaults.
                val item = LayoutInflater.from(activity).inflate(R.layout.circle_newest_item, null)
                val headImg = item.findViewById(R.id.cni_headView) as ImageView
                val nameTv = item.findViewById(R.id.cni_nameTv) as TextView
                val contentTv = item.findViewById(R.id.cni_contentTv) as TextView
                val timeTv = item.findViewById(R.id.cni_timeTv) as TextView
                val sourceTv = item.findViewById(R.id.cni_sourceTv) as TextView

                // Picasso rejects an empty path, so an empty headpic becomes a non-empty path that
                // fails to load and leaves the placeholder showing; a null headpic also shows the
                // placeholder.
                Picasso.with(activity).load(if (it.headpic?.isEmpty() == true) "null" else it.headpic)
                        .placeholder(R.mipmap.icon_student_reg_head)
                        .into(headImg)
                nameTv.text = it.addname?.safeDecode()
                // An empty comment means the reply is a like, so an icon is drawn in place of
                // text.
                if (StringUtils.isEmpty(it.comment))
                    contentTv.setCompoundDrawables(activity.loadDrawable(R.mipmap.icon_zan), null, null, null)
                else contentTv.text = it.comment?.safeDecode()
                timeTv.text = it.addtime
                sourceTv.text = it.msgContent?.safeDecode()

                with(activity) {
                    container.addView(item)
                    val line = View(activity)
                    line.setBackgroundColor(Color.parseColor("#dddddd"))
                    // The divider is one pixel high; its 2dp margins scale with density, so at
                    // density 3.0 each margin is 6px.
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1)
                    params.topMargin = (2 * kDisplay.density).toInt()
                    params.bottomMargin = (2 * kDisplay.density).toInt()
                    line.layoutParams = params
                    container.addView(line)
                }

                // The click argument is ignored, so it here still refers to the reply this row was
                // built from.
                item.onMyClick { _ ->
                    activity.startActivity<CircleDetailActivity>(
                            "guid" to it.c_c_guid.toString()
                    )
                }
            }

            // Sent after the loop, once per response, so the messages are cleared only after every
            // row is added.
            activity.api.clearCircleMessages(activity.unionid)
                    .post() { activity.eventBus.post(BaseObjResult(true, "", "", 0, "", 0)) }
                    .error() { it.printStackTrace() }
                    .excute()
        }
    }
}
