/*
 * Base for fragments that build a header above their content and keep it in step with the
 * application's student. A subclass calls one of two createHeader overloads: a student layout with
 * a name toggle and three equal tabs, or a teacher layout with an image and two text lines. Either
 * overload stores its class and name text views in the shared fields classView and nameView.
 * refreshStudentInfo later rewrites those two views, so it must run only after a header has been
 * built. The isLoaded flag is only stored here, for subclasses and callers to read.
 */
package com.torsalix.publicfamily.ui.fragment

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.ui.MsgToChildActivity
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kIntHeight
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.onMyClick
import com.quanelia.klib.extension.topDrawable
import org.jetbrains.anko.*
import org.jetbrains.anko.support.v4.startActivity

abstract class MainFragment : BaseFragment() {
	/**
	 * Changed only through setIsLoaded; nothing in this class reads it.
	 */
	private var isLoaded: Boolean = false

	/**
	 * Assigned by whichever createHeader ran last; reading it before either has run throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var classView: TextView

	lateinit var nameView: TextView

	fun setIsLoaded(value: Boolean) {
		this.isLoaded = value
	}

	fun isLoaded(): Boolean {
		return isLoaded
	}

	fun refreshStudentInfo() {
		// With no attached activity the student is null, so both views get text built from null
		// values rather than being left as they were.
		val student = activity?.let {
			// The cast is checked, so an application of any other class fails here with a
			// ClassCastException instead of later.
			val application = it.application as? MyApp
					?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
			application.student
		}
		classView.text = student?.schoolname + " " + student?.gradename + student?.classname
		nameView.text = student?.name
	}

	// onItemClick gets 0..2 for the three tabs and 3 for the name header
	fun createHeader(parent: ViewGroup, student: Student?, onItemClick: ((type: Int, classView: View) -> Unit)? = null) {
		parent.relativeLayout {
			textView("给他留言") {
				textSize = 9f
				textColor = Color.parseColor("#666666")
				// Puts an icon above the label, with a 1dp gap.
				topDrawable(R.mipmap.icon_input_msg, dip(1))
				onClick {
					startActivity<MsgToChildActivity>()
				}
			}.lparams {
				alignParentRight()
				rightMargin = dip(15)
				topMargin = dip(10)
			}

			verticalLayout {
				setPadding(dip(15), dip(5), dip(15), dip(20))

				// Kept in the field so refreshStudentInfo can update the name without rebuilding
				// the header.
				nameView = textView(student?.name) {
					textSize = 22f
					textColor = Color.BLACK
					gravity = Gravity.CENTER
					leftPadding = dip(15)
					rightPadding = dip(15)

					PublicFamilyUtils.setDrawableWithPadding(this, R.mipmap.icon_arrow_bottom, dip(10))
					onMyClick {
						// Passes the field rather than a local view, so the listener gets whatever
						// classView holds when the click happens.
						onItemClick?.invoke(3, classView)
					}
				}.lparams(width = wrapContent, height = wrapContent) {
					gravity = Gravity.CENTER_HORIZONTAL
				}

				// Each part falls back to an empty string, so a null student shows only the
				// separating space.
				classView = textView("${student?.schoolname ?: ""} ${student?.gradename ?: ""}${student?.classname ?: ""}") {
					textSize = 11f
					textColor = Color.parseColor("#7a000000")
					gravity = Gravity.CENTER
				}.lparams(width = matchParent, height = wrapContent) {
					topMargin = dip(7)
				}

				// The three tab columns each have weight 1 and width 0, so they split the row
				// equally; the second and third add a 3dp left margin as a gap.
				linearLayout {
					topPadding = dip(18)
					verticalLayout {
						textView("回家作业") {
							backgroundColor = Color.parseColor("#ede5f7")
							gravity = Gravity.CENTER
							padding = dip(18)
							paint.isFakeBoldText = true
							textColor = Color.parseColor("#572ba9")
							textSize = 15f
						}
						// A 3dp strip under each label in the label's text colour.
						view {
							backgroundColor = Color.parseColor("#572ba9")
						}.lparams(width = matchParent, height = dip(3))

						// Set on the whole column, so a tap on the label or on the strip reports
						// the tab index.
						onClick {
							onItemClick?.invoke(0, classView)
						}
					}.lparams(width = 0, height = wrapContent) {
						weight = 1f
					}

					verticalLayout {
						textView("学生请假") {
							backgroundColor = Color.parseColor("#dff4fd")
							textColor = Color.parseColor("#1796f3")
							gravity = Gravity.CENTER
							textSize = 15f
							paint.isFakeBoldText = true
							padding = dip(18)
						}
						view {
							backgroundColor = Color.parseColor("#1796f3")
						}.lparams(width = matchParent, height = dip(3))

						onClick {
							onItemClick?.invoke(1, classView)
						}
					}.lparams(width = 0, height = wrapContent) {
						weight = 1f
						leftMargin = dip(3)
					}

					verticalLayout {
						textView("在校表现") {
							backgroundColor = Color.parseColor("#eaf8e6")
							textColor = Color.parseColor("#4eb933")
							gravity = Gravity.CENTER
							textSize = 15f
							paint.isFakeBoldText = true
							padding = dip(18)
						}
						view {
							backgroundColor = Color.parseColor("#4eb933")
						}.lparams(width = matchParent, height = dip(3))

						onClick {
							onItemClick?.invoke(2, classView)
						}
					}.lparams(width = 0, height = wrapContent) {
						weight = 1f
						leftMargin = dip(3)
					}
				}
			}.lparams(width = matchParent, height = wrapContent)
		}
	}

	fun createHeader(parent: ViewGroup, gradeClass: String, teacherName: String) {
		parent.verticalLayout {
			relativeLayout {
				setPadding(dip(20), 0, dip(20), dip(20))

				val helloView = imageView {
					// The image needs an id because the RelativeLayout rule rightOf below can only
					// refer to views by id.
					kRandomId()
					imageResource = R.mipmap.hello

				}.lparams(width = wrapContent, height = wrapContent) {
					alignParentLeft()
					alignParentBottom()
					bottomMargin = dip(2)
				}

				verticalLayout {
					classView = textView(gradeClass) {
						textSize = 11f
						textColor = Color.parseColor("#7a000000")
					}

					nameView = textView(teacherName) {
						textSize = 14f
						textColor = Color.BLACK
					}
				}.lparams {
					alignParentBottom()
					rightOf(helloView.id)
					leftMargin = dip(10)
				}
			}.lparams(width = matchParent, height = kIntHeight(0.13f))

			// Divider height is a raw 1 pixel, not converted with dip, so it stays one pixel thick
			// on every screen density.
			view {
				backgroundColor = context.getResColor(R.color.app_green)
			}.lparams(width = matchParent, height = 1) {
				setMargins(dip(20), dip(5), dip(20), dip(5))
			}
		}
	}

	/**
	 * Both hooks are re-declared abstract, so every concrete subclass must supply its own view
	 * setup and data loading.
	 */
	abstract override fun onInitViews()

	abstract override fun onLoadData()
}
