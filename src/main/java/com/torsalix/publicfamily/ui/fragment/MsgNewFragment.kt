/*
 * Shows a school home screen: a header with a grid of menu entries from the server, above a paged
 * news list with pull-to-refresh and load-more on scroll. onCreateView and onViewCreated bind the
 * views and the adapter. onLoadData then runs loadMenu and loadNews once. loadNews keeps pageno
 * and isRefreshing in step with its network callbacks. The scroll listener both asks for the next
 * page and fades the title bar in as the header scrolls away. Menu cells and news rows open
 * activities, mostly WebActivity, with URLs filled from the student held by MyApp.
 */
package com.torsalix.publicfamily.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.MenuInfo
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.SchoolNews
import com.torsalix.publicfamily.restDao
import com.torsalix.publicfamily.TokenHolder
import com.torsalix.publicfamily.TokenInfo
import com.torsalix.publicfamily.adapter.SchoolNewsAdapter
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.ui.LeaveRegActivity
import com.torsalix.publicfamily.ui.VideoChatViewActivity
import com.torsalix.publicfamily.ui.WebActivity
import com.torsalix.publicfamily.util.ToastHelper
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.kDisplay
import com.quanelia.klib.extension.kIntWidth
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import rx.functions.Action1

class MsgNewFragment : MainFragment(), AppDataSource {

  /**
   * Set by the scroll listener before a next-page load and cleared by every loadNews outcome, so
   * one scroll-to-bottom cannot stack several page requests.
   */
  var isRefreshing = false

  lateinit var titleLayout: RelativeLayout
  lateinit var titleView: TextView
  lateinit var refreshLayout: SwipeRefreshLayout
  var msgAdapter: SchoolNewsAdapter? = null

  lateinit var listView: ListView
  /**
   * One-based page number of the last news page asked for.
   */
  var pageno = 1

  lateinit var headerView: View

  lateinit var tipLayout: LinearLayout
  lateinit var headerTipLayout: LinearLayout
  lateinit var gridLayout: GridLayout
  lateinit var topImageView: ImageView

  override fun onLoadData() {
    // The isLoaded flag keeps repeated onLoadData calls from loading the menu and news again.
    if (!isLoaded()) {
      onInitViews()
      setIsLoaded(true)
    }
  }

  override fun onInitViews() {
    this.loadMenu()
    this.loadNews(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.msg_fragment, null)
    listView = view.findViewById(R.id.mf_listView) as ListView
    refreshLayout = view.findViewById(R.id.mf_refreshLayout) as SwipeRefreshLayout

    titleLayout = view.findViewById(R.id.mf_titleLayout) as RelativeLayout
    tipLayout = view.findViewById(R.id.mf_tipLayout) as LinearLayout
    titleView = view.findViewById(R.id.mf_titleView) as TextView

    return view
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)


    // The header scrolls with the list, so its offset drives the title fade in onScroll and it
    // sits at adapter position 0.
    headerView = LayoutInflater.from(context).inflate(R.layout.msg_top_header, null)

    listView.addHeaderView(headerView)

    msgAdapter = SchoolNewsAdapter(java.util.ArrayList())

    listView.adapter = msgAdapter

    gridLayout = headerView.findViewById(R.id.mf_gridLayout) as GridLayout
    topImageView = headerView.findViewById(R.id.mf_topImageView) as ImageView
    headerTipLayout = headerView.findViewById(R.id.mf_tipLayout) as LinearLayout

    // The title bar starts fully transparent, the same state onScroll produces when the header is
    // not scrolled at all.
    titleLayout.setBackgroundColor(Color.argb(0, 0x5e, 0x57, 0x8f))

    titleView.setTextColor(Color.argb(0, 255, 255, 255))

    tipLayout.visibility = View.GONE

    applyPadding(titleView, 0, 0, 0, 0)

    this.bindListeners()

