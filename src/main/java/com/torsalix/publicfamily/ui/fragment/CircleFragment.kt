/*
 * Shows one class's feed of posts, with likes, comments and photos, in a paged RecyclerView,
 * together with a comment input bar and an emoji panel. loadCircles requests a page, and
 * showCircles turns the server records into CircleItem objects that CircleAdapter displays. Like,
 * comment and delete callbacks arrive through the CircleView contract, call the API, and change
 * the adapter's list only when the response reports success. A global layout listener measures the
 * soft keyboard and scrolls the chosen post above the input bar, using heights that
 * updateCommentHint records. Refresh and load-more share the pageNo and isLoading state.
 */
package com.torsalix.publicfamily.ui.fragment

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.circle.CircleContract
import com.torsalix.publicfamily.circle.CircleAdapter
import com.torsalix.publicfamily.circle.CircleInfo
import com.torsalix.publicfamily.circle.CircleItem
import com.torsalix.publicfamily.circle.CirclePresenter
import com.torsalix.publicfamily.circle.CommentConfig
import com.torsalix.publicfamily.circle.CommentItem
import com.torsalix.publicfamily.circle.CommentListView
import com.torsalix.publicfamily.circle.FaceAdapter
import com.torsalix.publicfamily.circle.FaceTool
import com.torsalix.publicfamily.circle.FavortItem
import com.torsalix.publicfamily.circle.HtmlHelper
import com.torsalix.publicfamily.circle.PhotoInfo
import com.torsalix.publicfamily.circle.SpaceItemDecoration
import com.torsalix.publicfamily.circle.UserInfo
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.custom.OperationConfirmDialog
import com.torsalix.publicfamily.ui.CircleEditActivity
import com.torsalix.publicfamily.util.KeyboardUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.quanelia.klib.event.annotation.Subscribe
import com.quanelia.klib.extension.eventBus

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

import java.util.ArrayList
import java.util.Properties

/**
 * Feed screen for the current student's class. When the host intent carries a "guid" extra, that
 * value goes to getCircles, the unread bar is hidden and unread-count events are ignored.
 */
class CircleFragment : BaseFragment(), CircleContract.CircleView, AppDataSource {
    /**
     * The input bar and its parts are bound in bindViews, so reading them before onViewCreated
     * throws for an uninitialized lateinit property.
     */
    lateinit var edittextbody: LinearLayout;
    lateinit var editText: EditText;
    lateinit var sendIv: ImageView;
    lateinit var addView: ImageView;
    private var presenter: CirclePresenter? = null;
    private var circleAdapter: CircleAdapter? = null;
    lateinit var layoutManager: LinearLayoutManager
    /**
     * These pixel sizes pass from updateCommentHint and the layout listener to computeListOffset.
     * They stay 0 until the first keyboard change is measured.
     */
    private var selectCircleItemH = 0;
    private var selectCommentItemOffset = 0;
    private var screenHeight = 0;
    private var editTextBodyHeight = 0;
    private var currentKeyboardH = 0;
    /**
     * This is the target of the comment being typed. showCommentBox sets it and clears it to null
     * when the box hides, and null also turns off the list offset in bindBodyLayout.
     */
    private var commentConfig: CommentConfig? = null
    /**
     * This is the 1-based page index sent to getCircles as a string. A refresh resets it to 1 and
     * each load-more raises it by one.
     */
    var pageNo = 1
    /**
     * The current user, filled in bindViews. It is shared by the adapter, the presenter and every
     * comment added locally.
     */
    val userInfo: UserInfo = UserInfo()
    lateinit var rootView: View
    /**
     * The value is read from the host activity's intent on first access, so an activity must be
     * attached at that point. bindViews reads it, which fixes it for the fragment's life.
     */
    val guid: String? by lazy {
        activity.getIntent().getStringExtra("guid")
    }

