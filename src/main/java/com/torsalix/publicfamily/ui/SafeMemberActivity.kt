/*
 * Shows a student's pickup members in a three-column grid and lets the user add or edit them. The
 * student comes from the "info" intent extra. `loadMembers` fetches the list by the student's guid
 * and swaps it into the adapter, both at start-up and whenever the edit screen returns
 * `RESULT_OK`. The grid's last cell opens the edit screen for a new member; any other cell opens
 * it with that cell's member.
 */
package com.torsalix.publicfamily.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.SafeMemberInfo
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.adapter.SafeMemberGridAdapter
import com.torsalix.publicfamily.custom.NoScrollGridView
import com.quanelia.klib.extension.onMyClick
import org.jetbrains.anko.*

class SafeMemberActivity : BaseActivity(),AppDataSource {

    // Both the add and the edit launches use this one request code, so either one finishing with
    // `RESULT_OK` triggers a reload.
    val REQ_EDITMEMBER = 1
    // Read lazily and cast with `as?`, so it is null when the extra is missing or is not a
    // `Student`; in that case taps do nothing.
    val info by lazy { intent.getSerializableExtra("info") as? Student }
    lateinit var gridView:NoScrollGridView
    lateinit var mAdapter:SafeMemberGridAdapter

    override fun initialize(savedInstanceState: Bundle?) {
        verticalLayout {
            topPadding=dip(15)
            leftPadding=dip(5)
            rightPadding=dip(5)
            backgroundColor= Color.WHITE
            imageView{
                imageResource=R.mipmap.icon_back_safeleave
                padding=dip(15)
                onMyClick { finish() }
            }.lparams(wrapContent, wrapContent)
            textView {
                textSize = 26f
                textColor = Color.BLACK
                paint.isFakeBoldText = true
                padding = dip(15)
                text = "学生安全接送"
            }
            textView {
                textSize = 13f
                textColor = Color.parseColor("#999999")
                paint.isFakeBoldText = true
                padding = dip(15)
                text = "请添加家长照片，用于校园人脸识别学生安全接送"
            }
            // Built with its constructor rather than the DSL, so it has to be attached by the
            // `addView` call below.
            gridView=NoScrollGridView(context).apply {
                numColumns=3
                onItemClick {
                    p0, p1, i, p3 ->
                    // the last cell adds a new member, the others edit an existing one
                    if (i==adapter.count-1){
                        // Count includes the add cell, so four members plus the add cell gives 5 >
                        // 4 and blocks adding.
                        if (adapter.count > 4) {
                            toast("最多添加四名家长")
                            return@onItemClick
                        }
                        info?.let {
                            startActivityForResult<SafeMemberEditActivity>(REQ_EDITMEMBER, "stuinfo" to it)
                        }
                    }else{
                        info?.let {
                            startActivityForResult<SafeMemberEditActivity>(REQ_EDITMEMBER, "stuinfo" to it,"info" to mAdapter.getMember(i))
                        }
                    }
                }
            }
            addView(gridView, LinearLayout.LayoutParams(matchParent, wrapContent))
            view {
                backgroundColor=Color.parseColor("#ff0000")
            }.lparams(dip(100),dip(2)){
                margin=dip(15)
            }
            textView {
                textSize = 14f
                textColor = Color.parseColor("#999999")
                paint.isFakeBoldText = true
                padding = dip(15)
                text = "注：每位学生可添加四个接送家长，可用于校门人脸识别闸机"
            }
        }
        // Starts empty so the grid has an adapter before the network reply arrives.
        mAdapter=SafeMemberGridAdapter(listOf(),this)
        gridView.adapter=mAdapter
        loadMembers()
    }

    override fun afterCreate() {
        applyStatusBar(Color.WHITE,true)
    }

    // Without a student, this requests with an empty guid; the reply's data replaces the adapter
    // items.
    fun  loadMembers(){
        api
                .getSafeMembers(info?.guid?:"").post { it:BaseObjResult<List<SafeMemberInfo>> ->
            mAdapter.items=it.data
            mAdapter.notifyDataSetChanged()
        }.excute()
    }

    // Results with other request codes, or ones that are not `RESULT_OK`, leave the grid
    // unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_EDITMEMBER && resultCode == RESULT_OK) {
            loadMembers()
        }
    }
}
