/*
 * Feeds a RecyclerView with a post feed whose views are all built in code. Position 0 is a header
 * while headerCount is 1, and every later position shows items[position - headerCount]. setDatas,
 * addDatas and removeItem change the list without any notify call, so the view only updates when
 * the caller notifies it. Delete, like and comment actions go to the CirclePresenter given to
 * setCirclePresenter, with a data index taken from the holder's adapter position at click time.
 * Without a presenter those clicks do nothing.
 */
package com.torsalix.publicfamily.circle

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.ui.CircleNewestActivity
import com.squareup.picasso.Picasso

/**
 * The feed: an optional header (cover and unread bar, headerCount = 1) followed by one row per post.
 * Positions handed to the presenter are data indexes (adapter position - headerCount).
 */
class CircleAdapter(private val context: Context?, private val userInfo: UserInfo, private val faceDataArray: Array<FaceTool>?,
                    private val imageGetter: Html.ImageGetter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Count of leading header rows. getItemCount, getItemViewType and every index conversion use
     * it, and setUnreadCount refreshes the header only while it is 1.
     */
    var headerCount = 1
    /**
     * Index i of this list is shown at adapter position i + headerCount.
     */
    private val items = ArrayList<CircleItem>()
    private var presenter: CirclePresenter? = null
    /**
     * Shown in the header; the header bar hides when this is 0 or less.
     */
    private var unreadCount = 0

    /** A copy, so a caller may remove items while it walks the result. */
    fun getDatas(): List<CircleItem> = ArrayList(items)

    /**
     * Replaces the whole list but does not notify the view.
     */
    fun setDatas(list: List<CircleItem>) {
        items.clear()
        items.addAll(list)
    }

    fun addDatas(list: List<CircleItem>) {
        items.addAll(list)
    }

    /**
     * Takes a data index, not an adapter position; an index outside the list throws.
     */
    fun removeItem(index: Int) {
        items.removeAt(index)
    }

    fun setCirclePresenter(presenter: CirclePresenter?) {
        this.presenter = presenter
    }

    /**
     * Redraws only position 0, so the post rows are not rebound.
     */
    fun setUnreadCount(count: Int) {
        unreadCount = count
        if (headerCount == 1) notifyItemChanged(0)
    }

    /**
     * For example, 5 posts with the header give 6 rows.
     */
    override fun getItemCount() = items.size + headerCount

    /**
     * Type 0 is the header and type 1 a post; onCreateViewHolder branches on these same values.
     */
    override fun getItemViewType(position: Int) = if (position < headerCount) 0 else 1

    private class HeaderHolder(view: View, val unread: TextView) : RecyclerView.ViewHolder(view)

    private class ItemHolder(view: View, val head: ImageView, val name: TextView, val content: TextView, val photos: GridLayout,
                             val time: TextView, val delete: TextView, val like: TextView, val comment: TextView,
                             val likers: TextView, val comments: CommentListView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * Falls back to the parent's context when the adapter was built with a null context.
         */
        val ctx = context ?: parent.context
        val dp = ctx.resources.displayMetrics.density
        /**
         * Converts dp to pixels; at density 3, px(40) gives 120.
         */
        fun px(v: Int) = (v * dp).toInt()
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        if (viewType == 0) {
            // The cover is taller than the title bar that lies over the top of the list.
            val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            box.layoutParams = RecyclerView.LayoutParams(match, wrap)
            box.addView(View(ctx).apply { setBackgroundColor(Color.parseColor("#5b8def")) }, LinearLayout.LayoutParams(match, px(160)))
            val unread = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#555555"))
                setPadding(px(16), px(8), px(16), px(8))
                // Tapping the unread bar opens CircleNewestActivity.
                setOnClickListener { ctx.startActivity(Intent(ctx, CircleNewestActivity::class.java)) }
            }
            box.addView(unread, LinearLayout.LayoutParams(wrap, wrap).apply { setMargins(0, px(12), 0, px(12)) })
            return HeaderHolder(box, unread)
        }
        val root = LinearLayout(ctx).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(px(12), px(12), px(12), px(12))
            layoutParams = RecyclerView.LayoutParams(match, wrap)
        }
        val head = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(head, LinearLayout.LayoutParams(px(40), px(40)))
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        /**
         * Width 0 with weight 1 lets the body take the width left after the 40dp avatar.
         */
        root.addView(body, LinearLayout.LayoutParams(0, wrap, 1f).apply { leftMargin = px(10) })
        val name = TextView(ctx).apply { setTextColor(Color.parseColor("#576b95")); textSize = 15f }
        val content = TextView(ctx).apply { setTextColor(Color.parseColor("#333333")); textSize = 15f }
        /**
         * Three columns, so the at most nine bound photos fill up to three rows.
         */
        val photos = GridLayout(ctx).apply { columnCount = 3 }
        body.addView(name)
        body.addView(content, LinearLayout.LayoutParams(match, wrap).apply { topMargin = px(4) })
        body.addView(photos, LinearLayout.LayoutParams(wrap, wrap).apply { topMargin = px(6) })
        val bar = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        body.addView(bar, LinearLayout.LayoutParams(match, wrap).apply { topMargin = px(6) })
        val time = TextView(ctx).apply { setTextColor(Color.GRAY); textSize = 12f }
        bar.addView(time, LinearLayout.LayoutParams(0, wrap, 1f))
        /**
         * Creates the delete, like and comment buttons in that order after the time label; the
         * indexes passed to ItemHolder below rely on this order.
         */
        val buttons = listOf("删除", "赞", "评论").map { label ->
            TextView(ctx).apply {
                text = label
                setTextColor(Color.parseColor("#576b95"))
                setPadding(px(10), px(4), 0, px(4))
                bar.addView(this)
            }
        }
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#f3f3f5")) }
        body.addView(box, LinearLayout.LayoutParams(match, wrap).apply { topMargin = px(6) })
        val likers = TextView(ctx).apply {
            setTextColor(Color.parseColor("#576b95"))
            setPadding(px(6), px(4), px(6), px(4))
            compoundDrawablePadding = px(4)
            setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_zan, 0, 0, 0)
        }
        val comments = CommentListView(ctx).apply {
            id = R.id.commentList
            setPadding(px(6), 0, px(6), 0)
        }
        box.addView(likers)
        box.addView(comments)
        return ItemHolder(root, head, name, content, photos, time, buttons[0], buttons[1], buttons[2], likers, comments)
    }

    /**
     * The header only shows the unread count; post rows are filled from the matching item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderHolder) {
            holder.unread.text = "${unreadCount}条新消息"
            holder.unread.visibility = if (unreadCount > 0) View.VISIBLE else View.GONE
            return
        }
        val h = holder as ItemHolder
        val ctx = h.itemView.context
        // Converts the adapter position to a data index: position 3 with the header reads
        // items[2].
        val item = items[position - headerCount]
        // The current user's guid decides delete visibility, the like state and whether a comment
        // tap deletes or replies.
        val me = userInfo.getGuid()
        val user = item.user
        // Picasso throws on an empty path; null shows the placeholder.
        Picasso.with(ctx).load(user?.getHeadUrl()?.takeIf { it.isNotEmpty() })
                .placeholder(R.mipmap.icon_student_reg_head).into(h.head)
        h.name.text = user?.getName()
        h.content.text = HtmlHelper.toSpanned(item.content, faceDataArray, imageGetter)
        // The content line is hidden for a null or empty text.
        h.content.visibility = if (item.content.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Drops null or empty urls, then keeps at most nine; 11 urls with 2 empty leave 9.
        val urls = item.photos.orEmpty().mapNotNull { it.url?.takeIf { url -> url.isNotEmpty() } }.take(9)
        // Thumbnails are 80dp squares; at density 3 that is 240px, with 12px (size / 20) right and
        // bottom margins.
        val size = (80 * ctx.resources.displayMetrics.density).toInt()
        // Holders are reused, so the previous row's photos are cleared before the new ones are
        // added.
        h.photos.removeAllViews()
        urls.forEach { url ->
            val iv = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            Picasso.with(ctx).load(url).resize(size, size).centerCrop().into(iv)
            h.photos.addView(iv, GridLayout.LayoutParams().apply { width = size; height = size; setMargins(0, 0, size / 20, size / 20) })
        }
        h.photos.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        h.time.text = item.createTime

        // The delete button shows only for a signed-in user (non-empty guid) who wrote the post.
        h.delete.visibility = if (me.isNotEmpty() && user?.getGuid() == me) View.VISIBLE else View.GONE
        // The listener is replaced on each bind; a post without an id ignores the click.
        h.delete.setOnClickListener { item.id?.let { presenter?.deleteCircle(it) } }

        val favorters = item.favorters.orEmpty()
        // Matches the user's like by the liker's guid or by a like id equal to the guid. The id is
        // captured at bind time, so a click acts on the state of the last bind.
        val myFavortId = favorters.firstOrNull { it.user?.getGuid() == me || it.id == me }?.id
        // The label switches between like and cancel, matching the action the click takes below.
        h.like.text = if (myFavortId == null) "赞" else "取消"
        h.like.setOnClickListener {
            // The position is read at click time, so it stays right after rows above have moved.
            val pos = h.adapterPosition - headerCount
            if (myFavortId == null) presenter?.addFavort(pos) else presenter?.deleteFavort(pos, myFavortId)
        }
        h.comment.setOnClickListener {
            // Opens a public comment on this post.
            presenter?.showEditTextBody(CommentConfig(h.adapterPosition - headerCount, CommentConfig.Type.PUBLIC))
        }
        // Joins the likers' names with a full-width comma; a liker without a name leaves an empty
        // entry.
        h.likers.text = favorters.joinToString("，") { it.user?.getName() ?: "" }
        h.likers.visibility = if (favorters.isEmpty()) View.GONE else View.VISIBLE

        val comments = item.comments.orEmpty()
        h.comments.setDatas(comments, faceDataArray, imageGetter)
        h.comments.visibility = if (comments.isEmpty()) View.GONE else View.VISIBLE
        // A tap on one's own comment asks before deleting it; a tap on anyone else's opens a reply
        // carrying the comment's index and author.
        h.comments.onItemClick = { index ->
            val comment = comments[index]
            val pos = h.adapterPosition - headerCount
            if (comment.user?.getGuid() == me) {
                // deleteComment runs only when the user confirms and the comment has an id.
                AlertDialog.Builder(ctx).setMessage("删除这条评论？")
                        .setPositiveButton("删除") { _, _ -> comment.id?.let { presenter?.deleteComment(pos, it) } }
                        .setNegativeButton("取消", null).show()
            } else {
                presenter?.showEditTextBody(CommentConfig(pos, CommentConfig.Type.REPLY).apply {
                    commentPosition = index
                    replyUser = comment.user
                })
            }
        }
    }
}
