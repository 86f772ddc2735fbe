/*
 * Builds a home-screen fragment in code with Anko: a header for the current student, a four-column
 * grid of menu entries, and a pull-to-refresh news list that loads further pages when scrolled to
 * the end. onInitViews, and each swipe refresh, calls loadMenus and loadNews(true). MenuGridBinder
 * rebuilds the grid from the menu result, and the loadNews callback creates or updates the list
 * adapter. The scroll listener and loadNews share the requesting flag and pageno, so only one
 * next-page request runs at a time.
 */
package com.torsalix.publicfamily.ui.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.DividerLayoutParams
import com.torsalix.publicfamily.MenuInfo
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.SchoolNews
import com.torsalix.publicfamily.TopMarginSetter
import com.torsalix.publicfamily.adapter.SchoolNewsAdapter
import com.torsalix.publicfamily.custom.ConfirmDialog
import com.torsalix.publicfamily.ui.WebActivity
import com.torsalix.publicfamily.util.ToastHelper
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kIntWidth
import com.quanelia.klib.extension.linearLP
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gridLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onItemClick
import org.jetbrains.anko.onScrollListener
import org.jetbrains.anko.padding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.onRefresh
import org.jetbrains.anko.support.v4.swipeRefreshLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import rx.functions.Action1

@Deprecated("移植教师版APP通知列表后")
class MsgFragment : MainFragment(),
		AppDataSource {
	
	lateinit var listView: ListView
	lateinit var gridLayout: GridLayout
	
	/**
	 * Set true by the scroll listener before a next-page load and cleared in the news callback; a
	 * refresh does not set it.
	 */
	var requesting = false
	/**
	 * One-based page index: a refresh resets it to 1, and each next-page request increments it
	 * first, so the first scroll to the bottom after a refresh asks for page 2.
	 */
	var pageno = 1
	/**
	 * Stays null until the first refreshed result arrives; the item click handler dereferences it
	 * with !!.
	 */
	var msgAdapter: SchoolNewsAdapter? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return kApplication.UI {
			verticalLayout {
				// Status-bar padding is added only on API 19 and above.
				if (Build.VERSION.SDK_INT >= 19) {
					topPadding = statusBarHeight
				}
				backgroundColor = context.getResColor(R.color.main_bg)
				val student = (activity?.application as MyApp?)?.student
				// Grade and class names are joined into one title, and a missing part becomes an
				// empty string.
				createHeader(this, (student?.gradename ?: "") + (student?.classname ?: ""),(student?.name ?: ""))
				gridLayout = gridLayout {
					padding = dip(10)
					// Four columns, matching the division by 4 that MenuGridBinder uses for cell
					// width.
					columnCount = 4
				}.lparams(matchParent, wrapContent) {
					topMargin = context.dip(10)
				}
				ankoView({ LinearLayout(it) }, 0) {
					orientation = LinearLayout.VERTICAL
					setPadding(dip(20), dip(17), dip(20), 0)
					linearLayout {
						textView {
							textColor = context.getResColor(R.color.personal_black)
							text = "校园动态"
						}
						textView {
							textSize = 11f
							textColor = context.getResColor(R.color.main_timecolor)
							text = "NOTICE"
						}.lparams(init = TopMarginSetter(this@linearLayout))
					}
					
					
					view {
						backgroundColor = context.getResColor(R.color.app_red)
						layoutParams = linearLP(dip(150), dip(2), DividerLayoutParams(this))
					}
				}

				val swipe = swipeRefreshLayout {
					// Reloads the menus and the first news page, then clears the spinner at once
					// instead of waiting for the data.
					onRefresh {
						onInitViews()
						isRefreshing = false
					}
					listView = listView {
						overScrollMode = View.OVER_SCROLL_NEVER
						selector = ColorDrawable(Color.TRANSPARENT)
						onItemClick { _, child, position, _ ->
							activity?.startActivity<WebActivity>("url" to "http://school.example:9207/" + "schoolnews/getSchoolNews.do?id=${msgAdapter!!.getNews(position).guid}")
						}
						onScrollListener {
							onScrollStateChanged { view, scrollState ->
								if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
									//最后一个可见的item的位置等于item总数-1，即已滑到最后一个item
									if (lastVisiblePosition == count - 1 && !requesting) {
										requesting = true
										loadNews(false)
									}
							}
						}
					}
				}
				swipe.lparams {
					topMargin = context.dip(8)
				}

			}
		}.view
	}

	override fun onLoadData() {
	
	}
	
	/**
	 * schoolid is null when no student is set; the menu result is handed to MenuGridBinder.
	 */
	fun loadMenus() {
		val schoolid: String? = (activity?.application as MyApp?)?.student?.schoolid
		api.getMenus(schoolid)
				.post(MenuGridBinder(this)).excute()
	}

	override fun onInitViews() {
		
		loadMenus()
		loadNews(true)
		
	}
	
	fun loadNews(refresh:Boolean) {
		// With no student, nothing is requested and pageno is left unchanged.
		if ((activity?.application as MyApp?)?.student == null)
			return
		refreshStudentInfo()
		if (refresh){
			pageno = 1
		}else{
			pageno++
		}
		
		api.getSchoolNews(unionid,(activity?.application as MyApp?)?.student!!.schoolid,pageno)
				.post(object : Action1<BaseObjResult<List<SchoolNews>>> {
					override fun call(result: BaseObjResult<List<SchoolNews>>) {
						// A refresh replaces the whole list, creating and attaching the adapter on
						// first use.
						if (refresh) {
							if (msgAdapter == null)  {
								msgAdapter = SchoolNewsAdapter(result.data)
								listView.adapter = msgAdapter
							}else {
								msgAdapter!!.newsList  = result.data
								msgAdapter!!.notifyDataSetChanged()
							}
						}else{
							// A next page is appended as a new concatenated list; if no adapter
							// exists yet, that page is dropped.
							if (msgAdapter != null)
								msgAdapter!!.newsList = msgAdapter?.newsList!! + result.data
							msgAdapter?.notifyDataSetChanged()
						}
						// Clears the guard so the next scroll to the bottom can request another
						// page.
						requesting = false
					}

				}).excute()
	}

	/**
	 * Holds the fragment to reach its grid and activity; an empty menu list leaves the current
	 * grid untouched.
	 */
	class MenuGridBinder(val fragment: MsgFragment) : Action1<List<MenuInfo>> {
		override fun call(menulist: List<MenuInfo>) {
			if (!menulist.isEmpty()) {
				fragment.gridLayout.removeAllViews()
				for (menuInfo in menulist) {
					fragment.gridLayout.verticalLayout {
						gravity = Gravity.CENTER
						// Cell width is the value of kIntWidth(1f) minus the grid's left and right
						// padding, split four ways: 1080 - 30 - 30 = 1020, and 1020 / 4 = 255.
						layoutParams = LinearLayout.LayoutParams((kIntWidth(1f) - fragment.gridLayout.paddingLeft - fragment.gridLayout.paddingRight) / 4, ViewGroup.LayoutParams.WRAP_CONTENT)
						onClick {
							// An entry without a URL shows a dialog instead of opening a page.
							if (TextUtils.isEmpty(menuInfo.url)) {
								ConfirmDialog(fragment.activity!!, "正在建设中...", null).show()
							}else{
								val url = menuInfo.url
								if ((url?.indexOf("action://")) !=0){//过滤action://开头的指令
									val params = ToastHelper.parseUrlParams(menuInfo.url)
									// Query values of "#" are replaced with the current student's
									// fields before the URL is rebuilt.
									if ("#" == params["schoolid"]) {
										params["schoolid"] = (fragment.activity?.application as MyApp?)?.student!!.schoolid
									}
									if ("#" == params["name"]) {
										params["name"] = (fragment.activity?.application as MyApp?)?.student!!.name
									}
									if ("#" == params["classid"]) {
										params["classid"] = (fragment.activity?.application as MyApp?)?.student!!.classid
									}
									fragment.activity?.startActivity<WebActivity>("url" to ToastHelper.buildUrl(menuInfo.url, params),"title" to menuInfo.appname.toString())
								}
							}
						}
						
						imageView {
							_urlImg(menuInfo.logo.toString())
						}.lparams(width = layoutParams.width * 7 / 12, height = layoutParams.width * 7 / 12)
						textView {
							textSize = 11f
							gravity = Gravity.CENTER_HORIZONTAL
							textColor = context.getResColor(R.color.personal_black)
							text = menuInfo.appname
						}.lparams {
							topMargin = context.dip(8)
							bottomMargin = context.dip(10)
						}
						
					}
				}
			}
		}
	}

}
