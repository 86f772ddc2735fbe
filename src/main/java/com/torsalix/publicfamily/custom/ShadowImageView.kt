/*
 * Image view that draws a framing overlay: a green square outline centered horizontally,
 * translucent dimming around it and a white hint line beneath. The geometry is computed once in
 * init from screen metrics rather than the view's own size. xAndWidth exposes it so callers can
 * locate the square.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.ImageView

class ShadowImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    internal var dm: DisplayMetrics
    internal var screenWidth: Int
    internal var screenHeight: Int
    internal var rectWidth: Int
    internal var startY: Int
    internal var startX: Int


    init {
        dm = this.resources.displayMetrics
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
        // The square's side is half the screen width. Its top sits 10dp above that value. For
        // example, 1080px at density 3 gives a side of 540, startY 510 and startX 270.
        rectWidth = screenWidth / 2
        startY = (rectWidth - 10 * dm.density).toInt()
        startX = screenWidth / 2 - rectWidth / 2
    }

    /**
     * Returns startX, startY and side, in that order.
     */
    val xAndWidth: IntArray
        get() = intArrayOf(startX, startY, rectWidth)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        // A new Paint and Path are allocated on every draw.
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.GREEN
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE


        val path = Path()
        path.moveTo(startX.toFloat(), startY.toFloat())
        path.lineTo((startX + rectWidth).toFloat(), startY.toFloat())
        path.lineTo((startX + rectWidth).toFloat(), (startY + rectWidth).toFloat())
        path.lineTo(startX.toFloat(), (startY + rectWidth).toFloat())
        path.lineTo(startX.toFloat(), startY.toFloat())
        canvas.drawPath(path, paint)//绘制正方形
        paint.color = Color.parseColor("#66000000")
        paint.style = Paint.Style.FILL
        // Four rectangles cover everything outside the square without overlapping. The left strip
        // runs full height. The top band runs from startX to the right edge. The right strip runs
        // from the square's top down. The bottom band sits only between the square's side edges.
        canvas.drawRect(0f, 0f, startX.toFloat(), measuredHeight.toFloat(), paint)
        canvas.drawRect(startX.toFloat(), 0f, screenWidth.toFloat(), startY.toFloat(), paint)//上面矩形
        canvas.drawRect((startX + rectWidth).toFloat(), startY.toFloat(), screenWidth.toFloat(), measuredHeight.toFloat(), paint)//右侧矩形
        canvas.drawRect(startX.toFloat(), (startY + rectWidth).toFloat(), (startX + rectWidth).toFloat(), measuredHeight.toFloat(), paint)//底部矩形
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 15 * dm.density
        // The text is centered on the square, with its baseline 32.5dp (25 plus 7.5) below the
        // square's bottom edge.
        canvas.drawText("请将学生正脸放入框内，点击拍照录入", (startX + rectWidth / 2).toFloat(), (startY + rectWidth + 25 * dm.density + dm.density * 7.5).toFloat(), paint)
    }
}
