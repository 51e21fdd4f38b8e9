package com.soldario.aiCharts.Annotations;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Enums.Alignment;

import java.util.Objects;

/**
 * Annotation sample that use {@link Drawable} as content.
 */
@SuppressWarnings({"PointlessBooleanExpression", "BooleanMethodIsAlwaysInverted"})
public class ChartDrawableAnnotation extends ChartAnnotation {
    private final PointF pin = new PointF();
    private Drawable drawable;
    private Alignment verticalAlignment = Alignment.Center;
    private Alignment horizontalAlignment = Alignment.Center;

    /**
     * Create annotation.
     *
     * @param drawable content of the annotation.
     */
    public ChartDrawableAnnotation(Drawable drawable) {
        this(drawable, null);
    }

    /**
     * Create annotation.
     *
     * @param drawable    content of the annotation.
     * @param description name of this annotation.
     */
    public ChartDrawableAnnotation(Drawable drawable, String description) {
        this.m_description = description;

        // Checked after the description is assigned; a null drawable throws here, so draw can rely
        // on drawable being non-null.
        Objects.requireNonNull(drawable, "Drawable cannot be null");

        this.drawable = drawable;
    }

    /**
     * Get drawable used as content of annotation.
     * @return {@link Drawable} as content of annotation.
     */
    public Drawable getDrawable() {
        return this.drawable;
    }

    /**
     * Get horizontal alignment of drawable relative to the specified pin point.
     *
     * @return alignment of drawable.
     */
    public Alignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Get vertical alignment of drawable relative to the specified pin point.
     *
     * @return alignment of drawable.
     */
    public Alignment getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Set both vertical and horizontal alignment of the drawable based on {@link Alignment}.
     *
     * @param horizontal horizontal alignment.
     * @param vertical   vertical alignment.
     * @see #getHorizontalAlignment()
     */
    public void setAlignment(final Alignment horizontal, final Alignment vertical) {
        setHorizontalAlignment(horizontal);
        setVerticalAlignment(vertical);
    }

    /**
     * Set horizontal alignment of the drawable based on {@link Alignment}.
     *
     * @param value horizontal alignment.
     * @see #getHorizontalAlignment()
     */
    public void setHorizontalAlignment(final Alignment value) {
        if (this.horizontalAlignment != value) {
            this.horizontalAlignment = value;
        }
    }

    /**
     * Set vertical alignment of the drawable based on {@link Alignment}.
     *
     * @param value vertical alignment.
     * @see #getVerticalAlignment()
     */
    public void setVerticalAlignment(final Alignment value) {
        if (this.verticalAlignment != value) {
            this.verticalAlignment = value;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see #setPosition(ChartAnnotationPosition)
     */
    @Override
    public void draw(final Canvas canvas, final ChartEngine engine) {
        // Requires setPosition to have been called; a null position throws here.
        this.getPosition().getPin(engine, this.pin);

        // Truncated toward zero to integer pixels, since Drawable bounds are integers.
        int x = (int) this.pin.x;
        int y = (int) this.pin.y;

        int width, height;
        // Intrinsic size may be -1 for drawables without one, which would give negative bounds.
        width = this.drawable.getIntrinsicWidth();
        height = this.drawable.getIntrinsicHeight();

        // - - - calculate bounds for the drawable, based on 'pin' point

        switch (this.horizontalAlignment) {
            // Far keeps the pin as the left (or top) edge, so the drawable extends right (or down)
            // from it.
            case Far:
                // do nothing.
                break;
            case Center:
                // Integer halving, e.g. width 15 moves x back by 7, leaving the drawable one pixel
                // right of true centre.
                x -= width / 2;
                break;
            case Near:
                // Near puts the drawable entirely left of (or above) the pin.
                x -= width;
                break;
        }

        switch (this.verticalAlignment) {
            case Far:
                // do nothing.
                break;
            case Center:
                y -= height / 2;
                break;
            case Near:
                y -= height;
                break;
        }

        // - - - draw the drawable

        this.drawable.setBounds(x, y, x + width, y + height);
        this.drawable.draw(canvas);
    }
}
