/*
 * Lets the user pick one or more sick-leave reasons and hands them back to the calling screen.
 * initialize inflates the layout, computes a column width and requests the reason dictionary.
 * ReasonListCallback then builds one checkbox per symptom and per illness in two grids. Each
 * checkbox adds or removes its guid and name in the shared sets guids and names. The OK button
 * joins those sets into comma-separated extras and finishes with RESULT_OK.
 */
package com.torsalix.publicfamily.ui

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.LeaveInfoJson
import com.torsalix.publicfamily.R
import com.quanelia.klib.extension.kDisplay
import com.quanelia.klib.extension.onMyClick
import org.jetbrains.anko.onClick
import rx.functions.Action1

/**
 * 请假原因选择界面，选好后返回
 */
class LeaveReasonActivity : BaseActivity(), AppDataSource {

    /**
     * Width in pixels given to every checkbox. It is computed in initialize before the dictionary
     * request so the callback can use it.
     */
    var width: Int = 0
    lateinit var titleView: TextView
    lateinit var gridLayout: GridLayout
    lateinit var typeGridLayout: GridLayout
    lateinit var backView: ImageButton
    lateinit var okBtn: Button
    /**
     * Selected ids and labels, filled by the checkbox listeners and read by returnSelectedReasons.
     * Because these are sets, checking the same value again adds nothing twice.
     */
    var guids: HashSet<String> = HashSet()
    var names: HashSet<String> = HashSet()

    class ReasonListCallback(private val activity: LeaveReasonActivity) : Action1<LeaveInfoJson> {

        override fun call(t: LeaveInfoJson?) {
            // Asserts a non-null body, so a null result throws here.
            onReasonsLoaded(t!!)
        }

        fun onReasonsLoaded(leaveInfoJson: LeaveInfoJson) {
            val sympList = leaveInfoJson.symptom
            // Both grids are filled only inside this check, so a null or empty symptom list adds
            // no checkboxes at all, illness ones included.
            if (sympList != null && sympList.isNotEmpty()) {
                // Fresh sets on each load discard any earlier selection.
                activity.guids = HashSet()
                activity.names = HashSet()
                for (info in sympList) {
                    CheckBox(activity).apply {
                        setTextColor(activity.resources.getColor(R.color.personal_black))
                        text = info.name
                        // A fixed width with wrapped height gives every box the same computed
                        // width.
                        layoutParams = ViewGroup.LayoutParams(activity.width, ViewGroup.LayoutParams.WRAP_CONTENT)
                        activity.gridLayout.addView(this)
                        //绑定监听
                        setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                                if (isChecked) {
                                    activity.guids.add(info.guid.toString())
                                    activity.names.add(info.name.toString())
                                } else {
                                    activity.guids.remove(info.guid)
                                    activity.names.remove(info.name)
                                }
                            }

                        })
                    }
                }
                // Once symptoms exist, the illness list must be present, and a null one throws
                // here.
                val illlist = leaveInfoJson.illness!!
                for (info in illlist) {
                    CheckBox(activity).apply {
                        setTextColor(activity.resources.getColor(R.color.personal_black))
                        text = info.name
                        layoutParams = ViewGroup.LayoutParams(activity.width, ViewGroup.LayoutParams.WRAP_CONTENT)
                        activity.typeGridLayout.addView(this)
                        setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                                if (isChecked) {
                                    activity.guids.add(info.guid.toString())
                                    activity.names.add(info.name.toString())
                                } else {
                                    activity.guids.remove(info.guid)
                                    activity.names.remove(info.name)

                                }
                            }


                        })
                    }

                }

            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_leave_reason)
        titleView = findViewById(R.id.alr_titleView) as TextView
        gridLayout = findViewById(R.id.alr_gridLayout) as GridLayout
        typeGridLayout = findViewById(R.id.alr_typeGridLayout) as GridLayout
        backView = findViewById(R.id.alr_backView) as ImageButton
        okBtn = findViewById(R.id.alr_okBtn) as Button
        titleView.text = "病假"
        // Splits the screen width, less 20 dp, into four equal parts. For example, 1080 px at
        // density 3 gives (1080 - 60) / 4 = 255 px.
        width = ((kDisplay.widthPixels - 20 * kDisplay.density) / 4).toInt()
        //获取数据
        api.getLeaveDic()
                .post(ReasonListCallback(this))
                .excute()
        okBtn.onClick {
            returnSelectedReasons()
        }
        backView.onMyClick {
            finish()
        }
    }

    private fun returnSelectedReasons() {
        var guid = StringBuffer()
        var name = StringBuffer()
        guids.forEach {
            guid.append(it).append(",")
        }
        names.forEach {
            name.append(it).append(",")
        }
        // With nothing checked the button does nothing and the screen stays open.
        if (guid.isNotEmpty()) {
            // Drops the trailing comma, so selections a and b build "a,b," and become "a,b".
            intent.putExtra("guid", guid.toString().substring(0, guid.length - 1))
            intent.putExtra("name", name.toString().substring(0, name.length - 1))
            // The received intent is reused as the result and carries the two extras back to the
            // caller.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    override fun afterCreate() {
    }
}
