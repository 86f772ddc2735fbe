/*
 * Builds the home message list screen: a header with four shortcut actions, a "Messages" label,
 * and a pull-to-refresh, load-more list of class messages whose rows can be swiped to delete.
 * onViewCreated wraps the shared dataList in a CellAdapter and adds a right-swipe delete item that
 * calls the cancel API and drops the row on success. Every load goes through loadPage, which
 * records pageNo and then asks requestMessages for that page. A reply for page 1 clears dataList
 * first, pinned top entries are flagged istop and added ahead of the page's data, and a failed
 * request rolls pageNo back. onInitViews and onResume start from page 1, and only when a current
 * student is set.
 */
package com.torsalix.publicfamily.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.ClassMessage
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.app
import com.torsalix.publicfamily.circleImageView
import com.torsalix.publicfamily.smartRefreshLayout
import com.torsalix.publicfamily.swipeMenuRecyclerView
import com.torsalix.publicfamily.util.TimeFormatter
import com.torsalix.publicfamily.custom.StudentSelectPopup
import com.torsalix.publicfamily.ui.EvaDetailActivity
import com.torsalix.publicfamily.ui.HomeWorkActivity
import com.torsalix.publicfamily.ui.LeaveRegActivity
import com.torsalix.publicfamily.ui.MsgDetailActivity
import com.torsalix.publicfamily.ui.WebActivity
import com.torsalix.shipproxy.adapter.CellViewHolder
import com.torsalix.shipproxy.adapter.CellAdapter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.quanelia.klib.extension.eventBus
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.viewGroupLP
import com.quanelia.klib.extension._urlImg
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import io.github.rockerhieu.emojicon.EmojiconTextView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.ctx

/**
 * 首页 消息列表
 */
class IndexFragment : MainFragment(), AppDataSource {

    lateinit var refreshLayout: SmartRefreshLayout
    lateinit var recyclerView: SwipeMenuRecyclerView
    var adapter: CellAdapter<ClassMessage,MessageHolder>? = null

