package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Legend class.
 */
public final class ChartLegend extends ChartLayoutElement implements INamed {
    /**
     * handles all data updates.
     */
    private final INotificationListener notificationListener;
    /**
     * Items layout mode
     */
    private LayoutMode layoutMode = LayoutMode.Auto;
    /**
     * legend name
     */
    private String legendName = null;
    /**
     * set-in-row items counter
     */
    private int rowCount;
    /**
     * set-in-column items counter
     */
    private int columnCount;
    /**
     * Items spacing.
     */
    private final Point spacing = new Point(4, 4);
    /**
     * legend items source
     */
    private ChartLegendAdapter adapter;
    /**
     * snapshot of desired content width after layout
     */
    private int contentWidth = 0;
    /**
     * snapshot of desired content height after layout
     */
    private int contentHeight = 0;
    /**
     * The _back drawable.
     */
    private Drawable backDrawable = null;
    /**
     * The _items.
     */
    private List<ChartLegendItem> cachedItems = null;
    /**
     * The _item widths.
     */
    private final ArrayList<Integer> itemWidths = new ArrayList<Integer>();
    /**
     * max size of item (all should have same size
     */
    private Point maxItemSize = new Point();
    /**
     * fonts to render legend items.
     */
    private TextPaint textPaint = new TextPaint();

    {
        // Instance initializer, so it runs before any constructor body; the listener is registered
        // only once setChart supplies a chart.
        notificationListener = new INotificationListener() {
            @Override
            public final void onNotification(final int flags) {
                // Skipping notifications the adapter does not accept avoids rebuilding items for
                // unrelated changes; m_chart is non-null here because the listener is added only
                // while a chart is set.
                if (adapter.acceptsFlags(flags)) {
                    // clear cached items
                    cachedItems = null;

                    // force invalidation
                    m_chart.invalidate(1);
                }
            }
        };
    }

    /**
     * Initializes a new instance of the ChartLegend class.
     */
    public ChartLegend() {
        // A legend built without an adapter gets a SmartItemsAdapter.
        this(null, new ChartLegendAdapter.SmartItemsAdapter());
    }

    /**
     * Initializes a new instance of the ChartLegend class.
     *
     * @param adapter provider
     */
    public ChartLegend(final ChartLegendAdapter adapter) {
        this(null, adapter);
    }

    /**
     * Initializes a new instance of the ChartLegend class.
     *
     * @param name The name.
     */
    public ChartLegend(final String name) {
        this(name, new ChartLegendAdapter.SmartItemsAdapter());
    }

    /**
     * Initializes a new instance of the ChartLegend class.
     *
     * @param name The name.
     * @param adapter The provider.
     */
    public ChartLegend(final String name, final ChartLegendAdapter adapter) {
        legendName = name;

        // text painter
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        // initialize provider
        this.adapter = adapter;
        // A null adapter throws here; an adapter already attached to another legend throws
        // InvalidParameterException.
        adapter.attach(this);
    }

    /**
     * Gets the items.
     *
     * @return The items.
     */
    private List<ChartLegendItem> resolveItems() {
        // The list is built lazily and kept until a notification, invalidate, or a new adapter
        // clears it.
        if (cachedItems == null) {
            cachedItems = adapter.getLegendItems();

            // Throws NullPointerException with this message if the adapter gives null.
            Objects.requireNonNull(cachedItems, "Legend items provider cannot return null for legend items");
        }

        return cachedItems;
    }

    /**
     * Draws the specified canvas.
     *
     * @param canvas The canvas.
     */
    public final void draw(final Canvas canvas) {
        // Items are drawn at the bounds from the last layout, after the background so they sit on
        // top.
        final List<ChartLegendItem> items = resolveItems();

        if (backDrawable != null) {
            backDrawable.setBounds(m_bounds);
            backDrawable.draw(canvas);
        }

        for (int i = 0, count = items.size(); i < count; i++) {
            final ChartLegendItem item = items.get(i);
            item.draw(canvas);
        }
    }

    /*
     * Gets the provider of items to draw
     */
    public final ChartLegendAdapter getAdapter() {
        return adapter;
    }

