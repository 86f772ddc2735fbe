/*
 * Shows a list of leave records as cards, each with an avatar, a title, a submission time, a type,
 * start and end times, a day count, a remark and an optional row of picture thumbnails.
 * onCreateViewHolder builds each card in code with Anko and stores its inner views on a
 * LeaveViewHolder, and onBindViewHolder then fills those views from the LeaveInfo at that
 * position. Tapping the delete icon passes its entry to onDeleteClick, and removeLeave drops an
 * entry from the backing list and redraws every row. The avatar URL comes from shared preferences
 * through headurl, not from each entry.
 */
package com.torsalix.publicfamily.adapter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.LeaveInfo
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.formatTime
import com.torsalix.publicfamily.util.showPictures
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.linearLP
import com.quanelia.klib.extension.viewGroupLP
import com.quanelia.klib.presenter.StringPreDelegate
import java.text.SimpleDateFormat
import java.util.ArrayList
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class LeaveAdapter(
        dataSource: List<LeaveInfo>,
        onclickDelete: ((LeaveInfo) -> Unit)? = null
) : RecyclerView.Adapter<LeaveAdapter.LeaveViewHolder>(), AppDataSource {
    /**
     * Holds the same list object that was passed to the constructor, with no copy made, so
     * removeLeave changes the caller's list as well.
     */
    var leaves: List<LeaveInfo> = dataSource

    /**
     * Set when a row is bound and read when its icon is tapped, so a value assigned later still
     * applies to rows that are already on screen.
     */
    var onDeleteClick: ((LeaveInfo) -> Unit)? = onclickDelete
    val prefs: SharedPreferences = kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Read once per bind, so every row shows the same avatar no matter which student the entry
     * belongs to.
     */
    var headurl by StringPreDelegate(prefs, "")
    /**
     * Formats addtime down to the minute; a single instance is reused for all rows.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    /**
     * Removes only the first element equal to info, then tells the RecyclerView to rebind all rows
     * rather than animating a single removal.
     */
    fun removeLeave(info: LeaveInfo) {
        (leaves as ArrayList<LeaveInfo>).remove(info)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LeaveViewHolder, position: Int) {
        // The position must be below leaves.size, which getItemCount reports.
        val info = leaves[position]
        holder.icon?._urlImg(ImageLoadOptions(headurl, R.mipmap.default_headpic))
        // The title is the student name followed by a fixed suffix; a null name is turned into the
        // text "null" by string concatenation.
        holder.title?.text = info.stuname + "的请假"
        holder.type?.text = info.type
        // If addtime is null, the whole call is skipped and the field is set to null, which leaves
        // the view empty.
        holder.time?.text = info.addtime?.formatTime(dateFormat)
        holder.start?.text = info.starttime
        holder.end?.text = info.endtime
        holder.days?.text = ("${info.days}天")
        holder.remark?.text = info.remark
        // Holders are recycled and thumbnails are added on every bind, so old ones must be cleared
        // here, or a reused row would show pictures from earlier entries plus the new ones.
        holder.imageLayout?.removeAllViews()
        // The icon is created INVISIBLE in onCreateViewHolder and only shown once it has been
        // bound.
        holder.deleteButton?.visibility = View.VISIBLE
        // The listener is replaced on every bind so that it captures the entry now shown in this
        // holder; a recycled row will not delete the entry it used to display.
        holder.deleteButton?.onClick {
            onDeleteClick?.invoke(info)
        }

        // pic is a comma-separated list of image URLs; a null or empty value hides the whole
        // picture row instead.
        if (info.pic?.isNotEmpty() == true) {
            holder.iconContainer?.visibility = View.VISIBLE
            val string = info.pic
            val split = string?.split(",")
            val picList = arrayListOf<String>()
            // picList keeps every URL in order so the full-screen viewer can page through all
            // pictures of this entry.
            split?.map { picList.add(it) }
            // For example, "a.jpg,b.jpg" gives two 50dp thumbnails with indexes 0 and 1, and
            // tapping the second one calls showPictures(1, [a.jpg, b.jpg]).
            split?.forEachIndexed { index, s ->
                holder.imageLayout?.imageView {
                    layoutParams = linearLP(dip(50), dip(50)) {
                        leftMargin = dip(5)
                        rightMargin = dip(5)
                    }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    adjustViewBounds = true
                    _urlImg(ImageLoadOptions(s, R.mipmap.default_headpic))
                    onClick {
                        context.showPictures(index, picList)
                    }
                }
            }

        } else {
            // GONE removes the picture row from the layout, so rows without pictures take up no
            // extra height.
            holder.iconContainer?.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        // The count is read each time, so it follows removals made by removeLeave.
        return leaves.size
    }

    /**
     * The layout is built in code on the application context, and all rows share one view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeaveViewHolder {
        // Views captured while the layout is built, handed to the holder afterwards
        var imageItem: LinearLayout? = null
        // These locals are filled in from inside the Anko builder lambdas and only handed to the
        // holder once the whole tree has been built.
        var iconView: ImageView? = null
        var delView: ImageView? = null
        var titleView: TextView? = null
        var typeView: TextView? = null
        var timeView: TextView? = null
        var startView: TextView? = null
        var endView: TextView? = null
        var daysView: TextView? = null
        var remarkView: TextView? = null
        var imageLayout: LinearLayout? = null

        // The .view at the end of this block is the outer verticalLayout, which becomes the
        // itemView of the holder.
        val rootView = kApplication.UI {
            verticalLayout {
                layoutParams = viewGroupLP(matchParent, wrapContent)
                // A thin top strip that separates cards from each other.
                view {
                    backgroundColor = Color.parseColor("#0a000000")
                }.lparams(matchParent, dip(15))
                verticalLayout {
                    padding = dip(20)
                    // Inside the RelativeLayout the delete icon is added after the header row, so
                    // it is drawn on top of it, aligned to the right and centered vertically.
                    relativeLayout {
                        linearLayout {
                            iconView = imageView {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            }.lparams(dip(40), dip(40))

                            verticalLayout {
                                titleView = textView {
                                    textColor = Color.BLACK
                                    textSize = 16f
                                }.lparams(matchParent, wrapContent)
                                timeView = textView {
                                    textColor = Color.parseColor("#7f000000")
                                    textSize = 12f
                                }.lparams {
                                    topMargin = dip(3)
                                }
                            }.lparams(matchParent, wrapContent) {
                                leftMargin = dip(10)
                            }
                        }.lparams(matchParent, wrapContent)

                        // Starts INVISIBLE rather than GONE, so it already takes up its space
                        // before onBindViewHolder shows it.
                        delView = imageView {
                            imageResource = R.mipmap.icn_delete
                            visibility = (View.INVISIBLE)
                        }.lparams {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }

                    // A one-pixel divider between the header and the detail rows.
                    view {
                        backgroundColor = Color.parseColor("#22000000")
                    }.lparams(matchParent, 1) {
                        topMargin = dip(15)
                        bottomMargin = dip(10)
                    }

                    linearLayout {
                        textView {
                            gravity = Gravity.RIGHT
                            textColor = Color.parseColor("#7f000000")
                            textSize = 15f
                            text = "请假类型："
                        }

                        typeView = textView {
                            textColor = Color.BLACK
                            textSize = 15f
                        }
                    }.lparams(matchParent, wrapContent)

                    linearLayout {
                        textView {
                            gravity = Gravity.RIGHT
                            textColor = Color.parseColor("#7f000000")
                            textSize = 15f
                            text = "开始时间："
                        }

                        startView = textView {
                            textColor = Color.BLACK
                            textSize = 15f
                        }
                    }.lparams {
                        topMargin = dip(8)
                    }

                    linearLayout {
                        textView {
                            gravity = Gravity.RIGHT
                            textColor = Color.parseColor("#7f000000")
                            textSize = 15f
                            text = "结束时间："
                        }

                        endView = textView {
                            textColor = Color.BLACK
                            textSize = 15f
                        }
                    }.lparams {
                        topMargin = dip(8)
                    }

                    linearLayout {
                        textView {
                            gravity = Gravity.RIGHT
                            textColor = Color.parseColor("#7f000000")
                            textSize = 15f
                            text = "请假天数："
                        }

                        daysView = textView {
                            textColor = Color.BLACK
                            textSize = 15f
                        }
                    }.lparams {
                        topMargin = dip(8)
                    }

                    linearLayout {
                        textView {
                            gravity = Gravity.RIGHT
                            textColor = Color.parseColor("#7f000000")
                            textSize = 15f
                            text = "请假事由："
                        }

                        remarkView = textView {
                            textColor = Color.BLACK
                            textSize = 15f
                        }
                    }.lparams {
                        topMargin = dip(8)
                    }
                    // imageItem is the row that onBindViewHolder shows or hides, while imageLayout
                    // is the inner container that gets the thumbnails.
                    imageItem = linearLayout {
                        textView {
                            gravity = Gravity.RIGHT
                            textColor = Color.parseColor("#7f000000")
                            textSize = 15f
                            // The leading spaces pad this label to line up with the other labels
                            // in the detail rows.
                            text = "        图片："
                        }
                        imageLayout = linearLayout {
                        }
                    }.lparams {
                        topMargin = dip(8)
                    }
                }
            }
        }.view

        // The holder is created first and its fields are set right after, so they are null only
        // until this method returns.
        val holder = LeaveAdapter.LeaveViewHolder(rootView)
        holder.icon = iconView
        holder.iconContainer = imageItem
        holder.deleteButton = delView
        holder.title = titleView
        holder.type = typeView
        holder.time = timeView
        holder.start = startView
        holder.end = endView
        holder.days = daysView
        holder.remark = remarkView
        holder.imageLayout = imageLayout

        return holder
    }

    /**
     * Holds references to the card's inner views so onBindViewHolder does not have to look them up
     * again; all fields are nullable because they are assigned after construction.
     */
    class LeaveViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        var iconContainer: LinearLayout? = null
        var icon: ImageView? = null
        var deleteButton: ImageView? = null
        var title: TextView? = null
        var time: TextView? = null
        var type: TextView? = null

        var start: TextView? = null
        var end: TextView? = null
        var days: TextView? = null
        var remark: TextView? = null
        var imageLayout: LinearLayout? = null
    }
}
