package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * A text that is measured, placed in a rectangle by its packed alignment (see
 * {@link ChartAreaAlignment}) and drawn, rotated by its angle around its centre.
 */
final class LabelStyle {
    Paint paint;
    int alignment;
    String text;
    TextAngle angle;

    /**
     * size of the rotated text box, from the last measure
     */
    int measuredWidth;
    int measuredHeight;

    private final Rect bounds = new Rect();

    /**
     * Measures the box of the rotated text.
     *
     * @param outSize receives the size, or null.
     */
    void measure(Point outSize) {
        if (this.text == null || this.paint == null) {
            this.measuredWidth = this.measuredHeight = 0;
        } else {
            Paint.FontMetrics fm = this.paint.getFontMetrics();
            double w = this.paint.measureText(this.text);
            double h = fm.descent - fm.ascent;
            double rad = (this.angle == null) ? 0.0 : Math.toRadians(this.angle.degrees);
            double cos = Math.abs(Math.cos(rad));
            double sin = Math.abs(Math.sin(rad));

            this.measuredWidth = (int) Math.ceil(w * cos + h * sin);
            this.measuredHeight = (int) Math.ceil(w * sin + h * cos);
        }

        if (outSize != null) {
            outSize.set(this.measuredWidth, this.measuredHeight);
        }
    }

    /**
     * Places the measured box inside a rectangle by the alignment.
     *
     * @param outBounds receives the placed box, or null.
     */
    void layout(int left, int top, int right, int bottom, Rect outBounds) {
        int l;
        int t;

        Alignment horizontal = ChartAreaAlignment.getHorizontal(this.alignment);
        Alignment vertical = ChartAreaAlignment.getVertical(this.alignment);

        if (horizontal == Alignment.Near) {
            l = left;
        } else if (horizontal == Alignment.Far) {
            l = right - this.measuredWidth;
        } else {
            l = (left + right - this.measuredWidth) / 2;
        }

        if (vertical == Alignment.Near) {
            t = top;
        } else if (vertical == Alignment.Far) {
            t = bottom - this.measuredHeight;
        } else {
            t = (top + bottom - this.measuredHeight) / 2;
        }

        this.bounds.set(l, t, l + this.measuredWidth, t + this.measuredHeight);

        if (outBounds != null) {
            outBounds.set(this.bounds);
        }
    }

    /**
     * Draws the text in the placed box.
     *
     * @param canvas the canvas.
     * @param paint  a paint to use instead of the style's own, or null.
     */
    void draw(Canvas canvas, Paint paint) {
        Paint p = (paint != null) ? paint : this.paint;

        if (this.text == null || this.text.length() == 0 || p == null) {
            return;
        }

        Paint.FontMetrics fm = p.getFontMetrics();
        float w = p.measureText(this.text);
        // x of the text origin that centres the text for the paint's own text alignment
        float x = (p.getTextAlign() == Paint.Align.CENTER) ? 0 : (p.getTextAlign() == Paint.Align.RIGHT) ? w / 2 : -w / 2;

        canvas.save();
        canvas.translate(this.bounds.exactCenterX(), this.bounds.exactCenterY());
        if (this.angle != null) {
            canvas.rotate(this.angle.degrees);
        }
        // the baseline that centres ascent..descent on the origin
        canvas.drawText(this.text, x, -(fm.ascent + fm.descent) / 2, p);
        canvas.restore();
    }
}