    /**
     * Gets legend back drawable
     *
     * @return Legend back drawable
     */
    public final Drawable getBackDrawable() {
        return backDrawable;
    }

    /**
     * Gets the items layout mode.
     *
     * @return The layout mode.
     */
    public final LayoutMode getLayoutMode() {
        return layoutMode;
    }

    /**
     * Returns the Legend Name
     *
     * @return The legend name
     */
    @Override
    public final String getName() {
        return legendName;
    }

    /**
     * Gets items spacing
     *
     * @param spacing out the spacing
     */
    public final void getSpacing(final Point spacing) {
        // Copied into the caller's Point so the internal spacing cannot be changed through it.
        spacing.set(this.spacing.x, this.spacing.y);
    }

    /**
     * Gets the text paint.
     *
     * @return The text paint.
     */
    public final TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * finds item by X/Y coordinates.
     *
     * @param x coordinate
     * @param y coordinate
     * @return found item. <code>null</code> if nothing found.
     */
    protected final ChartLegendItem hitTest(final int x, final int y) {
        final List<ChartLegendItem> items = resolveItems();

        for (int i = 0, count = items.size(); i < count; i++) {
            // Items are checked in list order, so where bounds overlap the earliest item wins.
            if (items.get(i).m_bounds.contains(x, y)) {
                return items.get(i);
            }
        }

        return null;
    }

    /**
     * inflates the legend attributes from attributes set.
     *
     * @param resources to access the designer contants
     * @param attrName of the thing to inflate
     * @param index of the value in attributes array.
     * @param attributes collection of attributes
     */
    @Override
    protected final void inflateAttributes(final Resources resources, final String attrName,
                                           final int index, final AttributeSet attributes) {
        if ("name".equalsIgnoreCase(attrName)) {
            setName(attributes.getAttributeValue(index));
        } else if ("background".equalsIgnoreCase(attrName)) {
            final int resourceId = attributes.getAttributeResourceValue(index, -1);
            if (resourceId != -1 && resources != null) {
                // -1 marks "no resource reference", for example a literal colour value, and leaves
                // the background unchanged.
                backDrawable = resources.getDrawable(resourceId);
            }
        }

        super.inflateAttributes(resources, attrName, index, attributes);
    }

    protected final void invalidate() {
        // Only drops the cache; no redraw is requested.
        cachedItems = null;
    }

    /**
     * Layouts the specified available space.
     *
     * @param availableSpace The available space.
     */
    @Override
    public final void layout(final Rect availableSpace) {
        // The base layout fixes m_bounds from alignment and measured size before the items are
        // placed inside it.
        super.layout(availableSpace);

        final List<ChartLegendItem> items = resolveItems();
        final Rect currentCell = new Rect();
        final boolean flowLayout = layoutMode == LayoutMode.Flow;

        // Content area is the bounds inset by spacing and, below, by the background drawable's
        // padding.
        int left = m_bounds.left + spacing.x;
        int top = m_bounds.top + spacing.y;
        int right = m_bounds.right - spacing.x;
        int bottom = m_bounds.bottom - spacing.y;

        if (backDrawable != null) {
            // currentCell serves only as a scratch Rect for the padding before it becomes the
            // running cell.
            backDrawable.getPadding(currentCell);

            left += currentCell.left;
            top += currentCell.top;
            right -= currentCell.right;
            bottom -= currentCell.bottom;
        }

        if (items.size() > 0) {
            // Flow mode wraps items left to right; every row is as tall as the tallest item.
            if (flowLayout) {
                // set initial location
                currentCell.set(left, top, right, bottom);

                for (int i = 0, count = items.size(); i < count; i++) {
                    final ChartLegendItem item = items.get(i);

                    // check for whether item fits current row or we should move it down
                    if (currentCell.left + item.m_size.x > right) {
                        // move to new row

                        currentCell.left = left;
                        // The first item never wraps unless it alone is wider than the row; then
                        // it starts on a new, empty row.
                        currentCell.top += maxItemSize.y + spacing.y;
                    }

                    // update boundaries
                    currentCell.right = currentCell.left + item.m_size.x;
                    // Cells use the shared max height, so rows line up even when items differ in
                    // height.
                    currentCell.bottom = currentCell.top + maxItemSize.y;

                    // apply legend item layout
                    item.layout(currentCell, null, false);

                    // prepare for next iteration
                    currentCell.left += item.m_size.x + spacing.x;
                }

                // Flow mode places items only here; the grid code below is skipped.
                return;
            }

            // calculate maximum cell size here
            final int cellWidth = (right - left) / this.columnCount;
            final int cellHeight = (bottom - top) / this.rowCount;

            // do the layout
            for (int i = 0, count = items.size(); i < count; i++) {
                // calculate boundaries
                final int col = i % this.columnCount;
                // Grid fills row by row: with 3 columns, item 4 goes to row 1, column 1.
                final int row = i / this.columnCount;
                final ChartLegendItem item = items.get(i);

                currentCell.left = left + col * cellWidth;
                currentCell.top = top + row * cellHeight;
                currentCell.right = currentCell.left + cellWidth;
                currentCell.bottom = currentCell.top + cellHeight;

                // Each item is the common max size, centred in its grid cell.
                Gravity.apply(Gravity.CENTER, maxItemSize.x, maxItemSize.y, currentCell, item.m_bounds);

                // layout item
                item.layout(item.m_bounds, itemWidths, true);
            }
        }
    }