    /**
     * Returns false both when the adapter does not exist yet and when it holds no items.
     */
    fun hasCircleItems(): Boolean {
        return circleAdapter?.getDatas()?.isNotEmpty() == true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView must be set here, because bindViews and bindBodyLayout find every child view
        // through it.
        rootView = inflater!!.inflate(R.layout.activity_circle, container, false)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eventBus.register(this);
        // bindViews must run first. It creates the adapter, the input bar and layoutManager that
        // the body listener reads, and the titleView and refresh layout that loadCircles uses.
        bindViews();
        bindBodyLayout()
        loadCircles(true)
    }

    fun loadCircles(isRefresh: Boolean = true) {
        // This guard drops a refresh or load-more that arrives while a request is running. It is
        // cleared in recyclerViewRefreshDone or in the error branch.
        if (this.isLoading) return
        this.activity?.let {
            val application = it.application
            // The student is kept on MyApp, so any other Application type is treated as a setup
            // error and throws.
            if (application !is MyApp) {
                throw ClassCastException("application not [ " + MyApp::class.simpleName + " ]")
            }
            val student = application.student
            // Without a student nothing is requested and isLoading stays false.
            if (student != null) {
                this.isLoading = true
                if (isRefresh) {
                    this.pageNo = 1
                    this@CircleFragment.titleView.text = "${student.name}的班级圈"
                    // Only a refresh asks for the unread count. The reply is passed straight to
                    // onResultEvent, the same handler the event bus uses.
                    api.getCircleMessageCount(unionid).post { this@CircleFragment.onResultEvent(it) }.excute()
                } else {
                    this.pageNo++
                }
                // Example: after two successful load-mores pageNo is 3, so "3" is sent. A refresh
                // replaces the adapter's list and a load-more appends to it.
                api.getCircles(guid, unionid, student.classid, pageNo.toString()).post { result ->
                    this.recyclerViewRefreshDone()
                    this.showCircles(result, isRefresh)
                }.error {
                    this.smartRefreshLayout.finishLoadMore()
                    this.smartRefreshLayout.finishRefresh()
                    // a failed page is asked for again by the next load-more
                    if (!isRefresh) this.pageNo--
                    this.isLoading = false
                }.excute()
            }
        }
    }

    /**
     * This stops both the header and footer animations because the caller does not track which one
     * started the load.
     */
    private fun recyclerViewRefreshDone() {
        smartRefreshLayout.finishLoadMore()
        smartRefreshLayout.finishRefresh()
        this.isLoading = false
    }

