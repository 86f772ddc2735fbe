/*
 * Shared extensions: a full-screen picture viewer made of a Dialog holding a ViewPager, a drawable
 * lookup that must not return null, and time formatting from milliseconds.
 */
package com.torsalix.publicfamily.util

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.quanelia.klib.extension._urlImg
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Full-screen picture viewer: swipe between pics, starting at index; a tap closes it.
 */
fun Context.showPictures(index: Int, pics: ArrayList<String>) {
    val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val pager = ViewPager(this)
    // Pages are made when the pager asks for them and removed when it drops them; each page's
    // ImageView is its own key, which isViewFromObject checks by identity.
    pager.adapter = object : PagerAdapter() {
        override fun getCount() = pics.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            imageView._urlImg(pics[position])
            imageView.setOnClickListener { dialog.dismiss() }
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
    // Set after the adapter, so the pager already has pages to move among.
    pager.currentItem = index
    dialog.setContentView(pager)
    dialog.show()
}

/**
 * The !! throws a NullPointerException here if the lookup returns null.
 */
fun getResDrawable(context: Context, resId: Int): Drawable = ContextCompat.getDrawable(context, resId)!!

fun Long.formatTime(format: SimpleDateFormat): String = format.format(Date(this))