    // A token is only requested when none is held, and the reply is stored in TokenHolder for
    // later calls and for the menu URL placeholder.
    if (TokenHolder.getToken() == null) {
      restDao.requestToken(unionid).post(Action1<TokenInfo> { TokenHolder.setToken(it) }).excute()
    }
  }

  /** The hosting activity's application as [MyApp], or null when no activity is attached. */
  private fun myApp(): MyApp? {
    val currentActivity = activity ?: return null
    val application = currentActivity.application
    // A non-MyApp application fails loudly instead of returning null, so null here only means the
    // fragment is detached.
    if (application !is MyApp) {
      throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
    }
    return application
  }

  fun loadMenu() {

    api
        .getMenus(myApp()?.student?.schoolid)
        .post(Action1<List<MenuInfo>> { list ->
          if (list.isEmpty()) return@Action1

          // An empty reply returns above, which leaves any cells already built in place.
          gridLayout.removeAllViews()
          list.forEachIndexed() { index, info ->

            val layout = LinearLayout(context)
            gridLayout.addView(layout)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER
            val layoutParams = GridLayout.LayoutParams()
            // The cast needs gridLayout's parent to be a LinearLayout, or it throws.
            val glp = gridLayout.layoutParams as LinearLayout.LayoutParams
            // Four cells per row share the grid's inner width; with kIntWidth(1f) at 1080 and
            // margins of 20 each, a cell is 260 wide.
            layoutParams.width = (kIntWidth(1f) - glp.leftMargin - glp.rightMargin) / 4
            // every row except the last one gets a bottom margin
            if (index < ((list.size - 1) / 4 + 1) * 4) {
              // With 10 entries, ((10 - 1) / 4) * 4 - 1 is 7, so indices 0 to 7 get the margin and
              // 8 and 9, the last row, do not.
              if (index <= ((list.size - 1) / 4) * 4 - 1) {
                layoutParams.bottomMargin = (20 * kDisplay.density).toInt()
              }
            } else {
              layoutParams.bottomMargin = (20 * kDisplay.density).toInt()
            }
            layout.layoutParams = layoutParams
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

            // The icon is a square of 7/12 of the cell width, so a 240-wide cell gets a 140 by 140
            // icon.
            imageView.layoutParams = LinearLayout.LayoutParams(layoutParams.width * 7 / 12, layoutParams.width * 7 / 12)

            val text = TextView(context)
            text.text = info.appname
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            text.setTextColor(Color.BLACK)

            val textLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textLayoutParams.topMargin = (8 * kDisplay.density).toInt()
            text.layoutParams = textLayoutParams
            imageView._urlImg(info.logo.toString())
            layout.addView(imageView)
            layout.addView(text)
            layout.onClick {

              if (TextUtils.isEmpty(info.url)) {
                ConfirmDialog(activity!!, "正在建设中...", null).show()
              } else if (info.url?.indexOf("action://") == 0) {


                when (info.url) {
                  "action://vacate" -> {
                    activity?.startActivity<LeaveRegActivity>()
                  }
                  "action://video_chat" -> {
                    activity?.startActivity<VideoChatViewActivity>()
                  }
                }
              } else {
                // A parameter whose value is "#" is a placeholder that is replaced by the matching
                // student field or the current token before the URL is rebuilt.
                val map = ToastHelper.parseUrlParams(info.url)
                if ("#" == map["schoolid"]) {
                  map["schoolid"] = myApp()?.student?.schoolid
                }
                if ("#" == map["name"]) {
                  map["name"] = myApp()?.student?.name
                }
                if ("#" == map["guid"]) {
                  map["guid"] = myApp()?.student?.guid
                }
                if ("#" == map["classid"]) {
                  map["classid"] = myApp()?.student?.classid
                }
                if ("#" == map["thirduname"]) {
                  map["thirduname"] = myApp()?.student?.thirduname
                }
                if ("#" == map["thirdid"]) {
                  map["thirdid"] = myApp()?.student?.thirdid
                }
                if ("#" == map["stucode"]) {
                  map["stucode"] = myApp()?.student?.stucode
                }
                if ("#" == map["token"]) {
                  map["token"] = TokenHolder.getToken()?.token
                }

                activity?.startActivity<WebActivity>(
                    "url" to ToastHelper.buildUrl(info.url, map),
                    "title" to info.appname.toString()
                )
              }
            }
          }
        })
        .excute()

  }


  fun loadNews(refresh: Boolean) {

    if (refresh) {
      // A refresh restarts at page 1, and any other call moves to the next page before the
      // request.
      pageno = 1
    } else {
      pageno++
    }

    // Without a student or school nothing is asked for, and the spinner and paging flag are cleared.
    val schoolid = myApp()?.student?.schoolid ?: return run {
      refreshLayout.isRefreshing = false
      isRefreshing = false
    }

    api
        .getSchoolNews(unionid, schoolid, pageno)
        .post(Action1<BaseObjResult<List<SchoolNews>>> { result ->
          if (refresh) {
            // A refresh replaces the list outright instead of appending.
            msgAdapter?.newsList = result.data
          } else {
            val dataList = msgAdapter?.newsList.let {
              // The current list is copied into a new ArrayList and the new page appended, so the
              // adapter gets a fresh list instead of a changed one.
              java.util.ArrayList<SchoolNews>(it).run {
                addAll(result.data)
                this
              }
            }


            msgAdapter?.newsList = dataList
          }

          msgAdapter?.notifyDataSetChanged()
          refreshLayout.isRefreshing = false
          isRefreshing = false
        })
        .error(Action1<Throwable> {
          // A failed page is asked for again by the next load.
          if (!refresh) pageno--
          refreshLayout.isRefreshing = false
          isRefreshing = false
        })
        .excute()

  }


  fun bindListeners() {

    listView.setOnScrollListener(object : AbsListView.OnScrollListener {
      override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // Both count and lastVisiblePosition include the header row, so this fires once the last
        // news row is visible and scrolling has stopped.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && view.lastVisiblePosition == view.count - 1
            && !isRefreshing) {
          isRefreshing = true
          loadNews(false)
        }
      }

      override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // No child is laid out yet, so the header offsets below would not be meaningful.
        if (listView.getChildAt(0) == null) {
          return
        }

        val headerHeight = topImageView.measuredHeight

        var top = Math.abs(headerView.top)

        val tipTop = headerTipLayout.top

        // The offset is capped at the top image's height, so the fade is complete once the image
        // has scrolled fully out of view.
        if (top > headerHeight) {
          top = headerHeight
        } else if (top < 0) {
          top = 0
        }

        // The pinned tip bar in the title is shown once the header's own tip bar reaches the title
        // bar's height, so it appears to replace the one scrolling away.
        if (tipTop <= titleLayout.measuredHeight) {
          tipLayout.visibility = View.VISIBLE
        } else {
          tipLayout.visibility = View.GONE
        }

        // With an image 400 high and the header 100 above the top, percent is 0.25, which gives a
        // background alpha of 63 and a text alpha of 51.
        val percent = top / headerHeight.toFloat()

        titleLayout.setBackgroundColor(Color.argb(
            (255 * percent).toInt(),
            0x5e, 0x57, 0x8f
        ))

        // The text alpha tops out at 204, 80 percent of full, while the background reaches 255.
        titleView.setTextColor(Color.argb(
            (percent * 255.0 * 0.8).toInt(), 255, 255, 255
        ))
      }
    })

    listView.setOnItemClickListener { parent, _, position, _ ->
      if (position == 0) return@setOnItemClickListener

      val newsData = parent.adapter.getItem(position) as? SchoolNews

      val intent = Intent(context, WebActivity::class.java)
      // A news item's own URL wins, and otherwise a fixed portal page is opened with the item's
      // guid as its id.
      if (newsData?.url?.let { it.length > 0 } == true) {
        intent.putExtra("url", newsData?.url)
      } else {
        intent.putExtra("url", "http://portal.example:9207/" + "schoolnews/getSchoolNews.do?id=" + newsData?.guid)
      }
      activity?.startActivity(intent)

    }

    // Pull-to-refresh reloads from page 1 without setting isRefreshing, and each loadNews outcome
    // clears the spinner.
    refreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { this.loadNews(true) })
  }
}
