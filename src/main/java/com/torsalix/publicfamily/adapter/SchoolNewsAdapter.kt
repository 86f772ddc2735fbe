/*
 * Shows a list of SchoolNews items as rows built in code with the Anko DSL. getView builds a whole
 * new row from getNews(position) on every call and ignores convertView, so rows are never reused.
 * Each row is a vertical stack: a small marker square beside the bold, URL-decoded title, then a
 * meta line with the school name on the left and the add time on the right, then a thin separator.
 */
package com.torsalix.publicfamily.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import com.torsalix.publicfamily.PublicFamilyUtils
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.SchoolNews
import com.torsalix.publicfamily.util.ToastHelper
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.extension.getResColor
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view

class SchoolNewsAdapter:BaseAdapter {
    var newsList:List<SchoolNews>

    public fun getNews(position:Int):SchoolNews{
        return newsList.get(position)
    }
    constructor(newsList:List<SchoolNews>):super(){
        this.newsList=newsList
    }

    override fun getItem(position: Int): Any {
        return getNews(position)
    }

    override fun getCount(): Int {
        return newsList.size
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return kApplication.UI{
            verticalLayout {
                // The row root sits directly in the list, so it takes AbsListView params: full
                // width, with its height taken from its content.
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT)
                linearLayout{
                    setPadding(dip(20),dip(10),dip(0),0)
                    gravity= Gravity.CENTER_VERTICAL
                    view{
                        backgroundColor=context.getResColor(R.color.app_red)
                    }.lparams(dip(5),dip(5)){
                        rightMargin=dip(10)
                    }
                    textView{
                        text=PublicFamilyUtils.urlDecode(getNews(position).title)
                        this.paint.isFakeBoldText=true
                        textColor=context.getResColor(R.color.personal_black)
                        // Adds 4dp of extra space between wrapped title lines and keeps the normal
                        // line-height multiplier of 1.0.
                        setLineSpacing(dip(4).toFloat(),1.0f)
                    }
                }
                relativeLayout{
                    setPadding(dip(20),0,dip(20),dip(5))
                    textView {
                        textSize=10.0f
                        textColor=context.getResColor(R.color.line_textcolor)
                        text="来源："+getNews(position).schoolname
                    }.lparams{
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                    textView {
                        textSize=10.0f
                        textColor=context.getResColor(R.color.line_textcolor)
                        // Reformats addtime from a pattern that includes seconds to one without
                        // them.
                        text= ToastHelper.convertDate(getNews(position).addtime,"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm")
                    }.lparams{
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams {
                    topMargin=dip(10)
                    // The 17dp margin plus the 20dp padding starts the source text 37dp from the
                    // row's left edge.
                    leftMargin=dip(17)
                }

                view{
                    backgroundColor=context.getResColor(R.color.line_textcolor)
                }.lparams(matchParent,1){
                    // The 37dp margin lines the separator up with the meta line's text. The height
                    // of 1 is in pixels, so the separator is a hairline.
                    leftMargin=dip(37)
                    rightMargin=dip(20)
                    bottomMargin=dip(10)
                }
            }



        }.view
    }
}
