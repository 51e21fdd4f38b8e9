package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * What a series type needs to draw its series.
 */
public final class ChartRenderArgs {
    /**
     * The chart being drawn.
     */
    public ChartEngine Chart;
    /**
     * The target canvas.
     */
    public Canvas Canvas;
    /**
     * The plot rectangle of the series' area.
     */
    public Rect Bounds;
}
