package com.quanelia.klib.extension

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quanelia.klib.colligate.WRAP_CONTENT
import com.squareup.picasso.Picasso
import com.velnolor.firstkotlin.image.ImageLoadOptions
import java.io.File

fun Context.getResColor(id: Int) = ContextCompat.getColor(this, id)

fun View.onMyClick(action: (View) -> Unit) = setOnClickListener { action(it) }

/**
 * Gives the view a new id, unique in the app (ids come from an increasing sequence, never aapt's).
 */
fun View.kRandomId(): Int {
    id = View.generateViewId()
    return id
}

/** The drawable above the text, padding (px) between them. */
fun TextView.topDrawable(resId: Int, padding: Int = 0) {
    setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0)
    compoundDrawablePadding = padding
}

/** The drawable left of the text, padding (px) between them. */
fun TextView.leftDrawable(resId: Int, padding: Int = 0) {
    setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
    compoundDrawablePadding = padding
}

fun ImageView._urlImg(url: String?) = _urlImg(ImageLoadOptions(url ?: ""))

/**
 * The placeholder shows while loading, and on failure when there is no error image; an empty url
 * shows only the placeholder. A path starting with "/" is a local file.
 */
fun ImageView._urlImg(options: ImageLoadOptions) {
    val picasso = Picasso.with(context)
    val url = options.url
    // Picasso throws on an empty path; a null one just shows the placeholder.
    val request = if (url.startsWith("/")) picasso.load(File(url)) else picasso.load(url.takeIf { it.isNotBlank() })
    val placeholder = options.placeholderRes.takeIf { it > 0 }
    placeholder?.let { request.placeholder(it) }
    (options.errorRes.takeIf { it > 0 } ?: placeholder)?.let { request.error(it) }
    if (options.width > 0 || options.height > 0) request.resize(options.width, options.height)
    if (options.centerCrop && options.width > 0 && options.height > 0) request.centerCrop()
    options.transformation?.let { request.transform(it) }
    request.into(this)
}

fun linearLP(width: Int, height: Int, init: LinearLayout.LayoutParams.() -> Unit = {}) = LinearLayout.LayoutParams(width, height).apply(init)

fun relativeLP(init: RelativeLayout.LayoutParams.() -> Unit) = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply(init)

fun viewGroupLP(width: Int, height: Int) = ViewGroup.LayoutParams(width, height)
