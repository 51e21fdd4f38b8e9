package com.quaririo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A horizontal bar that fills to a share of its width (setMaximumPercentage, 0 to 1) and carries a
 * text over it. The bar is drawn with the progress color on the background color, optionally with
 * rounded corners.
 */
public class CustomProgress extends AppCompatTextView {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float maximumPercentage;
    private float cornerRadius;

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0xFF888888);
        backgroundPaint.setColor(0xFFDDDDDD);
    }

    /** The filled share of the bar, 0 (empty) to 1 (full); values outside are clamped. */
    public void setMaximumPercentage(float percentage) {
        maximumPercentage = Math.max(0f, Math.min(1f, percentage));
        invalidate();
    }

    /** Rounds the bar's corners with this radius in pixels. */
    public void useRoundedRectangleShape(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);

        if (maximumPercentage > 0f) {
            rect.set(0, 0, width * maximumPercentage, height);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, progressPaint);
        }

        super.onDraw(canvas);
    }
}