    /**
     * Measures the specified available space.
     *
     * @param available The available space.
     */
    @Override
    public final void measure(final Point available) {
        final List<ChartLegendItem> items = resolveItems();
        final Rect padding = new Rect();
        final Point curSize = new Point();
        final boolean flowLayout = layoutMode == LayoutMode.Flow;

        if (backDrawable != null) {
            backDrawable.getPadding(padding);
        }

        // itemWidths is filled by the items' measure calls and must be cleared first, or old
        // widths would add up.
        itemWidths.clear();         // dirty tags
        maxItemSize.set(0, 0);      // dirty max item size

        // measure all layout items
        for (int i = 0, count = items.size(); i < count; i++) {
            final ChartLegendItem item = items.get(i);

            // get item size
            item.measure(curSize, itemWidths);

            // recalculate measured size
            maxItemSize.x = Math.max(curSize.x, maxItemSize.x);
            maxItemSize.y = Math.max(curSize.y, maxItemSize.y);
        }

        if (flowLayout) {
            // reset previous flow layout measurements
            contentWidth = 0;
            contentHeight = 0;

            int curRowWidth = 0;

            // for each item
            for (int i = 0, count = items.size(); i < count; i++) {
                final ChartLegendItem item = items.get(i);

                // update width
                final int newSize = curRowWidth + item.m_size.x + spacing.x;
                // Wraps once the row would exceed the available width; an item wider than the row
                // still sits alone on one row.
                if (spacing.x + newSize + padding.left + padding.right > available.x) {
                    // move tho next row
                    contentWidth = Math.max(curRowWidth, contentWidth);
                    // Each finished row adds one max height plus spacing.
                    contentHeight += maxItemSize.y + spacing.y;

                    // reset control row size
                    curRowWidth = item.m_size.x + spacing.x;
                } else {
                    // move forward
                    curRowWidth = newSize;
                }
            }

            // last row check and measure
            contentWidth = Math.max(curRowWidth, contentWidth);
            // The last row is always counted, so an empty item list still reports one row height.
            contentHeight += maxItemSize.y + spacing.y;
        } else {
            // detect automatic horizontal layout
            final boolean horzLayout = layoutMode == LayoutMode.Horizontal
                                       || layoutMode == LayoutMode.Auto && !m_dock.vertical;

            // In grid mode the cell width is the sum of itemWidths, not the widest item measured
            // above.
            maxItemSize.x = 0;
            for (final Integer width : itemWidths) {
                maxItemSize.x += width;
            }

            if (horzLayout) {
                // horizontal layout (move L/R)

                // calculate columns & rows counters
                columnCount = (available.x - spacing.x - padding.left - padding.right) / (maxItemSize.x + spacing.x);
                columnCount = MathUtils.clamp(columnCount, 1, items.size());
                // Rows are the ceiling of items over columns: 7 items in 3 columns give 3 rows.
                rowCount = (int)Math.ceil((float)items.size() / columnCount);
                // With no items, clamp(x, 1, 0) takes the bounds 1 and 0; what it returns depends
                // on MathUtils.clamp.
                rowCount = MathUtils.clamp(rowCount, 1, items.size());
            } else {
                // vertical layout

                // calculate columns & rows counters
                rowCount = (available.y - spacing.y - padding.top - padding.bottom) / (maxItemSize.y + spacing.y);
                rowCount = MathUtils.clamp(rowCount, 1, items.size());
                columnCount = (int)Math.ceil((float)items.size() / rowCount);
                columnCount = MathUtils.clamp(columnCount, 1, items.size());
            }

            // Content is counted by cells of max size plus spacing, matching how layout later
            // splits the space.
            contentWidth = columnCount * (maxItemSize.x + spacing.x);
            contentHeight = rowCount * (maxItemSize.y + spacing.y);
        }

        // calculate desired size with padding
        m_measuredWidth = spacing.x + contentWidth + padding.left + padding.right;
        m_measuredHeight = spacing.y + contentHeight + padding.top + padding.bottom;

        // update outgoing structure
        available.set(m_measuredWidth, m_measuredHeight);
    }

