package com.soldario.aiCharts.Base;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Maps data values to pixels through the scales of an area's axes and its plot rectangle.
 */
public final class ChartTransform {
    private final ChartAxisScale xScale;
    private final ChartAxisScale yScale;
    private final Rect bounds;

    private ChartTransform(ChartArea area) {
        if (area == null) {
            this.xScale = null;
            this.yScale = null;
            this.bounds = null;
        } else {
            this.xScale = area.getDefaultXAxis().getScale();
            this.yScale = area.getDefaultYAxis().getScale();
            this.bounds = area.getSeriesBounds();
        }
    }

    /**
     * Creates the transform of an area.
     */
    public static ChartTransform create(ChartArea area) {
        return new ChartTransform(area);
    }

    /**
     * Creates the transform of the area a series is drawn in; a series outside any area maps
     * every value to NaN.
     */
    public static ChartTransform create(ChartSeries series) {
        return new ChartTransform(series.getArea());
    }

    /**
     * Maps a data point to pixels: the X scale runs left to right, the Y scale bottom to top (an
     * inverted scale runs the other way).
     *
     * @param x   the X value.
     * @param y   the Y value.
     * @param out receives the pixel position.
     */
    public void getPoint(double x, double y, PointF out) {
        if (this.bounds == null) {
            out.set(Float.NaN, Float.NaN);
            return;
        }

        double px = this.bounds.left + this.xScale.valueToCoefficient(x) * this.bounds.width();
        double py = this.bounds.bottom - this.yScale.valueToCoefficient(y) * this.bounds.height();

        out.set((float) px, (float) py);
    }
}
