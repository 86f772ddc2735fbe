/*
 * Builds a leave-request form in code with Anko and gathers its values into one LeaveInfo,
 * reqInfo, which submit posts to the server. initialize fills reqInfo from the bound student and
 * today's date, then lays out rows for type, start and end dates, day count, remark and images.
 * Each tappable row gets a handler object that is given this activity, and the activity's fields
 * are public, so that object can reach them. Results from other screens come back through
 * onActivityResult: image paths replace pics and redraw the thumbnail strip, while a reason result
 * updates the type label, reason and illname. submit copies the remark into reqInfo last, so the
 * text in the box at that moment is what gets sent.
 */
package com.torsalix.publicfamily.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.LeaveInfo
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.custom.TitleBar
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.setDrawableWithPadding
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.linearLP
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.retrofit.handler.DialogHandler

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.lines
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * 请假登记
 */
class LeaveRegActivity : BaseActivity(), AppDataSource {

    // 请求图片
    val REQ_IMAGE = 1
    // 请求原因
    val REQ_REASON = 2
    // 日期格式化器
    val format = SimpleDateFormat("yyyy-MM-dd")
    // 开始时间
    var startTime = Date()
    // 结束时间
    var endTime = Date()
    // 请假类型视图
    lateinit var leaveTypeView: TextView
    // 请假天数
    lateinit var daysView: TextView
    // 图片栏
    lateinit var imageLayout: LinearLayout
    // 备注
    lateinit var remarkView: EditText
    // 一级选择器
    var pvOptions: OptionsPickerView<String>? = null
    // 开始选择器
    var pvStime: TimePickerView? = null
    // 结束选择器
    var pvEtime: TimePickerView? = null
    // 请假类型选项
    val options1Items = ArrayList<String>()
    // 图片
    val pics = ArrayList<String>()
    // 请假信息
    var reqInfo: LeaveInfo = LeaveInfo()
    /**
     * When no student is bound, this returns before any view is built, so lateinit views such as
     * remarkView and daysView stay unset on that path.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        // Index 0, 事假, is the default used below for the type, the illname and the visible type
        // label.
        options1Items.add("事假")
        options1Items.add("病假")
        val app = application
        // Once this check passes, app is smart-cast to MyApp, which is what lets app.student be
        // read on the next line.
        if (app !is MyApp) throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
        val student = app.student
        if (student == null) {
            toast("请绑定学生")
            finish()
            return
        }
        // Both dates start as the moment the activity was created, so the form opens as a one-day
        // leave. This matches the fixed "1天" text given to daysView.
        reqInfo.starttime = format.format(startTime)
        reqInfo.endtime = format.format(endTime)
        reqInfo.stuguid = student.guid
        reqInfo.unionid = unionid
        reqInfo.stuname = student.name
        reqInfo.relationname = student.relationname
        // Type and illname both start at the first option; the type picker below sets illname to
        // 事假, or to the reasons chosen for 病假.
        reqInfo.type = options1Items[0]
        reqInfo.illname = options1Items[0]
        // Anko's verticalLayout called on an Activity becomes the content view, so everything
        // nested below is the whole screen.
        verticalLayout {
            backgroundColor = Color.parseColor("#f5f5f5")
            val barColor = getResColor(R.color.bar_bg_color)
            // ankoView puts the custom TitleBar into the DSL tree. The 0 is Anko's theme argument
            // and means no theme override.
            ankoView({ TitleBar(it) }, 0) {
                addTitle("请假")
                setBgColor(barColor)
                addLeftButton(R.mipmap.back_normal_white) {
                    finish()
                }
                // The history screen opens without finish(), so going back returns to this form
                // with its entries intact.
                addRightButton("历史记录", Color.WHITE) {
                    startActivity<LeaveListActivity>()
                }
            }
            val defaultTextColor = Color.parseColor("#333333")
            scrollView {
                overScrollMode = View.OVER_SCROLL_ALWAYS
                verticalLayout {
                    // Letting the container take focus in touch mode keeps the remark EditText
                    // from getting focus, and the keyboard, as soon as the screen opens.
                    isFocusable = true
                    isFocusableInTouchMode = true
                    // 请假类型
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        // The listener is on the whole row, so a tap anywhere in it counts, not
                        // only on the arrow text.
                        setOnClickListener(LeaveTypeClickHandler(barColor, this@LeaveRegActivity))
                        val must1Item = textView("*") {
                            kRandomId()
                            textSize = 16f
                            textColor = Color.RED
                        }.lparams() {
                            centerVertically()
                        }
                        textView("请假类型") {
                            kRandomId()
                            textSize = 16f
                            textColor = defaultTextColor
                        }.lparams() {
                            rightOf(must1Item)
                            centerVertically()
                        }
                        // The label is kept in a field because onActivityResult rewrites it with
                        // the chosen reason name.
                        leaveTypeView = textView(options1Items[0]) {
                            kRandomId()
                            textSize = 16f
                            setDrawableWithPadding(R.mipmap.icon_arrow_right)
                        }.lparams() {
                            alignParentRight()
                            centerVertically()
                        }
                    }.lparams() {
                        width = matchParent
                        topMargin = dip(10)
                    }
                    // 开始时间
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        // In the date rows the asterisk has no lparams, so it sits at the top-left
                        // rather than being centred vertically as in the type row.
                        val must = textView("*") {
                            kRandomId()
                            textSize = 16f
                            textColor = Color.RED
                        }
                        textView("开始时间") {
                            kRandomId()
                            textSize = 16f
                            textColor = defaultTextColor
                        }.lparams() {
                            rightOf(must)
                        }
                        // This label is held only in a local and handed to the handler below, so
                        // the activity keeps no field for it.
                        val timeView = textView(format.format(startTime)) {
                            kRandomId()
                            textSize = 16f
                            setDrawableWithPadding(R.mipmap.icon_arrow_right)
                        }.lparams() {
                            alignParentRight()
                        }
                        // The listener is set after the children are built because the handler
                        // needs the timeView created above.
                        setOnClickListener(StartTimeClickHandler(timeView, barColor, this@LeaveRegActivity))
                    }.lparams() {
                        width = matchParent
                        topMargin = dip(10)
                    }
                    // 分割线
                    view { backgroundColor = Color.parseColor("#f5f5f5") }.lparams(matchParent, 1)
                    // 结束时间
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        val must = textView("*") {
                            kRandomId()
                            textSize = 16f
                            textColor = Color.RED
                        }
                        textView("结束时间") {
                            kRandomId()
                            textSize = 16f
                            textColor = defaultTextColor
                        }.lparams() {
                            rightOf(must)
                        }
                        val timeView = textView(format.format(endTime)) {
                            kRandomId()
                            textSize = 16f
                            setDrawableWithPadding(R.mipmap.icon_arrow_right)
                        }.lparams() {
                            alignParentRight()
                        }
                        setOnClickListener(EndTimeClickHandler(timeView, barColor, this@LeaveRegActivity))
                    }
                    // 请假天数
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        val must = textView("*") {
                            kRandomId()
                            textSize = 16f
                            textColor = Color.RED
                        }
                        textView("请假天数") {
                            kRandomId()
                            textSize = 16f
                            textColor = defaultTextColor
                        }.lparams() {
                            rightOf(must)
                        }
                        // Starts at one day to match the equal start and end dates, and updateDays
                        // overwrites it.
                        daysView = textView("1天") {
                            kRandomId()
                            textSize = 16f
                        }.lparams() {
                            alignParentRight()
                        }
                    }.lparams() {
                        width = matchParent
                        topMargin = dip(10)
                    }
                    // 请假事由
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        val must = textView("*") {
                            kRandomId()
                            textSize = 16f
                            textColor = Color.RED
                        }
                        val titleView = textView("请假事由") {
                            kRandomId()
                            textSize = 16f
                            textColor = defaultTextColor
                        }.lparams() {
                            rightOf(must)
                        }
                        // The text is read only in submit. lines = 5 fixes the box at five lines
                        // high, whatever is typed.
                        remarkView = editText {
                            kRandomId()
                            hint = "请输入请假事由"
                            gravity = Gravity.TOP
                            textSize = 16f
                            backgroundColor = Color.TRANSPARENT
                            lines = 5
                        }.lparams(matchParent, wrapContent) {
                            below(titleView)
                            topMargin = dip(10)
                        }
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(10)
                    }
                    // 选择图片
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        padding = dip(10)
                        val picTitle = textView("图片") {
                            kRandomId()
                            textSize = 16f
                            textColor = defaultTextColor
                        }
                        // imageLayout is added before the add button inside this horizontal row,
                        // so thumbnails appear to its left and push it to the right as they grow.
                        linearLayout {
                            imageLayout = linearLayout()
                            imageView {
                                kRandomId()
                                scaleType = ImageView.ScaleType.FIT_START
                                adjustViewBounds = true
                                imageResource = R.mipmap.icon_picadd_btn
                                setOnClickListener(PickImageClickHandler(barColor, this@LeaveRegActivity))
                            }.lparams(dip(50), dip(50)) {
                                leftMargin = dip(5)
                            }
                        }.lparams() {
                            rightOf(picTitle)
                            leftMargin = dip(10)
                        }
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(10)
                    }
                    // 提交请求
                    relativeLayout {
                        backgroundColor = Color.WHITE
                        setPadding(dip(10), dip(20), dip(10), dip(20))
                        textView("提 交") {
                            padding = dip(10)
                            textSize = 18f
                            gravity = Gravity.CENTER
                            textColor = Color.WHITE
                            backgroundColor = Color.parseColor("#5094f3")
                            paint.isFakeBoldText = true
                            setOnClickListener(SubmitClickHandler(barColor, this@LeaveRegActivity))
                        }.lparams(matchParent, wrapContent)
                    }
                }
            }
        }
    }

    /**
     * Gives the status bar the same colour as the title bar.
     */
    override fun afterCreate() {
        applyStatusBar(getResColor(R.color.bar_bg_color), false)
    }

