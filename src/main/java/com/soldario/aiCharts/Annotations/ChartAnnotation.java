package com.soldario.aiCharts.Annotations;

import android.graphics.Canvas;

import com.soldario.aiCharts.Base.ChartEngine;

/**
 * Declaration/Description of predefined annotation that could be drawn on the Chart.
 */
public abstract class ChartAnnotation {
    /**
     * Description/Title of annotation. Useful to toggle its visibility from UI.
     */
    protected String m_description;

    /**
     * Offset from pin point.
     */
    protected int m_offset;

    /**
     * Position of annotation relative to chart.
     */
    private ChartAnnotationPosition position; // required!!!

    /**
     * Get annotation title.
     *
     * @return title of this annotation.
     * @see #setDescription(String)
     */
    public String getDescription() {
        return this.m_description;
    }

    /**
     * Get gap between pin point and by end of annotation.
     *
     * @return size of gap in pixels.
     * @see #setOffset(int)
     */
    public int getOffset() {
        return this.m_offset;
    }

    /**
     * Get position of annotation on chart.
     *
     * @return see {@link ChartAnnotationPosition}; can be <b>null</b>.
     */
    public ChartAnnotationPosition getPosition() {
        // Null until setPosition is called; both draw implementations dereference this result
        // without a check.
        return this.position;
    }

    /**
     * Set title of annotation to display/hide it easier.
     *
     * @param value annotation caption.
     * @see #getDescription()
     */
    public void setDescription(final String value) {
        // Null-aware comparison: a null description can be replaced by a non-null one, and equals
        // is only called on a non-null field.
        if (this.m_description == null ? value != null : !this.m_description.equals(value)) {
            this.m_description = value;
        }
    }

    /**
     * Set gap between pin point and by end of annotation.
     *
     * @param value size of gap in pixels.
     * @see #getOffset()
     */
    public void setOffset(final int value) {
        if (this.m_offset != value) {
            this.m_offset = value;
        }
    }

    /**
     * Set position/location of annotation.
     *
     * @param value see {@link ChartAnnotationPosition}; must be not <b>null</b>.
     * @see #getPosition()
     */
    public void setPosition(final ChartAnnotationPosition value) {
        // Calls equals on the argument, so a null value throws NullPointerException before any
        // assignment; the field stays as it was.
        if (!value.equals(this.position)) {
            this.position = value;
        }
    }

    /**
     * Draw annotation.
     *
     * @param canvas a {@link Canvas} to draw.
     * @param engine a {@link ChartEngine} that provide contexts for transformations.
     */
    public abstract void draw(final Canvas canvas, ChartEngine engine);
}
