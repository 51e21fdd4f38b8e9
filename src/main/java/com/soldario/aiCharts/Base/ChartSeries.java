package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.soldario.aiCharts.Types.ChartTypes;

import java.util.Objects;

/**
 * A data series: its points, drawn by its type in a chart area (the named one, or the first area
 * when it names none).
 */
public class ChartSeries extends ChartElement implements INamed, ChartPointAttributes {
    private final ChartTypes type;
    private final ChartPointCollection points = new ChartPointCollection(this);
    private String name = null;
    private String areaName = null;
    private String legendName = null;
    private float lineWidth = Float.NaN;
    private boolean showLabel = true;

    /**
     * The chart that holds the series, set by the chart's series collection.
     */
    ChartEngine m_chart = null;

    /**
     * Initializes a new series.
     *
     * @param type the series type, e.g. {@link ChartTypes#Line}.
     */
    public ChartSeries(ChartTypes type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    /**
     * Returns the area the series is drawn in.
     *
     * @return the area named by the series, the first area when it names none, or null.
     */
    ChartArea getArea() {
        if (this.m_chart == null) {
            return null;
        }

        ChartNamedCollection<ChartArea> areas = this.m_chart.getAreas();
        if (TextUtils.isEmpty(this.areaName)) {
            return areas.isEmpty() ? null : areas.get(0);
        }
        return areas.get(this.areaName);
    }

    /**
     * Returns the legend that lists the series.
     *
     * @return the legend named by the series, the first legend when it names none, or null.
     */
    public ChartLegend getLegendInst() {
        if (this.m_chart == null) {
            return null;
        }

        ChartNamedCollection<ChartLegend> legends = this.m_chart.getLegends();
        if (TextUtils.isEmpty(this.legendName)) {
            return legends.isEmpty() ? null : legends.get(0);
        }
        return legends.get(this.legendName);
    }

    @Override
    protected ChartEngine getChart() {
        return this.m_chart;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String value) {
        if (!MathUtils.areEqual(this.name, value)) {
            if (this.m_chart != null) {
                this.m_chart.getSeries().validateName(value);
            }
            this.name = value;
            onChanged(0x10);
        }
    }

    public ChartPointCollection getPoints() {
        return this.points;
    }

    /**
     * Returns how the points of this series type store their values.
     *
     * @return the point declaration of the type.
     */
    public ChartTypes.PointDeclaration getPointDeclaration() {
        return this.type.pointDeclaration;
    }

    ChartTypes getType() {
        return this.type;
    }

    /**
     * Sets the width of the series' lines, in pixels.
     *
     * @param value the width.
     */
    public void setLineWidth(float value) {
        if (this.lineWidth != value) {
            this.lineWidth = value;
            onChanged(0);
        }
    }

    /**
     * @return true when each point's value is written next to it.
     */
    public boolean isShowLabel() {
        return this.showLabel;
    }

    /**
     * Turns the value labels of the points on or off.
     *
     * @param value true to write each point's value next to it.
     */
    public void setShowLabel(boolean value) {
        if (this.showLabel != value) {
            this.showLabel = value;
            onChanged(0);
        }
    }

    /**
     * The series' colour: its turn in the chart palette.
     */
    @Override
    public int getBackColor() {
        if (this.m_chart == null) {
            return Color.TRANSPARENT;
        }
        return this.m_chart.getPalette().getColor(this.m_chart.getSeries().indexOf(this));
    }

    @Override
    public Drawable getBackDrawable() {
        return null;
    }

    @Override
    public boolean isBackFilterEnabled() {
        return false;
    }

    /**
     * The template paint of the chart's series style.
     */
    @Override
    public Paint getPaint() {
        return (this.m_chart == null) ? null : this.m_chart.getSeriesStyle().getPaint();
    }

    @Override
    public int getBorderColor() {
        return Color.TRANSPARENT;
    }

    /**
     * The width set on the series, else the stroke width of the chart's series style.
     */
    @Override
    public float getLineWidth() {
        if (!Float.isNaN(this.lineWidth)) {
            return this.lineWidth;
        }
        Paint paint = getPaint();
        return (paint == null) ? 1.0f : paint.getStrokeWidth();
    }

    @Override
    protected void inflateAttributes(Resources resources, String attrName, int index, AttributeSet attributes) {
        if ("name".equalsIgnoreCase(attrName)) {
            setName(attributes.getAttributeValue(index));
        } else if ("area".equalsIgnoreCase(attrName)) {
            this.areaName = attributes.getAttributeValue(index);
        } else if ("legend".equalsIgnoreCase(attrName)) {
            this.legendName = attributes.getAttributeValue(index);
        } else if ("lineWidth".equalsIgnoreCase(attrName)) {
            setLineWidth(attributes.getAttributeFloatValue(index, 1.0f));
        } else if ("showLabel".equalsIgnoreCase(attrName)) {
            setShowLabel(attributes.getAttributeBooleanValue(index, true));
        }

        super.inflateAttributes(resources, attrName, index, attributes);
    }

    /**
     * Called by the points collection and its points.
     */
    void onPointsChanged() {
        onChanged(0x20);
    }

    private void onChanged(int flags) {
        if (this.m_chart != null) {
            this.m_chart.onContentChanged(flags);
        }
    }
}
