/*
 * Rebuilds the rows of one post each time setDatas is called. Names are drawn in the link colour,
 * and face codes are drawn as images through HtmlHelper.toSpanned. onItemClick is read only when a
 * row is tapped, so it can be assigned before or after setDatas.
 */
package com.torsalix.publicfamily.circle

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The comments of one post, one TextView child per comment in list order: "name: text" or
 * "name 回复 other: text". A tap reports the comment's index.
 */
class CommentListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        LinearLayout(context, attrs, defStyle) {
    /**
     * Receives the comment's index in the list passed to setDatas, the same index CommentConfig
     * keeps as commentPosition.
     */
    var onItemClick: ((Int) -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    fun setDatas(comments: List<CommentItem>?, faces: Array<FaceTool>?, imageGetter: Html.ImageGetter) {
        // Clears the old rows so that a repeated call replaces the list instead of appending to
        // it. A null list leaves the view empty.
        removeAllViews()
        // Three density-independent pixels of vertical padding per row; at density 2 this is 6 px.
        val pad = (3 * resources.displayMetrics.density).toInt()
        comments?.forEachIndexed { index, comment ->
            val line = SpannableStringBuilder()
            appendName(line, comment.user?.getName())
            comment.toReplyUser?.let {
                line.append(" 回复 ")
                appendName(line, it.getName())
            }
            line.append(": ").append(HtmlHelper.toSpanned(comment.content, faces, imageGetter))
            addView(TextView(context).apply {
                text = line
                setTextColor(Color.parseColor("#333333"))
                setPadding(0, pad, 0, pad)
                // index is captured per row, so each listener reports its own position even after
                // onItemClick is replaced.
                setOnClickListener { onItemClick?.invoke(index) }
            })
        }
    }

    /**
     * The span covers only the text just appended. EXCLUSIVE_EXCLUSIVE keeps the ": " or " 回复 "
     * appended after it in the default colour. A null name adds an empty span.
     */
    private fun appendName(text: SpannableStringBuilder, name: String?) {
        val start = text.length
        text.append(name ?: "")
        text.setSpan(ForegroundColorSpan(Color.parseColor("#576b95")), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
