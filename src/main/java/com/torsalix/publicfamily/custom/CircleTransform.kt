/*
 * Picasso transformation that keeps the centre square of the image and scales it into a circle of
 * [radius] pixels. The source bitmap is recycled, and a new bitmap of 2×radius square is returned.
 * key includes the radius so that Picasso caches each size separately.
 */
package com.torsalix.publicfamily.custom

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation: centre square of the image, scaled to a circle of [radius] pixels.
 */
class CircleTransform(private val radius: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val side = Math.min(source.width, source.height)
        // Maps the square's side onto the diameter; a 300×200 source with radius 50 gives side 200
        // and scale 0.5.
        val scale = 2f * radius / side
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply {
            // The translation comes before the scale, so the centre square starts at the origin:
            // the 300×200 example shifts by −50 in x, then shrinks to 0..100.
            setTranslate(-(source.width - side) / 2f, -(source.height - side) / 2f)
            postScale(scale, scale)
        })
        val result = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888)
        Canvas(result).drawCircle(radius.toFloat(), radius.toFloat(), radius.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle()
        return result
    }

    override fun key() = "circle$radius"
}
