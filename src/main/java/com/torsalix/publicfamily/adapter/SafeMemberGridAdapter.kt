/*
 * Fills a grid with one cell per safe member plus a trailing "add" cell, as an Android
 * BaseAdapter. getCount reports the extra cell, and getView uses the position to choose between
 * binding a member and binding the add cell. Cell views are built in code with Anko on first use,
 * and their child views are cached in a holder stored in the view's tag so recycled cells skip
 * rebuilding. Member images load through Picasso, and member name and relation text pass through
 * urlDecode before display.
 */
package com.torsalix.publicfamily.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.SafeMemberInfo
import com.torsalix.publicfamily.custom.SquareImageView
import com.torsalix.publicfamily.urlDecode
import com.squareup.picasso.Picasso
import org.jetbrains.anko.UI
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SafeMemberGridAdapter(var items: List<SafeMemberInfo>?,
                            var context: Context) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return getMember(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // One extra cell at the end for the "add" entry
    override fun getCount(): Int {
        // For example, three members give a count of 4, and a null list gives 1, so the add cell
        // is always shown.
        return if (items == null) 1 else items!!.size + 1
    }

    /**
     * Valid only for positions below count - 1 with non-null items; the add cell's position has no
     * member, so getItem must not be called for it.
     */
    fun getMember(position: Int): SafeMemberInfo {
        return items!![position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: SafeMemberViewHolder
        val view: View
        // The layout and holder are built only for new cells; a recycled convertView reuses the
        // holder from its tag.
        if (convertView == null) {
            holder = SafeMemberViewHolder()
            view = context.UI {
                verticalLayout {
                    gravity = Gravity.CENTER
                    padding = dip(15)
                    holder.image = ankoView({ SquareImageView(it) }, theme = 0) {}
                            .lparams(matchParent, matchParent)
                    holder.name = textView {
                        textColor = Color.BLACK
                        textSize = 14f
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(10)
                    }
                    holder.relation = textView {
                        textColor = Color.parseColor("#999999")
                        textSize = 13f
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(5)
                    }
                }
            }.view
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as SafeMemberViewHolder
        }
        // The last position is the add cell: with three members, position 3 takes this branch and
        // positions 0 to 2 bind members.
        if (count - 1 == position) {
            Picasso.with(context).load(R.mipmap.icon_add_safeleave).into(holder.image)
            holder.name?.text = "点击添加"
            // Clears the relation so a recycled member cell does not keep its old relation text.
            holder.relation?.text = ""
        } else {
            // The placeholder shows until the member image loads.
            Picasso.with(context).load(getMember(position).img).placeholder(R.mipmap.icon_student_reg_head).into(holder.image)
            // A null name or relation sets null text, which clears whatever the recycled cell
            // showed.
            holder.name?.text = getMember(position).name?.let { it.urlDecode() }
            holder.relation?.text = getMember(position).relation?.let { it.urlDecode() }
        }

        return view
    }

    inner class SafeMemberViewHolder {
        var image: ImageView? = null
        var name: TextView? = null
        var relation: TextView? = null
    }

}