    /**
     * Converts each server record into a CircleItem. Content and names are URL-decoded, and the
     * author comes from userid, pic and name.
     */
    private fun showCircles(result: BaseObjResult<List<CircleInfo>>, isRefresh: Boolean) {
        val list = result.data.map {
            CircleItem().apply {
                this.id = it.guid
                this.content = it.msgContent?.let { PublicFamilyUtils.urlDecode(it) }
                this.createTime = it.addtime
                // favorters is assigned only for a non-empty like list. Otherwise the item keeps
                // whatever default CircleItem gives it.
                if (it.likeList?.isNotEmpty() == true) {
                    this.favorters = if (it.likeList != null) {
                        ArrayList<FavortItem>().also { items ->
                            it.likeList?.forEach {
                                items.add(FavortItem().apply {
                                    this.id = it.guid
                                    this.user = UserInfo().apply {
                                        this.setGuid(it.guid)
                                        this.setName(PublicFamilyUtils.urlDecode(it.name))
                                    }
                                })
                            }
                        }
                    } else null
                }
                // Comments follow the same rule as likes: the list is built only when the server
                // list is non-empty.
                if (!it.commentList.isNullOrEmpty()) {
                    this.comments = if (it.commentList != null) {
                        ArrayList<CommentItem>().also { items ->
                            it.commentList?.forEach {
                                items.add(CommentItem().apply {
                                    this.content = PublicFamilyUtils.urlDecode(it.comment)
                                    this.id = it.guid
                                    this.user = UserInfo().apply {
                                        setGuid(it.userid)
                                        setName(PublicFamilyUtils.urlDecode(it.name))
                                    }
                                    // A non-empty replayid marks a reply. The reply target's id
                                    // and decoded name are stored in toReplyUser, and a plain
                                    // comment leaves it unset.
                                    if (it.replayid.isNotEmpty()) {
                                        this.toReplyUser = UserInfo().apply {
                                            setGuid(it.replayid)
                                            setName(PublicFamilyUtils.urlDecode(it.replayname))
                                        }
                                    }
                                })
                            }
                        }
                    } else null
                }
                this.user = UserInfo().apply {
                    setGuid(it.userid)
                    setHeadUrl(it.pic)
                    setName(it.name?.let { PublicFamilyUtils.urlDecode(it) })
                }
                // Example: pics "a.jpg,b.jpg" gives two 300x300 PhotoInfo entries, while "a.jpg"
                // gives a single-entry list. An empty or null pics sets no photos.
                if (it.pics?.isNotEmpty() == true) this.photos = if (it.pics?.contains(",") ?: false) {
                    it.pics?.split(",")?.let { ArrayList<PhotoInfo>().also { items -> it.forEach { items.add(PhotoInfo().apply { this.url = it; this.w = 300; this.h = 300 }) } } }
                } else {
                    arrayListOf(PhotoInfo().apply { this.url = it.pics; this.w = 300; this.h = 300 })
                }
            }
        }
        if (isRefresh) {
            circleAdapter?.setDatas(list)
        } else {
            circleAdapter?.addDatas(list)
        }
        // After setDatas or addDatas the whole list is redrawn, with no range notification.
        circleAdapter?.notifyDataSetChanged()
    }


