package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Base for elements the layout docks to a side of the chart; it keeps measured size, computed
 * bounds, and a flag telling whether bounds were set by hand.
 */
public abstract class ChartLayoutElement extends ChartElement implements ILayout.IElement {
    protected final Rect m_bounds = new Rect();
    protected Dock m_dock = Dock.Bottom;
    protected Alignment m_alignment = Alignment.Center;
    protected int m_measuredWidth = 0;
    protected int m_measuredHeight = 0;
    protected ChartEngine m_chart = null;
    protected boolean m_isVisible = true;

    /**
     * Cleared by setBounds(int...) and setBounds(non-null Rect), and set again only by
     * setBounds(null).
     */
    protected boolean m_isAutoLayout = true;

    /**
     * Returns the item alignment inside of the owner area.
     *
     * @return the item alignment inside of the owner area.
     */
    public Alignment getAlignment() {
        return m_alignment;
    }

    /**
     * Returns element bounding rectangle.
     *
     * @return Element bounding rectangle.
     */
    public Rect getBounds() {
        return m_bounds;
    }

    /**
     * Returns the chart object for that element.
     *
     * @return the chart object for that element.
     */
    @Override
    protected ChartEngine getChart() {
        return m_chart;
    }

    /**
     * Returns the chart element dock.
     *
     * @return the chart element dock.
     */
    public Dock getDock() {
        return m_dock;
    }

    /**
     * Gets the measure width.
     *
     * @return The measure width.
     */
    public int getMeasureWidth() {
        return m_measuredWidth;
    }

    /**
     * Gets the measured height.
     *
     * @return The measured height.
     */
    public int getMeasuredHeight() {
        return m_measuredHeight;
    }

    @Override
    protected void inflateAttributes(final Resources resources, final String attrName,
                                     final int index, final AttributeSet attributes) {
        if ("visible".equalsIgnoreCase(attrName)) {
            // Any text other than "true" ignoring case gives false, so a misspelled value hides
            // the element.
            setVisible(Boolean.parseBoolean(attributes.getAttributeValue(index)));
        } else if ("dock".equalsIgnoreCase(attrName)) {
            // Enum valueOf is case-sensitive, so "bottom" throws IllegalArgumentException while
            // "Bottom" works.
            setDock(Dock.valueOf(attributes.getAttributeValue(index)));
        } else if ("align".equalsIgnoreCase(attrName)) {
            setAlignment(Alignment.valueOf(attributes.getAttributeValue(index)));
        }

        // Forwarded whether or not matched, so base attributes still reach ChartElement.
        super.inflateAttributes(resources, attrName, index, attributes);
    }

    /**
     * Invalidates chart.
     *
     * @param transparent Value indicating that the chart will be cleared.
     */
    protected void invalidateChart(final boolean transparent) {
        // Changes made while hidden or before a chart is attached trigger no redraw; making the
        // element visible invalidates after the flag is set.
        if (m_isVisible && m_chart != null) {
            m_chart.invalidate(transparent ? 1 : 0);
        }
    }

    protected boolean isAutoLayout() {
        return m_isAutoLayout;
    }

    /**
     * Gets the visibility.
     *
     * @return {@code true} Element is visible if layout and drawn; otherwise {@code false}.
     */
    public boolean isVisible() {
        return m_isVisible;
    }

