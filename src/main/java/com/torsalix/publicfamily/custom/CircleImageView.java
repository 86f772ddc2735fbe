/*
 * Clips the normal ImageView drawing to the largest circle centred in the view, then strokes the
 * ring on top. The clip path and paint are reused on every draw. Either setter redraws the view at
 * once, and a width of 0 draws no ring.
 */
package com.torsalix.publicfamily.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Draws its image centre-cropped inside a circle, with an optional ring border.
 * Java so that callers can use both borderWidth = x and setBorderWidth(x).
 */
public class CircleImageView extends ImageView {
    private int borderWidth;
    private int borderColor;
    private final Path clip = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        super(context);
        // CENTER_CROP fills the square around the circle, so the clipped image has no empty edges.
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public int getBorderWidth() { return borderWidth; }

    public void setBorderWidth(int borderWidth) { this.borderWidth = borderWidth; invalidate(); }

    public int getBorderColor() { return borderColor; }

    public void setBorderColor(int borderColor) { this.borderColor = borderColor; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the shorter side; a 200×100 view gets centre (100, 50) and radius 50.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        // The clip is saved and restored around the image only, so the ring drawn afterwards is
        // not cut by it.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the ring inside the view. For width 4 and r 50, it is drawn at 48 and covers 46 to
            // 50.
            canvas.drawCircle(cx, cy, r - borderWidth / 2f, borderPaint);
        }
    }
}
