package com.soldario.aiCharts.Base;

import java.util.ArrayList;

/**
 * The points of a series; every change is reported to the chart (flag 0x20).
 */
public final class ChartPointCollection {
    /**
     * The points, in the order they were added (which is the drawing order).
     */
    final ArrayList<ChartPoint> m_points = new ArrayList<ChartPoint>();

    private final ChartSeries series;

    ChartPointCollection(ChartSeries series) {
        this.series = series;
    }

    /**
     * Adds a point.
     *
     * @param x the X value.
     * @param y the Y value.
     * @return the new point.
     */
    public ChartPoint addXY(double x, double y) {
        ChartPoint point = new ChartPoint(x, y);
        point.m_series = this.series;
        this.m_points.add(point);
        this.series.onPointsChanged();

        return point;
    }

    public void clear() {
        for (ChartPoint point : this.m_points) {
            point.m_series = null;
        }
        this.m_points.clear();
        this.series.onPointsChanged();
    }

    public int size() {
        return this.m_points.size();
    }

    public ChartPoint get(int index) {
        return this.m_points.get(index);
    }
}