    /**
     * Sets the items source provider.
     *
     * @param value The value.
     */
    public final void setAdapter(final ChartLegendAdapter value) {
        if (value == null) {
            // A null adapter is refused before the old one is detached, so the legend always keeps
            // an adapter.
            throw new IllegalArgumentException("provider");
        }

        // detach previous provider from legend
        adapter.attach(null);

        // assign new provider
        adapter = value;

        // attach new provider to legend
        adapter.attach(this);

        // Items are rebuilt on the next use; no redraw is requested here.
        invalidate();
    }

    /**
     * Sets the back drawable.
     *
     * @param value The value.
     */
    public final void setBackDrawable(final Drawable value) {
        if (backDrawable != value) {
            backDrawable = value;
            invalidateChart(true);
        }
    }

    /**
     * Sets chart object for further referencing.
     *
     * @param value The chart object reference.
     */
    @Override
    protected final void setChart(final ChartEngine value) {
        if (m_chart != null) {
            // The listener moves with the chart, so an old chart stops rebuilding this legend's
            // items.
            m_chart.removeNotificationListener(notificationListener);
        }

        super.setChart(value);

        if (m_chart != null) {
            m_chart.addNotificationListener(notificationListener);
        }
    }

    /**
     * Sets the items layout mode.
     *
     * @param value One of LayoutMode values.
     */
    public final void setLayoutMode(final LayoutMode value) {
        // No redraw is requested; the new mode takes effect at the next measure and layout.
        layoutMode = value;
    }

    /**
     * Sets the legend name
     *
     * @param value The legend name value
     */
    @Override
    public final void setName(final String value) {
        if (!MathUtils.areEqual(legendName, value)) {
            if (m_chart != null) {
                // Checked against the chart's legend collection before assignment; if validation
                // throws, the old name stays.
                m_chart.getLegends().validateName(value);
            }

            legendName = value;
            invalidateChart(true);
        }
    }

    /**
     * Sets both X/Y spacing to same value
     *
     * @param value to set
     */
    public final void setSpacing(final int value) {
        spacing.set(value, value);
        invalidateChart(true);
    }

    /**
     * Sets items spacing
     *
     * @param paddingX to set
     * @param paddingY to set
     */
    public final void setSpacing(final int paddingX, final int paddingY) {
        spacing.set(paddingX, paddingY);
        invalidateChart(true);
    }

    // ===========================================================
    // Nested Types
    // ===========================================================

    /**
     * The available legend's modes
     */
    public enum LayoutMode {
        /**
         * Forces drawing legend in vertical mode.
         */
        Vertical,
        /**
         * Forces drawing legend in horizontal mode.
         */
        Horizontal,
        /**
         * Legend item layout will be based on dock recommendations.
         */
        Auto,
        /**
         * Elements aligns flow aligned (from top to down)
         */
        Flow
    }
}