    lateinit var recyclerView: RecyclerView
    lateinit var smartRefreshLayout: SmartRefreshLayout
    lateinit var titleView: TextView
    lateinit var unReadLayout: RelativeLayout
    lateinit var viewPager: ViewPager;
    lateinit var faceImageView: ImageView;
    lateinit var faceContainer: RelativeLayout;
    lateinit var indicatorLayout: LinearLayout;
    lateinit var lineView2: View;
    lateinit var bodyLayout: RelativeLayout;
    private fun bindViews() {
        recyclerView = rootView.findViewById(R.id.ac_recyclerView)
        addView = rootView.findViewById(R.id.ac_addView)
        smartRefreshLayout = rootView.findViewById(R.id.ac_springView)
        titleView = rootView.findViewById(R.id.ac_titleView)
        unReadLayout = rootView.findViewById(R.id.ac_unReadLayout)
        viewPager = rootView.findViewById(R.id.ac_viewPager)
        faceImageView = rootView.findViewById(R.id.ac_faceImageView)
        faceContainer = rootView.findViewById(R.id.ac_faceContainer)
        indicatorLayout = rootView.findViewById(R.id.ac_indicatorLayout)
        editText = rootView.findViewById(R.id.ac_circleEt)
        lineView2 = rootView.findViewById(R.id.ac_line2View)
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(SpaceItemDecoration(2, true));
        // The tag records which background was last applied, 0 for transparent and 1 for white, so
        // the scroll listener changes it only on a transition and not on every frame.
        unReadLayout.setBackgroundColor(0x00000000)
        unReadLayout.tag = 0
        lineView2.alpha = 0f
        applyPadding(titleView, 0, 0, 0, 0)
        applyPadding(addView, 0, activity.dip(3), activity.dip(3), 0)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // scrollY adds up dy across callbacks, so it only approximates the list's offset.
                scrollY += dy
                // 标题栏随列表滚动渐显
                var fade: Float
                // Example: scrollY 150 gives a fade of 0.5, and 300 or more gives 1. At 40 or
                // below it is 0, so the bar jumps from invisible to about 0.14 at 41.
                if (scrollY > 40) {
                    fade = scrollY / 300f;
                } else {
                    fade = 0f
                }
                if (fade > 1) {
                    fade = 1f;
                }
                unReadLayout.alpha = fade
                titleView.alpha = fade
                lineView2.alpha = fade
                // At the top the title and divider are hidden, but the unread bar stays fully
                // opaque over a transparent background. It turns white once fading starts.
                if (fade == 0f) {
                    unReadLayout.alpha = 1f
                    if (unReadLayout.tag != 0) {
                        unReadLayout.tag = 0
                        unReadLayout.backgroundColor = 0x00000000
                    }
                } else if (unReadLayout.tag != 1) {
                    unReadLayout.tag = 1
                    unReadLayout.backgroundColor = Color.WHITE
                }

            }
        })
        initFaceViews()
        addView.setOnClickListener {
            openEditActivity()
        }
        //表情面板的显示与隐藏
        faceImageView.setOnClickListener {
            // The emoji panel and the keyboard are shown one at a time, so opening either one
            // hides the other.
            if (faceContainer.isShown) {
                faceContainer.visibility = View.GONE;
                //弹出键盘的方法
                editText.requestFocus();
                KeyboardUtils.showSoftInput(editText.context, editText);
            } else {
                faceContainer.visibility = View.VISIBLE;
                //隐藏键盘
                KeyboardUtils.hideSoftInput(editText.context, editText);
            }
        }
        // While the input bar is open, a touch on the list closes it and consumes the event, so
        // that touch neither scrolls nor clicks an item.
        recyclerView.setOnTouchListener { v, event ->
            if (edittextbody.visibility == View.VISIBLE) {
                showCommentBox(View.GONE, null)
                true
            } else {
                false
            }
        }
        // This second listener is set through setOnScrollListener, separately from the fade
        // listener added above.
        recyclerView.setOnScrollListener(CircleScrollListener())
        smartRefreshLayout.setRefreshHeader(ClassicsHeader(context).setTextSizeTitle(14f).setTextSizeTime(10f))
        smartRefreshLayout.setRefreshFooter(ClassicsFooter(context).setTextSizeTitle(14f))
        smartRefreshLayout.setOnRefreshListener(OnRefreshListener { refreshLayout: RefreshLayout -> loadCircles(true) })
        smartRefreshLayout.setOnLoadMoreListener(OnLoadMoreListener { refreshLayout: RefreshLayout -> loadCircles(false) })
        // unionid, headurl and nickname are the signed-in user's values. The same userInfo object
        // goes to both the adapter and the presenter.
        userInfo.setGuid(unionid)
        userInfo.setHeadUrl(headurl)
        userInfo.setName(nickname)
        circleAdapter = CircleAdapter(context, userInfo, faceDataArray, imageGetter)
        presenter = CirclePresenter(this, userInfo)
        circleAdapter?.setCirclePresenter(presenter)
        // With no guid the adapter shows the unread header starting at 0, and onResultEvent later
        // sets the real count.
        if (this.guid == null) {
            circleAdapter?.setUnreadCount(0);
        } else {
            // headerCount is added to circlePosition when locating an item in the list, so 0 makes the
            // two equal.
            circleAdapter?.headerCount = 0;
            unReadLayout.visibility = View.GONE;
            lineView2.visibility = View.GONE;
        }
        recyclerView.adapter = circleAdapter;


        // edittextbody is bound here, before bindBodyLayout runs, because the layout listener
        // reads its height.
        edittextbody = rootView.findViewById(R.id.ac_editTextBodyLl) as LinearLayout
        sendIv = rootView.findViewById(R.id.ac_sendIv) as ImageView
        sendIv.setOnClickListener {
            //发布评论
            if (null != presenter) {
                val content = editText.text.toString().trim()

                // The editor text becomes HTML, emoji images are replaced by face codes using
                // faceDataArray, and the result is parsed back into plain text for sending.
                val result = Html.fromHtml(FaceTool.imagesToCodes(activity, HtmlHelper.fixHtml(Html.toHtml(editText.text)), faceDataArray).toString()).toString()

                // When the text is empty the box stays open and a toast is shown. Nothing is sent.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(context, "评论内容不能为空...", Toast.LENGTH_SHORT).show();
                    return@setOnClickListener
                }
                this.presenter?.addComment(result, commentConfig)
            }
            // The box closes as soon as the comment is handed to the presenter, before the server
            // answers.
            showCommentBox(View.GONE, null)
        }

    }

    @Subscribe
    fun onResultEvent(result: BaseObjResult<String>) {
        if (null != this.guid) return
        circleAdapter?.setUnreadCount(result.cnt)
    }

    private fun bindBodyLayout() {
        bodyLayout = rootView.findViewById(R.id.ac_bodyLayout)
        // This runs on every layout pass of bodyLayout and reacts only to a change in the computed
        // keyboard height.
        bodyLayout.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            bodyLayout.getWindowVisibleDisplayFrame(r)
            val statusBarH = statusBarHeight;//状态栏高度
            val screenH = bodyLayout.rootView.height
            // The visible frame's top is forced to the status bar height so the frame height below
            // excludes only the status bar.
            if (r.top != statusBarH) {
                r.top = statusBarH;
            }
            //键盘高度
            val keyboardH = screenH - (r.bottom - r.top)
            // Example: screenH 1920, r.bottom 1100 and r.top 60 give a keyboard height of 1920 -
            // 1040 = 880.
            Log.d("cicleFragment", "screenH＝ " + screenH + " &keyboardH = " + keyboardH + " &r.bottom=" + r.bottom + " &top=" + r.top + " &statusBarH=" + statusBarH)
            if (keyboardH == currentKeyboardH) {//有变化时才处理
                return@addOnGlobalLayoutListener
            }
            currentKeyboardH = keyboardH;
            screenHeight = screenH;//应用屏幕的高度
            editTextBodyHeight = edittextbody.height;

            if (keyboardH < 150) {//说明是隐藏键盘的情况
                showCommentBox(View.GONE, null);
                return@addOnGlobalLayoutListener;
            }
            // circlePosition counts posts only, so headerCount is added to get the adapter
            // position, and the offset places that post just above the input bar.
            if (commentConfig != null) {
                //偏移listview
                layoutManager.scrollToPositionWithOffset(commentConfig!!.circlePosition + circleAdapter?.headerCount!!, computeListOffset(commentConfig));
            }
        }
    }

    /**
     * 计算需要滚动的距离  整个列表除去点击项以下的高度
     * 在评论或是回复的时候调用
     */
    private fun computeListOffset(commentConfig: CommentConfig?): Int {
        // A null config gives offset 0, which scrolls the item to the top.
        if (commentConfig == null) {
            return 0
        }
        //需要滚动的距离
        var offsetpx = 0
        //计算键盘之上留下的剩余区域
        val selectItemRemainSpace = screenHeight - selectCircleItemH - currentKeyboardH - editTextBodyHeight
        //如果是在回复
        if (commentConfig.commentType == CommentConfig.Type.REPLY) {
            // Example: screen 1920, item 400, keyboard 880 and input bar 120 leave 520. A reply
            // adds the space below the tapped comment inside the item, so that comment rather than
            // the item's bottom sits above the bar.
            offsetpx = selectItemRemainSpace + selectCommentItemOffset;
        } else {
            offsetpx = selectItemRemainSpace
        }
        Log.i("circleFragment", "listviewOffset : " + offsetpx)

        return offsetpx;
    }

    /**
     * 删除动态的回调
     */
    override fun confirmDeleteCircle(circleId: String) {
        // The request is sent only after the dialog's confirm button is pressed.
        OperationConfirmDialog(context).apply {
            this.setConfirmListener(object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm() {
                    api.deleteCircle(circleId).post {
                        // The post is removed locally only after the server reports success. The
                        // post is found by id, because the list may have changed since the dialog
                        // opened.
                        if (it.success) {
                            val circleItems = circleAdapter?.getDatas()
                            circleItems?.forEachIndexed { index, circleItem ->
                                if (circleId == circleItem.id) {
                                    circleAdapter?.removeItem(index);
                                    circleAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }.excute()
                }
            });
        }.show()
    }


    override fun showCommentBox(visibility: Int, commentConfig: CommentConfig?) {
        // The config is stored before the hint is updated so the layout listener that fires when
        // the keyboard opens sees this target.
        this.commentConfig = commentConfig;

        edittextbody.visibility = visibility;
        //弹出键盘内容为回复：**
        updateCommentHint(commentConfig);

        // Only VISIBLE and GONE move the keyboard. Any other visibility value just changes the
        // bar.
        if (visibility == View.VISIBLE) {
            editText.requestFocus();
            //弹出键盘的方法
            KeyboardUtils.showSoftInput(editText.context, editText);
        } else if (View.GONE == visibility) {
            //隐藏键盘
            KeyboardUtils.hideSoftInput(editText.context, editText);
        }
    }


    /**
     * 直接弹出输入法
     */
    override fun focusInput() {

        // Unlike showCommentBox, this leaves the comment target and the bar's visibility
        // unchanged.
        editText.requestFocus();
        //弹出键盘的方法
        KeyboardUtils.showSoftInput(editText.context, editText);
    }


    /**
     * 更新评论hint
     * 计算出回复的是哪一条说说哪一条评论 对应的位置
     */
    private fun updateCommentHint(commentConfig: CommentConfig?) {
        if (commentConfig == null) {
            return
        }
        // Example: circlePosition 3 with headerCount 1, when item 2 is the first one visible,
        // gives child index 2 among the attached views.
        val first = layoutManager.findFirstVisibleItemPosition()
        val view = layoutManager.getChildAt(commentConfig.circlePosition + circleAdapter?.headerCount!! - first)
        if (null != view) {
            selectCircleItemH = view.height;
        }
        if (commentConfig.commentType == CommentConfig.Type.REPLY) {//回复评论的情况

            editText.hint = "回复：" + commentConfig.replyUser.getName()
            val cmtLv = view.findViewById<CommentListView>(R.id.commentList)
            if (cmtLv != null) {
                // commentPosition indexes the children of the CommentListView directly.
                val commentView = cmtLv.getChildAt(commentConfig.commentPosition)
                if (commentView != null) {
                    selectCommentItemOffset = 0
                    var childView: View? = commentView
                    // Moving up from the comment view to the post's view, each step adds the gap
                    // between the child's bottom and its parent's height. The sum is the space
                    // below the comment inside the post.
                    do {
                        val bottom = childView!!.bottom
                        childView = childView.parent as View
                        if (childView != null) {
                            selectCommentItemOffset += childView.height - bottom
                        }
                    } while (childView != null && childView != view)
                }
            }
        } else {//评论动态的情况。
            editText.hint = "请输入发表内容(500字以内)"
        }


    }

    fun openEditActivity() {
        // Opens the screen for writing a new post. This fragment receives no result back from it.
        activity.startActivity<CircleEditActivity>()
    }


    override fun onDestroy() {
        super.onDestroy()
        // This matches the register call in onViewCreated.
        eventBus.unregister(this)
    }

    var mFaceAdapter: FaceAdapter? = null            // 表情adapter

    var faceDataArray: Array<FaceTool>? = null


    var faceData: MutableList<List<FaceTool>>? = null
    fun initFaceViews() {
        // The null check makes the emoji panel build only once, even if this method is called
        // again.
        if (mFaceAdapter == null) {
            // faceDataArray holds every face and is used both by the adapter's image getter and by
            // code conversion when sending.
            faceDataArray = FaceTool.loadAll(context).toTypedArray()
            faceData = ArrayList()
            // Seven pages are built, each with its own indicator dot. The first dot starts
            // highlighted to match page 0.
            for (i in 1..7) {
                faceData?.add(buildFaces(i));
            }

            for (i in 1..7) {
                val ivCircle = ImageView(context)
                if (i == 1) {
                    ivCircle.setImageResource(R.mipmap.type_change1)
                } else {
                    ivCircle.setImageResource(R.mipmap.type_change2)
                }
                val ivCircleLayout = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                ivCircleLayout.rightMargin = (10 * resources.displayMetrics.density).toInt()
                ivCircle.layoutParams = ivCircleLayout;
                indicatorLayout.addView(ivCircle);
            }

            // The click handler reads the FaceTool from the page's adapter. The "delete" code
            // removes the last character, and any other face is appended as an image span whose
            // src is its resource id.
            mFaceAdapter = FaceAdapter(context, faceData, 7, AdapterView.OnItemClickListener { parent, view, position, id ->
                val tool = parent.adapter.getItem(position) as FaceTool
                if ("delete" == tool.getCode()) {// 删除按钮：删除最后一个字符
                    val selection = editText.text.toString();
                    if (selection.length > 0) {
                        editText.editableText.delete(selection.length - 1, selection.length);
                    }
                } else {
                    editText.append(Html.fromHtml("<img src='" + tool.getResId() + "'/>", imageGetter, null))
                }
            })
            viewPager.adapter = mFaceAdapter
            viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // A page change highlights the dot with the same index, so dot count and page
                // count must match.
                override fun onPageSelected(position: Int) {
                    updateIndicator(position)
                }
            })
        }
    }

    /**
     * Exactly one dot is highlighted when index lies within the children, and none is highlighted
     * otherwise.
     */
    fun updateIndicator(index: Int) {
        for (i in 0 until indicatorLayout.childCount) {
            val ivCircle = indicatorLayout.getChildAt(i) as ImageView
            if (index == i) {
                ivCircle.setImageResource(R.mipmap.type_change1)
            } else {
                ivCircle.setImageResource(R.mipmap.type_change2)
            }
        }
    }

    fun buildFaces(pageNum: Int): MutableList<FaceTool> {
        val face = Properties()
        try {
            // The face properties come from raw/face. If loading fails, an empty Properties object
            // is still passed to every FaceTool.
            val id = resources.getIdentifier("face", "raw", context.getPackageName())
            resources.openRawResource(id).use { face.load(it) }
        } catch (e: Exception) {
            Log.e("ChatActivity", "can not load Properties")
        }

        // Example: page 1 covers 0..19, and page 7 covers 120..139 clamped to 120..136, which is
        // 17 faces. Each page also ends with a delete key.
        val start_num = 20 * (pageNum - 1)
        var end_num = 20 * pageNum - 1
        if (end_num > 136) {
            end_num = 136
        }
        val faces = ArrayList<FaceTool>()
        for (i in start_num..end_num) {
            var index = ""
            // Indexes are zero-padded to three digits, for example 5 becomes "f005", 42 becomes
            // "f042" and 120 becomes "f120".
            if (i < 10) {
                index = "f00" + i;
            } else if (i >= 10 && i < 100) {
                index = "f0" + i;
            } else {
                index = "f" + i;
            }
            faces.add(FaceTool(index, FaceTool.findResId("mipmap", index), face));
        }
        faces.add(FaceTool("faceDelete", R.mipmap.icon_delface, face));
        return faces
    }


    override fun addFavor(circlePosition: Int, addItem: FavortItem?) {
        // A null item sends nothing.
        addItem?.let {
            val circleItems = circleAdapter?.getDatas()
            val favortId = circleItems?.get(circlePosition)?.id
            favortId?.let { favortId ->
                this@CircleFragment.api.addLike(unionid, headurl, nickname, favortId).post {
                    if (it.success) {
                        circleAdapter!!.getDatas()[circlePosition].favorters.add(addItem)
                        circleAdapter?.notifyDataSetChanged()
                    }
                }.excute()
            }
        }
    }

    override fun removeFavor(circlePosition: Int, favortId: String) {
        val circleItems = circleAdapter?.getDatas()
        val circleItem = circleItems!![circlePosition]
        // The request carries the post's id. favortId is only used to pick which local entry to
        // remove.
        api.deleteLike(unionid, headurl, nickname, circleItem.id).post {
            if (it.success) {
                val favorters = circleAdapter!!.getDatas()[circlePosition].favorters
                // Only the first matching entry is removed, and the loop stops there.
                for (index in favorters.indices) {
                    if (favorters[index].id == favortId) {
                        favorters.removeAt(index)
                        circleAdapter?.notifyDataSetChanged()
                        break
                    }
                }
            }
        }.excute()
    }

    var scrollY = 0
    override fun addComment(circlePosition: Int, addItem: CommentItem?) {
        if (addItem != null) {
            addItem?.let {
                val circleItem = circleAdapter!!.getDatas()[circlePosition]
                // For a plain comment the reply name and id are sent as empty strings. On success
                // the server's guid becomes the comment's id and the author is set to the current
                // user.
                api.addComment(it.content, headurl, nickname, unionid, circleItem.id, (if (addItem.toReplyUser == null) "" else addItem.toReplyUser.getName()), if (addItem.toReplyUser == null) "" else addItem.toReplyUser.getGuid()).post {
                    if (it.success) {
                        addItem.user = userInfo;
                        addItem.id = it.guid
                        circleItem.comments.add(addItem)
                        circleAdapter?.notifyDataSetChanged()
                    }
                }.excute()
            }
        }
        // The input is cleared right away, even if the request later fails.
        editText.setText("");
    }

    override fun deleteComment(circlePosition: Int, commentId: String) {
        val circleItem = circleAdapter!!.getDatas()[circlePosition]
        val comments = circleItem.comments
        comments?.let {
            for (i in 0..it.count() - 1) {
                val comment = it[i]
                if (commentId == comment?.id) {

                    // The flag is true when the comment has no reply target. Only the first
                    // comment with this id is handled, and the loop breaks without waiting for the
                    // response.
                    this@CircleFragment.api.deleteComment(comment?.toReplyUser == null, commentId).post {
                        if (it.success) {
                            comments.remove(comment)
                            circleAdapter?.notifyDataSetChanged()
                        }
                    }.excute()
                    break;
                }
            }
        }
    }

    /**
     * Shared by refresh and load-more. It is true only while a getCircles request is outstanding.
     */
    var isLoading = false

    override fun onDataCleared() {
    }

    override fun onMessage(msg: String) {
    }

    override fun onError(errorMsg: String) {
    }

    override fun onDatasLoaded(pullType: Int, datas: List<CircleItem>) {
    }

    companion object {
        /**
         * These are labeled as the refresh and load-more flags.
         */
        private val TYPE_PULLREFRESH = 1      // 刷新标识
        private val TYPE_UPLOADREFRESH = 2    // 加载跟多标志

        private fun getTypePullRefresh(): Int {
            return TYPE_PULLREFRESH
        }

        private fun getTypeUploadRefresh(): Int {
            return TYPE_UPLOADREFRESH
        }
    }

    var imageGetter: Html.ImageGetter = object : Html.ImageGetter {
        override fun getDrawable(source: String): Drawable {
            // source is the decimal resource id written into the img tag by the emoji click
            // handler. A non-numeric source makes parseInt throw.
            val resId = Integer.parseInt(source)
            val drawable = resources.getDrawable(resId)
            //可以定义表情大小
            val baseHeight = editText.lineHeight * 1.3
            // Faces are drawn square at 1.3 times the line height. For example, a line height of
            // 40 gives 52x52.
            val baseWidth = editText.lineHeight * 1.3
            drawable.setBounds(0, 0, (baseWidth).toInt(), (baseHeight).toInt());
            return drawable
        }
    }

}
