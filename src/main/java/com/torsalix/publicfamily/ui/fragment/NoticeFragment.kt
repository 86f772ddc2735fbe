/*
 * Shows a paged list of school notices for the current student, with a header image, a title and a
 * red underline above a swipe-to-refresh list. loadNotices asks restDao.getSafeList for one page,
 * using unionid, the student's schoolid and pageno. Its callback either replaces the adapter's
 * list (refresh) or appends to it. A refresh swipe or the first ensureLoaded call loads page one.
 * Scrolling to the last row loads the next page, and the shared requesting flag holds off further
 * page requests until a response arrives. Tapping a row opens WebActivity for that notice.
 */
package com.torsalix.publicfamily.ui.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.restDao
import com.torsalix.publicfamily.adapter.SchoolNewsAdapter
import com.torsalix.publicfamily.api.ApiService
import com.torsalix.publicfamily.ui.WebActivity
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.linearLP
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onItemClick
import org.jetbrains.anko.onScrollListener
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4.onRefresh
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import rx.functions.Action1

class NoticeFragment : BaseFragment() , AppDataSource{
    /**
     * Assigned during onCreateView and read when the first refresh response creates the adapter,
     * so that response must arrive after the view exists.
     */
    lateinit var listView: ListView
    /**
     * Set by ensureLoaded so that only its first call starts a reload.
     */
    var isLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return kApplication.UI {
            verticalLayout {
                imageView {
                    setImageResource(R.mipmap.family_notice_top_bg)
                    scaleType = ImageView.ScaleType.FIT_XY
                }.lparams(matchParent, wrapContent)

                // A theme of 0 builds a plain vertical LinearLayout for the title block.
                ankoView({ LinearLayout(it) }, 0) {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dip(20), dip(17), dip(20), 0)
                    linearLayout {
                        textView {
                            text = "校园通知"
                            textColor = context.getResColor(R.color.personal_black)
                        }
                        textView {
                            textSize = 11f
                            textColor = context.getResColor(R.color.main_timecolor)
                            text = "NOTICE"
                        }.lparams { topMargin = dip(8) }
                    }

                    view {
                        backgroundColor = context.getResColor(R.color.app_red)
                        layoutParams = linearLP(dip(150), dip(2)) { topMargin = dip(8) }
                    }

                }
                swipeRefreshLayout {
                    // The spinner is cleared as soon as reload() returns, not from the response
                    // callback.
                    onRefresh {
                        reload()
                        isRefreshing = false
                    }
                    listView {
                        overScrollMode = View.OVER_SCROLL_NEVER
                        setSelector(ColorDrawable(Color.TRANSPARENT))
                        dividerHeight = 0
                        setDivider(ColorDrawable(Color.TRANSPARENT))
                        // pos indexes the adapter's news. That notice's guid becomes the id query
                        // parameter of the page that WebActivity opens, under the same title as
                        // the header.
                        onItemClick { adapterView, view, pos, l ->
                            activity?.startActivity<WebActivity>("title" to "校园通知", "url" to "http://campus.example:9207/safework/getSafeWork.do?id=${msgAdapter?.getNews(pos)?.guid}")
                        }
                        onScrollListener {
                            onScrollStateChanged { view, scrollState ->
                                // load the next page once the list is scrolled to its end
                                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisiblePosition == count - 1 && !requesting) {
                                    // Set before the request so that more idle events at the end
                                    // cannot start a second page. The callback clears it. For
                                    // example, with 10 rows, count is 10 and a last visible
                                    // position of 9 triggers the load.
                                    requesting = true
                                    loadNotices(false)
                                }
                            }
                        }
                        listView = this
                    }

                }.lparams(matchParent, matchParent) { topMargin = dip(8) }

            }
        }.view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * Stays null until the first refresh response creates it. Append responses only change an
     * adapter that already exists.
     */
    var msgAdapter : SchoolNewsAdapter?= null
    var requesting = false
    /**
     * One-based page number. After reload() and two end-of-list loads, pages 1, 2 and 3 have been
     * requested.
     */
    var pageno = 1

    /**
     * Both overrides forward to the defaults in AppDataSource.
     */
    override val api: ApiService
        get() = super<AppDataSource>.api

    override val students: MutableList<Student>
        get() = super<AppDataSource>.students

    /**
     * refresh true requests page one and replaces the list; false requests the next page and
     * appends to it.
     */
    fun loadNotices(refresh: Boolean) {
        // nothing to load without a current student
        activity?.let {
            val app = it.application
            // Throws instead of returning when the application is not MyApp.
            if (app !is MyApp) throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
            app.student
        } ?: return

        if (refresh) {
            pageno = 1
        } else {
            ++pageno
        }
        // Looked up again after the guard, which is what the !! below relies on.
        val student = activity?.let {
            val app = it.application
            if (app !is MyApp) throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
            app.student
        }
        // post registers the response handler, and excute starts the request.
        restDao.getSafeList(unionid,student!!.schoolid,pageno)
                .post(Action1 {
                    val result = it
                    if (refresh) {
                        // The first refresh response builds the adapter and attaches it to
                        // listView. Later refreshes swap newsList and redraw.
                        if (msgAdapter == null) {
                            msgAdapter = SchoolNewsAdapter(result.data)
                            listView.adapter = msgAdapter
                        } else {
                            msgAdapter?.let { it.newsList = result.data; it.notifyDataSetChanged() }
                        }
                    } else {
                        // Appends the new page to the current list. The !! throws if newsList is
                        // null.
                        msgAdapter?.let { it.newsList = it.newsList?.plus(result.data)!! }
                        msgAdapter?.notifyDataSetChanged()
                    }
                    // Cleared only here, so a request that never reaches this callback leaves
                    // later page loads blocked.
                    requesting = false
                }).excute()

    }

    fun reload() {
        loadNotices(true)
    }

    fun ensureLoaded() {
        // isLoaded becomes true even when loadNotices returned early because there was no student.
        if (!isLoaded) {
            reload()
            isLoaded = true
        }
    }
}