    @Override
    public void layout(final Rect availableSpace) {
        // On return availableSpace holds the element's own bounds, not the leftover space, for
        // every alignment.
        switch (m_alignment) {
            case Center:
                // Centred at the middle; with odd sizes integer division rounds the half-size
                // toward zero, e.g. centerX 100 with width 31 gives left 85, right 116.
                m_bounds.left = availableSpace.centerX() - m_measuredWidth / 2;
                m_bounds.top = availableSpace.centerY() - m_measuredHeight / 2;
                m_bounds.right = m_bounds.left + m_measuredWidth;
                m_bounds.bottom = m_bounds.top + m_measuredHeight;
                break;
            case Near:
                m_bounds.left = availableSpace.left;
                m_bounds.top = availableSpace.top;
                m_bounds.right = m_bounds.left + m_measuredWidth;
                m_bounds.bottom = m_bounds.top + m_measuredHeight;
                break;
            case Far:
                // Anchored to the bottom-right corner, growing back by the measured size.
                m_bounds.right = availableSpace.right;
                m_bounds.bottom = availableSpace.bottom;
                m_bounds.left = m_bounds.right - m_measuredWidth;
                m_bounds.top = m_bounds.bottom - m_measuredHeight;
                availableSpace.set(m_bounds);
                return;
            case Stretch:
                // Ignores the measured size and takes the whole available rectangle.
                m_bounds.set(availableSpace);
                availableSpace.set(m_bounds);
                return;
            default:
                break;
        }

        availableSpace.set(m_bounds);
    }

    @Override
    public void measure(final Point available) {
        // Base elements request no space; subclasses override to report their size.
        available.set(0, 0);
    }

    /**
     * Sets the item alignment.
     *
     * @param value The value.
     */
    public void setAlignment(final Alignment value) {
        if (m_alignment != value) {
            m_alignment = value;
            invalidateChart(true);
        }
    }

    /**
     * Sets element bounds explicitly.
     *
     * @param left The left offset
     * @param top The top offset
     * @param right The right offset
     * @param bottom The bottom offset
     */
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        // From here on the element keeps these bounds until setBounds(null) restores automatic
        // layout.
        m_isAutoLayout = false;
        m_bounds.set(left, top, right, bottom);
        invalidateChart(true);
    }

    /**
     * Sets element bounds explicitly.
     *
     * @param rc The rc
     */
    public void setBounds(final Rect rc) {
        if (rc == null) {
            // Passing null keeps the current bounds and only returns control to automatic layout.
            m_isAutoLayout = true;
        } else {
            m_bounds.set(rc);
            m_isAutoLayout = false;
        }

        invalidateChart(true);
    }

    /**
     * Sets chart object for further referencing.
     *
     * @param value The chart object reference.
     */
    protected void setChart(final ChartEngine value) {
        m_chart = value;
    }

    /**
     * Sets the chart element dock.
     *
     * @param value The value.
     */
    public void setDock(final Dock value) {
        if (m_dock != value) {
            m_dock = value;
            invalidateChart(true);
        }
    }

    /**
     * Sets the visibility.
     *
     * @param value {@code true} if value.
     */
    public void setVisible(final boolean value) {
        if (m_isVisible != value) {
            m_isVisible = value;
            if (m_chart != null) {
                m_chart.invalidate(1);
            }
        }
    }

    // ===========================================================
    // Nested Types
    // ===========================================================

    /**
     * Desired item alignment (with reference to dock rect)
     */
    public enum Alignment {
        /**
         * indent element from the top/left side.
         */
        Near,
        /**
         * align element in centre.
         */
        Center,
        /**
         * indent element from the right/bottom side.
         */
        Far,
        /**
         * stretch element to maximum available areas.
         */
        Stretch

    }

    /**
     * Element possible sides to attach to.
     */
    public enum Dock {
        /**
         * attach element to left side.
         */
        Left(true),
        /**
         * attach element to right side.
         */
        Right(true),
        /**
         * attach element to top side.
         */
        Top(false),
        /**
         * attach element to bottom side.
         */
        Bottom(false);
        /**
         * Is it vertical orientation.
         */
        protected final boolean vertical;

        /**
         * Initializes a new instance of the Dock class.
         *
         * @param isVertical value indicating that element is vertical oriented.
         */
        Dock(final boolean isVertical) {
            // Left and Right docks are vertical; ChartLegend's Auto mode lays out vertically when
            // this is true.
            vertical = isVertical;
        }
    }
}
