package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * The is UI element which represents visible portion of {@link ChartAxisScale}. Visible area of
 * Scrollbar can be adjusted by {@link ChartAxisScale#zoom(double, double)} and
 * {@link ChartAxisScale#scroll(double)}, {@link ChartAxisScale#zoomToFactor(double)} methods.
 * <p>
 * ScrollBar automatically synchronizes own appearance with parent's axis.
 * </p>
 */
public class ChartAxisScrollBar {

    /** the padding of the background drawable. */
    private final Rect padding = new Rect();

    /** the scrollbar the parent dependency. */
    private final ChartAxis axis;

    /** Is scrollbar background. */
    private Drawable background;

    /** the thumb drawable. */
    private Drawable thumb;

    private boolean enabled;

    /**
     * Initializes a new instance of the {@link ChartAxisScrollBar} class.
     *
     */
    ChartAxisScrollBar(ChartAxis axis) {
        this.axis = axis;
    }

    /**
     * The returns padded thumb size.
     *
     * @param vertical {@code true} for a vertical scrollbar (width is used); otherwise, {@code false}.
     * @return the padded thumb size
     */
    final float getPaddedThumbSize(boolean vertical) {
        if (vertical) {
            return (this.thumb.getIntrinsicWidth() + this.padding.right) + this.padding.left;
        } else {
            return (this.thumb.getIntrinsicHeight() + this.padding.top) + this.padding.bottom;
        }
    }

    /**
     * The lays out the background and the thumb of the scrollbar.
     *
     * @param left the left boundary
     * @param top the top boundary
     * @param right the right boundary
     * @param bottom the bottom boundary
     * @param vertical {@code true} for a vertical scrollbar; otherwise, {@code false}.
     */
    final void layoutThumb(float left, float top, float right, float bottom, boolean vertical) {
        // total amount
        final double min = this.axis.getScale().getRealMinimum();
        // This is the real range size, not a maximum; the projections below are fractions of the
        // full range, 0 at its start and 1 at its end.
        final double max = this.axis.getScale().getRealSize();

        // e.g. real 0..100 with visible 25..50 gives 0.25 and 0.5; the second is the thumb's far
        // edge, not its size.
        double projectLeft = (this.axis.getScale().getVisibleMinimum() - min) / max;
        double projectSize = (this.axis.getScale().getVisibleMaximum() - min) / max;

        if (this.background != null) {
            this.background.setBounds((int) left, (int) top, (int) right, (int) bottom);

            // The thumb is laid out inside the background's padding.
            left += this.padding.left;
            top += this.padding.top;

            right -= this.padding.right;
            bottom -= this.padding.bottom;
        }

        if (vertical) {
            final double start = bottom;
            final double length = bottom - top;
            // On a vertical bar values grow upward, so positions are measured from the bottom.
            int thumbBottom = (int) (start - projectLeft * length);
            int thumbTop = (int) (start - length * projectSize);

            final int min_height = this.thumb.getMinimumHeight();
            // A thumb shorter than the drawable's minimum is widened around its own center so it
            // stays visible when zoomed far in.
            if (min_height > Math.abs(thumbTop - thumbBottom)) {
                thumbTop = (thumbTop + thumbBottom - min_height) / 2;
                thumbBottom = thumbTop + min_height;
            }

            this.thumb.setBounds((int) left, thumbTop, (int) right, thumbBottom);
        } else {
            final double start = left;
            final double length = right - left;
            int thumbLeft = (int) (projectLeft * length + start);
            int thumbRight = (int) (start + length * projectSize);

            final int min_width = this.thumb.getMinimumWidth();
            if (min_width > Math.abs(thumbRight - thumbLeft)) {
                thumbLeft = (thumbRight + thumbLeft - min_width) / 2;
                thumbRight = thumbLeft + min_width;
            }

            this.thumb.setBounds(thumbLeft, (int) top, thumbRight, (int) bottom);
        }
    }

    /**
     * The draw thumb.
     *
     * @param canvas the canvas
     */
    final void drawScrollBar(Canvas canvas) {
        if (this.background != null) {
            this.background.draw(canvas);
        }

        // The thumb must be set, which setEnabled(true) ensures by creating a default one.
        this.thumb.draw(canvas);
    }

    /**
     * Gets or the sets background of the scrollbar.
     *
     * @return the background
     */
    public Drawable getBackground() {
        return this.background;
    }

    /**
     * Gets or the sets the visible scroll bar.
     *
     * @return the thumb
     */
    public Drawable getThumb() {
        return this.thumb;
    }

    /**
     * The gets a value indicating whether this axis is enabled.
     *
     * @return {@code true} if this instance is enabled; otherwise, {@code false}.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * The sets the background.
     *
     * @param value the background to set
     */
    public void setBackground(Drawable value) {
        if (this.background != value) {
            this.background = value;

            if (this.background != null) {
                // The padding is captured once here; later changes to the drawable's padding are
                // not picked up.
                this.background.getPadding(this.padding);
            } else {
                this.padding.setEmpty();
            }

            this.axis.invalidate(1);
        }

    }

    /**
     * The sets the enabled.
     *
     * @param value {@code true} if this instance is enabled; otherwise, {@code false}.
     */
    public void setEnabled(boolean value) {
        if (this.enabled != value) {
            this.enabled = value;

            // A default 5 px white rounded thumb is created only if none was set; a custom thumb
            // is kept.
            if (this.enabled && (this.thumb == null)) {
                // create default scroll bar
                float[] outerR = new float[] { 2, 2, 2, 2, 2, 2, 2, 2 };

                ShapeDrawable shd = new ShapeDrawable();
                shd.setShape(new RoundRectShape(outerR, null, null));
                shd.setIntrinsicWidth(5);
                shd.setIntrinsicHeight(5);
                shd.getPaint().setColor(Color.WHITE);
                this.thumb = shd;
            }

            this.axis.invalidate(1);
        }
    }

    /**
     * The sets the thumb.
     *
     * @param value gets or sets a the visible scroll bar
     */
    public void setThumb(Drawable value) {
        if (this.thumb != value) {
            this.thumb = value;
            this.axis.invalidate(1);
        }
    }
}
