/*
 * Draws a translucent dark overlay with a square hole, outlined in green, and a centred
 * instruction line below it. The hole's position and size come once from the display metrics, and
 * xAndWidth hands out the same numbers, so the drawn frame and the crop agree.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Like ShadowImageView, with a larger frame (three quarters of the screen width) for an adult's
 * face. Coordinates are screen pixels, as CaptureActivity crops a screen-sized photo with them.
 */
class ShadowBigImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val dm = resources.displayMetrics
    /**
     * The frame is square: rectWidth is both its width and its height. For example, 1080 px gives
     * 810 px and startX 135.
     */
    private val rectWidth = dm.widthPixels * 3 / 4
    private val startX = (dm.widthPixels - rectWidth) / 2
    /**
     * Half the screen width less 10 dp; at 1080 px and density 3 this is 540 - 30 = 510.
     */
    private val startY = (dm.widthPixels / 2 - 10 * dm.density).toInt()

    /**
     * Holds x, y and side length, in that order.
     */
    val xAndWidth: IntArray
        get() = intArrayOf(startX, startY, rectWidth)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val right = (startX + rectWidth).toFloat()
        val bottom = (startY + rectWidth).toFloat()
        val w = dm.widthPixels.toFloat()
        val h = measuredHeight.toFloat()
        paint.color = Color.parseColor("#66000000")
        // Four bands sit above, left of, right of and below the frame and leave it uncovered. The
        // bottom band reaches the view's measured height.
        canvas.drawRect(0f, 0f, w, startY.toFloat(), paint)
        canvas.drawRect(0f, startY.toFloat(), startX.toFloat(), bottom, paint)
        canvas.drawRect(right, startY.toFloat(), w, bottom, paint)
        canvas.drawRect(0f, bottom, w, h, paint)
        paint.color = Color.GREEN
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        canvas.drawRect(startX.toFloat(), startY.toFloat(), right, bottom, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 15 * dm.density
        // The text's baseline sits 32.5 dp below the frame.
        canvas.drawText("请将本人正脸放入框内，点击拍照录入", w / 2, bottom + 32.5f * dm.density, paint)
    }
}
