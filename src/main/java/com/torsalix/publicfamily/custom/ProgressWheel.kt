/*
 * Sizes everything from the shorter inner side at draw time, so it scales with the view and its
 * padding. Each draw paints the full rim, then the arc for the stored degrees, then the centre
 * text. Both setters only store the value and redraw.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.torsalix.publicfamily.R

/**
 * Ring whose eva_blue arc covers [setProgress] degrees (360 = full) from the top, clockwise, over
 * an eva_red rim, with optional text in the centre.
 */
class ProgressWheel(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Sweep angle in degrees, used as given.
     */
    private var degrees = 0
    private var centerText = ""
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.eva_red)
    }
    /**
     * Copies the rim paint's stroke style and anti-aliasing, changing only the colour.
     */
    private val barPaint = Paint(rimPaint).apply { color = ContextCompat.getColor(context, R.color.eva_blue) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }
    private val oval = RectF()

    fun setText(text: String) {
        centerText = text
        invalidate()
    }

    fun setProgress(progress: Int) {
        degrees = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val size = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // The stroke is a tenth of the side, so rim and arc stay in proportion at any size.
        val stroke = size / 10
        rimPaint.strokeWidth = stroke
        barPaint.strokeWidth = stroke
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Subtracting the stroke keeps its outer edge inside the square: side 200 gives stroke 20,
        // radius 90 and an outer edge at 100.
        val r = (size - stroke) / 2
        oval.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawArc(oval, 0f, 360f, false, rimPaint)
        // −90° starts at the top, and a positive sweep runs clockwise; 90 draws a quarter from top
        // to the right.
        canvas.drawArc(oval, -90f, degrees.toFloat(), false, barPaint)
        textPaint.textSize = size / 6
        // ascent is negative, so subtracting half of ascent+descent moves the baseline down until
        // the glyphs are centred on cy.
        canvas.drawText(centerText, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
}
