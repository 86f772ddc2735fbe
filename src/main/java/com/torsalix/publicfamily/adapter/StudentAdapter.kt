/*
 * Shows a list of students in a RecyclerView, optionally followed by one footer row used as an
 * "add child" entry. Each row is built in code with Anko in createItemViewHolder, its child views
 * are kept on a ViewHolder, and bindItem fills them by position from students. The row whose guid
 * matches the stored checkStudent value shows a check mark, and editMode shows a delete button on
 * student rows. Clicks are forwarded to the optional callbacks with a footer flag and the
 * position. setData and toggleEditMode change state and then redraw every row.
 */
package com.torsalix.publicfamily.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.custom.CircleImageView
import com.quanelia.klib.extension._urlImg
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.kRandomId
import com.quanelia.klib.extension.viewGroupLP
import com.quanelia.klib.presenter.StringPreDelegate
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * isFoot fixes for the adapter's lifetime whether a footer row is appended. Each callback is
 * optional; when it is null, the matching click does nothing.
 */
class StudentAdapter(dataSource: List<Student>,isFoot:Boolean,val onItemClick: ((Boolean, Int) -> Unit)? = null,
                     val onItemDelete: ((Int) -> Unit)? = null, val onHeadClick: ((Boolean, Int) -> Unit)? = null) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    var students: List<Student> = dataSource
    var editMode = false
    val hasFooter: Boolean = isFoot
    val preferences = kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Read through StringPreDelegate on the shared preferences with an empty default; bindItem
     * compares it with each student's guid to place the check mark.
     */
    var checkStudent by StringPreDelegate(preferences, "")
    fun setData(list: List<Student>) {
        students = list
        notifyDataSetChanged()
    }

    /**
     * A full redraw is needed so that every visible row updates its delete button visibility.
     */
    fun toggleEditMode() {
        editMode = !editMode
        notifyDataSetChanged()
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder only ever returns the ViewHolder built by
        // createItemViewHolder.
        bindItem(holder as ViewHolder,position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is passed on, but the same layout is built for both types; the footer differs
        // only in how bindItem fills it.
        return createItemViewHolder(parent,viewType);}

    /**
     * The footer takes one extra slot after the students. For example, 3 students with a footer
     * give 4 items, and position 3 is the footer.
     */
    override fun getItemCount(): Int {
        return if (hasFooter) {
            students.size + 1
        } else {
            students.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // 最后一个item设置为footerView
        if (hasFooter && position == itemCount - 1) {
            return itemTypeFoot
        }else{
            return itemTypeNormal
        }

    }
    val itemTypeNormal = 1
    val itemTypeFoot = 2
    /**
     * Listeners are set again on every bind because holders are recycled, and each new listener
     * replaces the one that captured an earlier position.
     */
    fun bindItem(vh:ViewHolder,pos:Int){
        Log.e("p",pos.toString())

        // Delete visibility is set first for every row; the footer branch then overrides it to
        // INVISIBLE.
        if (editMode) {
            vh.deleteView?.visibility = View.VISIBLE
        } else {
            vh.deleteView?.visibility = View.GONE
        }
        if(getItemViewType(pos)==itemTypeNormal) {
            // TextUtils.equals also accepts a null guid without throwing.
            if(TextUtils.equals(students[pos].guid,checkStudent)){
                vh.checkView?.visibility=View.VISIBLE
            }else{
                vh.checkView?.visibility=View.INVISIBLE
            }
            vh.nameView?.text = students[pos].name
            vh.schoolView?.text = students[pos].schoolname + students[pos].gradename + students[pos].classname
            vh.headView?._urlImg(ImageLoadOptions(students[pos].faceimg.toString(),R.mipmap.icon_student_reg_head))
        }else {
            // The footer has no image URL, so only the add-child resource is supplied.
            vh.headView?._urlImg(ImageLoadOptions("",R.mipmap.icon_add_child))
            vh.checkView?.visibility=View.INVISIBLE
            vh.nameView?.text="添加子女"
            vh.schoolView?.text="根据班级邀请码添加学校和班级"
            vh.deleteView?.visibility=View.INVISIBLE
        }

        // isAdd repeats the footer test so the callbacks can tell the footer apart from a student
        // row at the same index.
        val isAdd= hasFooter&&pos == itemCount - 1
        vh.itemView?.onClick {
            onItemClick?.invoke(isAdd, pos)
        }
        vh.headView?.onClick {
            onHeadClick?.invoke(isAdd, pos)
        }
        // Edit mode is left and rows are redrawn before onItemDelete runs. The students list is
        // not changed here, so the caller must pass the new list through setData.
        vh.deleteView?.onClick {
          editMode=false
            notifyDataSetChanged()
            onItemDelete?.invoke(pos)
        }
    }

    /**
     * The delete button is pinned to the right edge. Left of it, a horizontal container holds a
     * 50dp box (a 45dp circular avatar with the check icon at its bottom-right) and a two-line
     * text column. A one-pixel divider sits under the container. The local vars capture child
     * views from inside the builder so they can be handed to the holder.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var deleteView: TextView? = null
        var titleView: TextView? = null
        var descView: TextView? = null
        var iconView: ImageView? = null
        var checkView: ImageView? = null
        val root= kApplication.UI {

            relativeLayout {
                layoutParams = viewGroupLP(matchParent, wrapContent)
                deleteView = textView("删除") {
                    kRandomId()
                    textColor = Color.WHITE
                    leftPadding = dip(20)
                    rightPadding = dip(20)
                    topPadding = dip(8)
                    bottomPadding = dip(8)
                    backgroundColor = Color.parseColor("#fe6e49")
                }.lparams(wrapContent, matchParent) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                val container = linearLayout {
                    kRandomId()
                    padding = dip(10)
                    gravity = Gravity.CENTER_VERTICAL

                    relativeLayout {
                        //1 图标
                        iconView = ankoView({ CircleImageView(it) }, 0) {
                            imageResource = R.mipmap.icon_add_child
                            setBorderWidth(dip(1))
                            setBorderColor(Color.parseColor("#eeeeee"))
                        }.lparams(dip(45), dip(45)) {
                            topMargin = dip(1)
                            addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                        //4 图标
                        checkView = imageView {
                            imageResource = R.mipmap.icon_student_check
                        }.lparams {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            rightMargin = dip(3)
                            bottomMargin = dip(3)
                        }
                    }.lparams(dip(50), dip(50)) {
                        rightMargin = dip(2)
                    }
                    verticalLayout {
                        //2 标题
                        titleView = textView {
                            textSize = 17f
                            textColor = Color.BLACK
                        }
                        descView = textView {
                            textSize = 12f
                            textColor = context.getResColor(R.color.main_timecolor)
                        }.lparams {
                            topMargin = dip(4)
                        }
                    }.lparams {
                        leftMargin = dip(10)
                    }
                }.lparams(matchParent, wrapContent) {
                    // The delete button is created first so its id exists when this rule refers to
                    // it. The container then takes the width left of the button.
                    addRule(RelativeLayout.LEFT_OF, (deleteView as TextView).id)
                    rightMargin = dip(10)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                view {
                    backgroundColor = Color.parseColor("#cccccc")
                }.lparams(matchParent, 1) {
                    // The container's id, set earlier in its builder, anchors the divider beneath
                    // it.
                    addRule(RelativeLayout.BELOW, container.id)
                }
            }
        }.view
        // All five fields are assigned here, right after the layout is built, so bindItem finds
        // them non-null even though their type allows null.
        val holder = ViewHolder(root)
        holder.headView = iconView
        holder.nameView = titleView
        holder.schoolView = descView
        holder.deleteView = deleteView
       holder.checkView=checkView
        return holder
    }

    /**
     * Plain holder with no logic of its own: createItemViewHolder fills the fields and bindItem
     * only reads them.
     */
    class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        var nameView: TextView? = null
        var schoolView: TextView? = null
        var deleteView: TextView? = null
        var headView: ImageView? = null
        var checkView:ImageView?=null
    }
}
