package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * One legend entry: a marker (a drawable, or a square of a colour) and a text beside it.
 */
public class ChartLegendItem {
    /**
     * bounds from the last layout
     */
    protected final Rect m_bounds = new Rect();
    /**
     * size from the last measure
     */
    protected final Point m_size = new Point();

    /**
     * the object the item stands for
     */
    Object m_source;
    String m_text;
    int m_color = Color.TRANSPARENT;
    Drawable m_marker;

    private ChartLegend legend;
    private final Rect markerBounds = new Rect();
    private final Paint markerPaint = new Paint();
    private float textX;
    private float textY;

    void setLegend(ChartLegend legend) {
        this.legend = legend;
    }

    /**
     * Measures the item; it has two columns, marker and text, whose widths are shared by all the
     * items of a legend in grid layout.
     *
     * @param outSize      receives the item size.
     * @param columnWidths the widest marker and text column so far, widened by this item.
     */
    void measure(Point outSize, ArrayList<Integer> columnWidths) {
        Paint paint = this.legend.getTextPaint();
        int marker = markerSize(paint);
        int textWidth = (this.m_text == null) ? 0 : (int) Math.ceil(paint.measureText(this.m_text));
        int height = Math.max(marker, (int) Math.ceil(paint.getFontSpacing()));

        widen(columnWidths, 0, marker + marker / 2);
        widen(columnWidths, 1, textWidth);

        this.m_size.set(marker + marker / 2 + textWidth, height);
        outSize.set(this.m_size.x, this.m_size.y);
    }

    /**
     * Places the marker at the left of the cell and the text after it, both centred vertically.
     *
     * @param cell   the cell of the item.
     * @param widths the shared column widths (grid layout), or null to use the item's own.
     * @param grid   true in grid layout.
     */
    void layout(Rect cell, ArrayList<Integer> widths, boolean grid) {
        Paint paint = this.legend.getTextPaint();
        Paint.FontMetrics fm = paint.getFontMetrics();
        int marker = markerSize(paint);
        int markerColumn = (grid && widths != null && !widths.isEmpty()) ? widths.get(0) : marker + marker / 2;

        this.m_bounds.set(cell);

        int top = this.m_bounds.centerY() - marker / 2;
        this.markerBounds.set(this.m_bounds.left, top, this.m_bounds.left + marker, top + marker);
        this.textX = this.m_bounds.left + markerColumn;
        this.textY = this.m_bounds.exactCenterY() - (fm.ascent + fm.descent) / 2;
    }

    void draw(Canvas canvas) {
        if (this.m_marker != null) {
            this.m_marker.setBounds(this.markerBounds);
            this.m_marker.draw(canvas);
        } else if (this.m_color != Color.TRANSPARENT) {
            this.markerPaint.setColor(this.m_color);
            canvas.drawRect(this.markerBounds, this.markerPaint);
        }

        if (this.m_text != null) {
            canvas.drawText(this.m_text, this.textX, this.textY, this.legend.getTextPaint());
        }
    }

    private static int markerSize(Paint paint) {
        return (int) Math.ceil(paint.getTextSize());
    }

    private static void widen(ArrayList<Integer> widths, int column, int width) {
        while (widths.size() <= column) {
            widths.add(0);
        }
        widths.set(column, Math.max(widths.get(column), width));
    }
}
