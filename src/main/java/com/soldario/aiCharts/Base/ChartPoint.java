package com.soldario.aiCharts.Base;

/**
 * A data point of a series: one X value and the Y values of its series type.
 */
public class ChartPoint {
    private final double x;
    private final double[] y;

    /**
     * The series that holds the point, set by its points collection.
     */
    ChartSeries m_series;

    /**
     * The text shown on the X axis at the point's X value, or null.
     */
    String m_axisLabel;

    ChartPoint(double x, double... y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return this.x;
    }

    /**
     * Returns a Y value.
     *
     * @param index the index of the Y value (see the series' point declaration).
     * @return the value.
     */
    public double getY(int index) {
        return this.y[index];
    }

    /**
     * Sets the text shown on the X axis at this point's X value (instead of the number).
     *
     * @param value the label, or null for the number.
     */
    public void setAxisLabel(String value) {
        if (!MathUtils.areEqual(this.m_axisLabel, value)) {
            this.m_axisLabel = value;

            if (this.m_series != null) {
                this.m_series.onPointsChanged();
            }
        }
    }
}
