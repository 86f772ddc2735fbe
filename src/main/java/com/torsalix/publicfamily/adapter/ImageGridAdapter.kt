/*
 * Shows one image cell per path string in the given array, and recycles cells through a holder
 * stored as the view tag. getCount treats a null array as empty. getView sets the layout params on
 * the cached ImageView, then loads that position's path with the _urlImg extension.
 */
package com.torsalix.publicfamily.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velnolor.firstkotlin.image.ImageLoadOptions
import com.torsalix.publicfamily.R
import com.quanelia.klib.extension._urlImg

/**
 * Description: <图片列表>
 */

class ImageGridAdapter(private val files: Array<String>?, var context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    fun getFile(position: Int): String {
        return files!![position]
    }

    override fun getItem(position: Int): Any {
        return getFile(position)
    }

    override fun getCount(): Int {
        // A null array gives 0 cells, so the adapter never asks getFile for a position it doesn't
        // have.
        return files?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        lateinit var holder: ImageViewHolder
        if (view == null) {
            holder = ImageViewHolder()
            // The holder caches the album_image lookup so that a recycled view can skip
            // findViewById.
            view = inflater.inflate(R.layout.gridview_item, null)
            holder.imageView = view!!.findViewById<View>(R.id.album_image) as ImageView
            view.setTag(holder)
        } else
            holder = view.tag as ImageViewHolder

        if (files!!.size > 0) {
            var params = holder.imageView!!.layoutParams as RelativeLayout.LayoutParams
            if (params == null)
                params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            holder.imageView!!.layoutParams = params
        } else
            holder.imageView!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        val s = getFile(position)
        // New options are built on every call from the path and R.mipmap.pic_zw, so a recycled
        // cell is pointed at its new position's file.
        var options = ImageLoadOptions(s, R.mipmap.pic_zw)
        holder.imageView?.let { it._urlImg(options) }
        return view
    }

    inner class ImageViewHolder {
        var imageView: ImageView? = null
    }
}
