package com.soldario.aiCharts.Base;

import android.graphics.Paint;

/**
 * The default look of series: its paint is the template for the lines of every series, and its
 * stroke width is the line width of a series that sets none.
 */
public class ChartSeriesStyle {
    private final Paint paint = new Paint();

    public ChartSeriesStyle() {
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(2.0f);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * @return the template paint (mutable).
     */
    public Paint getPaint() {
        return this.paint;
    }
}
