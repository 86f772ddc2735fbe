package com.velnolor.firstkotlin.image

import com.squareup.picasso.Transformation

/**
 * How an image is loaded (read by klib's _urlImg): placeholderRes and errorRes of -1 or 0 mean
 * none, width/height 0 mean no resize.
 */
data class ImageLoadOptions(
        val url: String,
        val placeholderRes: Int = -1,
        val errorRes: Int = -1,
        val width: Int = 0,
        val height: Int = 0,
        val centerCrop: Boolean = false,
        val transformation: Transformation? = null
)