    var studentPop: StudentSelectPopup? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The whole screen is built in code with the Anko DSL, not inflated from XML, and only the
        // resulting root view is returned.
        return kApplication.UI {
            verticalLayout {
                applyPadding(this@verticalLayout, 0, 0, 0, 0)
                layoutParams = viewGroupLP(matchParent, wrapContent)
                backgroundColor = context.getResColor(R.color.main_bg)


                // The header callback gets the tapped slot index and its view; slots 0 to 3 map to
                // homework, leave, evaluation and student switching, and any other index does
                // nothing.
                createHeader(this@verticalLayout, activity?.app?.student) { position,view ->
                    when (position) {
                        0 -> {
                            //作业
                            activity?.startActivity<HomeWorkActivity>(
                                    "list" to dataList.filter { it.type == "1" }
                            )
                        }
                        1 -> {
                            //请假
                            activity?.startActivity<LeaveRegActivity>()
                        }
                        2 -> {
                            //评价
                            activity?.startActivity<EvaDetailActivity>()
                        }
                        3 -> {
                            //切换学生
                            if (students.isNotEmpty()) {
                                if (studentPop == null) {
                                    // Choosing a student stores it on the app and in checkStudent,
                                    // then posts "EVENT_MAIN_REFRESH" on the event bus; this
                                    // screen does not reload directly here.
                                    studentPop = StudentSelectPopup(context!!, students) {
                                        //切换学生结果
                                        activity?.app?.student = it
                                        checkStudent = it.guid
                                        this@verticalLayout.eventBus.post("EVENT_MAIN_REFRESH")

                                    }
                                    // The arrow on nameView points up while the popup is open and
                                    // is set back to the down arrow when the popup closes.
                                    studentPop?.setOnDismissListener {
                                        PublicFamilyUtils.setDrawableWithPadding(nameView, R.mipmap.icon_arrow_bottom, nameView.context.dip(10))
                                    }
                                }

                                studentPop?.populateList()
                                studentPop?.showAsDropDown(view)

                                PublicFamilyUtils.setDrawableWithPadding(nameView, R.mipmap.icon_arrow_top, nameView.context.dip(10))
                            }
                        }
                    }

                }

                linearLayout {
                    leftPadding = dip(15)
                    rightPadding = dip(15)
                    gravity = Gravity.CENTER_VERTICAL

                    view {
                        // A 2×12 dp accent bar drawn to the left of the section label.
                        backgroundColor = Color.parseColor("#1e6cff")
                    }.lparams(dip(2), dip(12))

                    textView("Messages") {
                        textSize = 12f
                        textColor = context.getResColor(R.color.main_timecolor)
                    }.lparams { leftMargin = dip(10) }

                }.lparams { topMargin = dip(4) }
                // refreshLayout and recyclerView are lateinit, and they are assigned only here, so
                // requestMessages and onViewCreated must not run before onCreateView has built
                // them.
                refreshLayout = smartRefreshLayout {
                    ClassicsHeader(context).setTextSizeTitle(14f).setTextSizeTime(10f).let { header ->
                        this@smartRefreshLayout.setRefreshHeader(header)
                    }
                    ClassicsFooter(context).setTextSizeTitle(14f).let { footer ->
                        this@smartRefreshLayout.setRefreshFooter(footer)
                    }

                    // A pull-down always reloads from page 1, which also clears the list when the
                    // reply arrives.
                    this@smartRefreshLayout.setOnRefreshListener(OnRefreshListener { loadPage(1) })
                    this@smartRefreshLayout.setOnLoadMoreListener(OnLoadMoreListener { refreshLayout ->
                        //加载更多
                        if ((adapter?.items?.size ?: 0) > 19)
                            loadPage(pageNo + 1)
                        else {
                            this@smartRefreshLayout.finishLoadMore()
                        }

                    })
                    // The list is the refresh layout's content view, so pull and load-more
                    // gestures act on it.
                    recyclerView = swipeMenuRecyclerView {
                        topPadding = dip(8)
                        layoutManager = LinearLayoutManager(context)
                        setHasFixedSize(true)
                    }


                }
            }
        }.view
    }

    //消息数据源
    val dataList: MutableList<ClassMessage> = mutableListOf()
    /**
     * loadPage sets pageNo, and a failed page steps it back, so the next "load more" is based on the
     * last page loaded.
     */
    var pageNo = 1
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requestMessages fills dataList and then notifies recyclerView.adapter, so updates rely
        // on this adapter showing dataList's contents.
        adapter = CellAdapter(dataList) {
            //创建 MessageHolder
            createHolder {
                MessageHolder(wrapContent)
            }
            //点击事件 消息详情
            onItemClick { info, position ->

                if (info.istop == true) {
                    // A pinned message opens its url in the web screen titled "系统消息"; with a null
                    // or empty url the tap does nothing.
                    if (!info.url.isNullOrEmpty()) {
                        activity?.startActivity<WebActivity>(
                                "title" to "系统消息"
                                , "url" to info.url.toString()
                        )
                    }

                } else {
                    // Ordinary messages pass the whole ClassMessage to the detail screen under the
                    // key "info".
                    activity?.startActivity<MsgDetailActivity>("info" to info)
                }

            }

            //绑定数据
            bindHolder { holder, info, position ->


                val (title, headerImg) = when (info.type) {
                    "11" -> info.addusername to R.mipmap.icon_msg_sendmsg
                    "9" -> "签到信息" to R.mipmap.icon_msg_sign
                    "10" -> "签退信息" to R.mipmap.icon_msg_sign
                    "7" -> "中途离校" to R.mipmap.icon_msg_leave
                    "8" -> info.addusername + "留言" to R.mipmap.teachermsg
                    "13" -> info.addusername to R.mipmap.icon_msg_sendmsg
                    else -> {
                        // Types not listed above get the sender name followed by a teacher suffix
                        // and the default send icon; type "8", for example, shows the name
                        // followed by "留言" with the teacher icon.
                        info.addusername + "老师" to R.mipmap.icon_msg_sendmsg
                    }
                }
                // The content line is picked by priority: voice first, then picture, then video
                // thumbnail, and only then text. For text, an empty title shows the decoded
                // notice, an empty notice shows the decoded title, and when both are present it
                // shows "title：notice".
                val content = when {
                    info.voice?.isNotEmpty() == true -> "语音信息"
                    info.pic.isNotEmpty() -> "图片信息"
                    info.videosmallimg?.isNotEmpty() == true -> "视频消息"
                    else -> {
                        if (info.title.isEmpty()) {
                            PublicFamilyUtils.urlDecode(info.notice)
                        } else {
                            if (info.notice.isEmpty())
                                PublicFamilyUtils.urlDecode(info.title).toString()
                            else
                                PublicFamilyUtils.urlDecode(info.title) + "：" + PublicFamilyUtils.urlDecode(info.notice)
                        }
                    }
                }

                // A pinned message overrides the type-based title and icon with "系统消息" and the
                // send icon.
                val isTopMsg = info.istop == true
                holder.titleView?.text = if (isTopMsg) "系统消息" else title

                holder.avatarView?._urlImg(ImageLoadOptions("", if (isTopMsg) R.mipmap.icon_msg_sendmsg else headerImg))

                // Both branches set the text and the color because holders are recycled; without
                // that, a row reused from a pinned message would keep the green "置顶" label.
                if (isTopMsg) {
                    holder.timeView?.text = "置顶"
                    holder.timeView?.textColor = ctx.resources.getColor(R.color.app_green)
                } else {
                    holder.timeView?.textColor = ctx.resources.getColor(R.color.main_timecolor)
                    // An empty addtime leaves the time blank instead of passing it to
                    // TimeFormatter.
                    holder.timeView?.text = if (info.addtime.isNotEmpty()) TimeFormatter.format(info.addtime) else ""
                }

                holder.contentView?.text = content

                // Read status is shown only for types "20" and "11", and a null readcnt counts as
                // 0, so it shows unread. For every other type the text is cleared so a recycled
                // row shows no stale status.
                if ((info.type == "20" || info.type == "11")) {
                    if ((info.readcnt ?: 0) > 0) {
                        holder.statusView?.text = "已读"
                        holder.statusView?.textColor = readColor
                    } else {
                        holder.statusView?.text = "未读"
                        holder.statusView?.textColor = unReadColor
                    }
                } else {
                    holder.statusView?.text = ""
                }

            }
        }
        // Every row gets a single right-side delete item, full row height and 80 dp wide, with
        // white text on red.
        recyclerView.setSwipeMenuCreator(SwipeMenuCreator { _, rightMenu, _ ->
            val deleteItem = SwipeMenuItem(context)
            deleteItem.height = ViewGroup.LayoutParams.MATCH_PARENT
            deleteItem.width = activity!!.dip(80)
            deleteItem.text = "删除"
            deleteItem.textSize = 14
            deleteItem.setTextColor(Color.WHITE)
            deleteItem.setBackgroundColor(Color.RED)
            rightMenu.addMenuItem(deleteItem)
        })

        // The menu is closed first, then the row is looked up by its adapter position; a position
        // with no item does nothing.
        recyclerView.setSwipeMenuItemClickListener(SwipeMenuItemClickListener { menuBridge ->
            menuBridge.closeMenu()
            adapter?.getItem(menuBridge.adapterPosition)?.let { model ->

                val student = activity?.app?.student

                // The cancel request sends the message guid and type along with the current
                // student's ids. The row is removed only when the reply reports success, and a
                // failure leaves the list unchanged.
                api.cancelMessage(model.guid, model.type, student?.guid,
                        student?.classid, student?.schoolid, unionid
                ).post {
                    if (it.success) {
                        // The row is removed by matching the model object, not by position, and
                        // the whole list is redrawn afterwards.
                        adapter?.items?.remove(model)
                        adapter?.notifyDataSetChanged()
                    }

                }.excute()
            }
        })


        // The adapter is attached last, after the swipe creator and the click listener are set.
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Every resume goes back to page 1, dropping any extra pages loaded before. As in
        // onInitViews, nothing is loaded with no current student: that empty reply could land last.
        activity?.app?.student ?: return
        loadPage(1)
    }

    /**
     * Green marks read messages and red marks unread ones, as applied in bindHolder.
     */
    val readColor = Color.parseColor("#43CD80")
    val unReadColor = Color.parseColor("#FF3030")


    /**
     * pageNo is stored before the request starts, so the error handler in requestMessages has a
     * page to roll back from.
     */
    fun loadPage(pageNo: Int) {
        this.pageNo = pageNo;
        requestMessages(pageNo)
    }

    fun requestMessages(page: Int) {
        //获取当前选中的学生
        api.getClassMessages(unionid
                , activity?.app?.student?.classid
                , activity?.app?.student?.schoolid
                , activity?.app?.student?.name, page).post {

            // Both indicators are closed on every reply because the same request serves a
            // pull-to-refresh and a load-more alike.
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()

            // Only a page-1 reply clears the list; later pages are added after the items already
            // there.
            if (page == 1)
                dataList.clear()
            //置顶信息
            it.topinfo?.let { topList ->

                if (topList.isNotEmpty()) {
                    // Pinned entries are marked istop here, and bindHolder and the click handler
                    // use that flag to tell them apart from ordinary messages.
                    topList.forEach {
                        it.istop = true
                    }
                    dataList.addAll(topList)
                }

            }

            // The page's regular messages follow any pinned entries from the same reply.
            dataList.addAll(it.data)

            recyclerView.adapter?.notifyDataSetChanged()
        }.error {
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            // a failed page is asked for again by the next load-more
            if (page > 1) pageNo = page - 1
        }.excute()
    }

    override fun onLoadData() {

    }

    override fun onInitViews() {
        //当前学生
        activity?.app?.student ?: return


        //加载头部信息
        refreshStudentInfo()

        //加载消息
        loadPage(1)

    }


    //消息信息体
    class MessageHolder(cellHeight: Int) : CellViewHolder(cellHeight) {

        /**
         * These views are set only once createUi has run; bindHolder uses safe calls on them.
         */
        var titleView: TextView? = null
        var timeView: TextView? = null
        var statusView: TextView? = null
        var contentView: TextView? = null
        var avatarView: ImageView? = null


        /**
         * Each row is a 1 px divider, then a header line with the avatar and title on the left and
         * the time on the right, then the message content with the read status pinned to its
         * right.
         */
        override fun createUi(): (AnkoContext<Context>.() -> Unit) = {

            verticalLayout {

                leftPadding = dip(15)
                rightPadding = dip(15)

                //分割线
                view {
                    backgroundColor = Color.parseColor("#22000000")
                }.lparams(matchParent, 1) {
                    topMargin = dip(5)
                    bottomMargin = dip(16)
                }
                //头部
                relativeLayout {

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        avatarView = circleImageView {
                        }.lparams(dip(25), dip(25))

                        titleView = textView {
                            textColor = Color.BLACK
                            textSize = 14f
                        }.lparams { leftMargin = dip(10) }

                    }.lparams {
                        // The avatar and title group is centered vertically against the time text
                        // across from it.
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }


                    timeView = textView {
                        textColor = context.getResColor(R.color.main_timecolor)
                        textSize = 9f
                    }.lparams {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }

                }

                relativeLayout {

                    // 阅读状态
                    statusView = textView {
                        // The status view is built before the content view and given an id here,
                        // because the content's LEFT_OF rule reads statusView's id and fails if it
                        // is missing.
                        kRandomId()
                        textSize = 11f
                    }.lparams {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }


                    //消息内容
                    contentView = ankoView({ EmojiconTextView(it) }, 0) {

                        textSize = 15f
                        textColor = Color.parseColor("#7a000000")
                        setLineSpacing(dip(6).toFloat(), 1f)
                    }.lparams(matchParent, wrapContent) {
                        // The content fills the width left of the status text, so long messages
                        // wrap before the read label and never run under it.
                        addRule(RelativeLayout.LEFT_OF, statusView?.id!!)
                    }

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(8)
                    bottomMargin = dip(5)
                }

            }

        }


    }
}
