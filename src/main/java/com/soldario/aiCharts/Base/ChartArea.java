package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.soldario.aiCharts.Enums.CoordinateSystem;

/**
 * A plot area: an X axis along the bottom, a Y axis along the left side, and the plot rectangle
 * between them where its series are drawn. The automatic ranges of the axes come from the values
 * of its series.
 */
public class ChartArea extends ChartElement implements INamed {
    private final ChartAxis xAxis = new ChartAxis(this, ChartAxis.Position.Bottom, true);
    private final ChartAxis yAxis = new ChartAxis(this, ChartAxis.Position.Left, false);
    private final Rect bounds = new Rect();
    private final Rect seriesBounds = new Rect();
    private String name = null;

    /**
     * The chart that holds the area, set by the chart's areas collection.
     */
    ChartEngine m_chart = null;

    /**
     * Set when the values of the series may have changed; the ranges are computed again at the
     * next refresh.
     */
    boolean m_dataChanged = true;

    public ChartArea() {
    }

    /**
     * @return the rectangle of the whole area, axes included.
     */
    public Rect getBounds() {
        return this.bounds;
    }

    @Override
    protected ChartEngine getChart() {
        return this.m_chart;
    }

    public CoordinateSystem getCoordinateSystem() {
        return CoordinateSystem.Cartesian;
    }

    public ChartAxis getDefaultXAxis() {
        return this.xAxis;
    }

    public ChartAxis getDefaultYAxis() {
        return this.yAxis;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String value) {
        if (!MathUtils.areEqual(this.name, value)) {
            if (this.m_chart != null) {
                this.m_chart.getAreas().validateName(value);
            }
            this.name = value;
            // series that name this area now find it, or lose it
            if (this.m_chart != null) {
                this.m_chart.onContentChanged(0x10);
            }
        }
    }

    /**
     * The padding the primary axis adds to its automatic range. A line is drawn through the
     * points at their X values, so it needs none: {@link Double#MAX_VALUE}.
     *
     * @return the padding, or {@link Double#MAX_VALUE} for none.
     */
    public double getPointPadding() {
        return Double.MAX_VALUE;
    }

    /**
     * @return the plot rectangle, where series are drawn.
     */
    public Rect getSeriesBounds() {
        return this.seriesBounds;
    }

    /**
     * Computes the ranges of the axes from the values of the area's series, if they changed. No
     * values give 0..1; a single value v gives v-0.5..v+0.5.
     */
    public void ensureRefresh() {
        if (!this.m_dataChanged) {
            return;
        }
        this.m_dataChanged = false;

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        if (this.m_chart != null) {
            for (ChartSeries series : this.m_chart.getSeries()) {
                if (series.getArea() != this) {
                    continue;
                }

                int yIndex = series.getPointDeclaration().YValueIndex;
                for (ChartPoint point : series.getPoints().m_points) {
                    double x = point.getX();
                    double y = point.getY(yIndex);

                    if (isFinite(x) && isFinite(y)) {
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
        }

        feed(this.xAxis.getScale(), minX, maxX);
        feed(this.yAxis.getScale(), minY, maxY);
    }

    private static void feed(ChartAxisScale scale, double min, double max) {
        if (min > max) {
            scale.computeRange(0.0, 1.0);
        } else if (min == max) {
            scale.computeRange(min - 0.5, max + 0.5);
        } else {
            scale.computeRange(min, max);
        }
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    @Override
    protected void inflateAttributes(Resources resources, String attrName, int index, AttributeSet attributes) {
        if ("name".equalsIgnoreCase(attrName)) {
            setName(attributes.getAttributeValue(index));
        }

        super.inflateAttributes(resources, attrName, index, attributes);
    }

    /**
     * Places the axes and the plot rectangle inside the area's rectangle.
     */
    void layout(Rect rc) {
        this.bounds.set(rc);

        int yWidth = this.yAxis.measure();
        int xHeight = this.xAxis.measure();

        // the end labels are centred on the end ticks, so half of them sticks out past the plot
        int left = Math.min(rc.left + yWidth, rc.right);
        int top = Math.min(rc.top + this.yAxis.getLabelOverhang(), rc.bottom);
        int right = Math.max(rc.right - this.xAxis.getLabelOverhang(), left);
        int bottom = Math.max(rc.bottom - xHeight, top);

        this.seriesBounds.set(left, top, right, bottom);
        this.yAxis.layout(new Rect(rc.left, top, left, bottom));
        this.xAxis.layout(new Rect(left, bottom, right, rc.bottom));
    }

    /**
     * Draws what goes under the series: strip lines and grid lines.
     */
    void drawGrid(Canvas canvas) {
        this.xAxis.drawGrid(canvas, this.seriesBounds);
        this.yAxis.drawGrid(canvas, this.seriesBounds);
    }

    /**
     * Draws what goes over the series: axis lines, ticks, labels, titles and scroll bars.
     */
    void drawAxes(Canvas canvas) {
        this.xAxis.draw(canvas, this.seriesBounds);
        this.yAxis.draw(canvas, this.seriesBounds);
    }
}