    /**
     * Every other reqInfo field is filled earlier, by initialize, onActivityResult or objects
     * given the activity, so only the remark is read here.
     */
    fun submit() {
        reqInfo.remark = remarkView.text.toString()
        api.submitLeave(reqInfo)
                .handler(DialogHandler(this, "正在请求", "请稍等..."))
                .post { result: BaseObjResult<String> ->
                    toast(result.msg)
                    if (result.success) {
                        // After a success the form is closed, so back from the list does not
                        // return to the filled-in request.
                        startActivity<LeaveListActivity>()
                        finish()
                    }
                }.excute()
    }

    // 添加图片
    fun addImages(path: String) {
        // Each call appends one 50dp square thumbnail with a 5dp right gap. It passes the path and
        // R.mipmap.default_headpic through ImageLoadOptions to _urlImg.
        imageLayout.imageView {
            layoutParams = linearLP(dip(50), dip(50)) {
                rightMargin = dip(5)
            }
            _urlImg(ImageLoadOptions(path, R.mipmap.default_headpic))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_IMAGE && resultCode == RESULT_OK) {
            // The newly selected paths replace the earlier list rather than adding to it.
            pics.clear()
            data?.getStringArrayListExtra("select_result")?.let {
                pics.addAll(it)
                showPics()
            }
        } else if (requestCode == REQ_REASON && resultCode == RESULT_OK) {
            leaveTypeView.text = data?.getStringExtra("name")
            reqInfo.reason = data?.getStringExtra("guid")
            reqInfo.illname = data?.getStringExtra("name")
        }
    }

    // 显示图片
    fun showPics() {
        // Clearing first keeps thumbnails from doubling on each redraw. The add button lives
        // outside imageLayout, so it is not removed.
        imageLayout.removeAllViews()
        pics.forEach {
            addImages(it)
        }
    }

    // 更新天数
    fun updateDays(): Int {
        // Both calendars use the device's default time zone, so the zone and DST offsets below are
        // the local ones.
        val sCal = Calendar.getInstance()
        val eCal = Calendar.getInstance()
        sCal.time = startTime
        eCal.time = endTime
        // Each date becomes its local day number since 1970 (zone and DST offsets added), and 1 is
        // added so both end dates count. For example, 2031-12-30 to 2032-01-02 gives 4.
        val sDays = (sCal.timeInMillis + sCal.get(Calendar.ZONE_OFFSET) + sCal.get(Calendar.DST_OFFSET)) / 86_400_000L
        val eDays = (eCal.timeInMillis + eCal.get(Calendar.ZONE_OFFSET) + eCal.get(Calendar.DST_OFFSET)) / 86_400_000L
        val ndays = (eDays - sDays + 1).toInt()
        daysView.text = ndays.toString() + "天"
        return ndays
    }
}
