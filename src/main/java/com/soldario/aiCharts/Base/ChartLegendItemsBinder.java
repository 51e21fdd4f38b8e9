package com.soldario.aiCharts.Base;

import android.graphics.Color;

import com.soldario.aiCharts.Annotations.ChartAnnotation;
import com.soldario.aiCharts.Annotations.ChartDrawableAnnotation;
import com.soldario.aiCharts.Annotations.ChartTextAnnotation;

import java.math.BigDecimal;

/**
 * Makes legend items: a series shows its name in its colour, a point its axis label (or its value)
 * in its series' colour, an annotation its description with its drawable or text colour, and any
 * other object its text; a legend item is used as it is.
 */
public class ChartLegendItemsBinder implements IItemBinder<ChartLegendItem> {
    /**
     * The binder the legend adapters use by default.
     */
    public static final IItemBinder<ChartLegendItem> DEFAULT = new ChartLegendItemsBinder();

    @Override
    public ChartLegendItem bind(Object source, ChartLegendItem reuse) {
        if (source instanceof ChartLegendItem) {
            return (ChartLegendItem) source;
        }

        ChartLegendItem item = (reuse != null) ? reuse : new ChartLegendItem();
        item.m_source = source;
        item.m_color = Color.TRANSPARENT;
        item.m_marker = null;

        if (source instanceof ChartSeries) {
            ChartSeries series = (ChartSeries) source;
            item.m_text = series.getName();
            item.m_color = series.getBackColor();
        } else if (source instanceof ChartPoint) {
            ChartPoint point = (ChartPoint) source;
            if (point.m_axisLabel != null) {
                item.m_text = point.m_axisLabel;
            } else {
                double y = (point.m_series == null) ? point.getY(0) : point.getY(point.m_series.getPointDeclaration().YValueIndex);
                item.m_text = (Double.isNaN(y) || Double.isInfinite(y)) ? String.valueOf(y) : BigDecimal.valueOf(y).stripTrailingZeros().toPlainString();
            }
            if (point.m_series != null) {
                item.m_color = point.m_series.getBackColor();
            }
        } else if (source instanceof ChartAnnotation) {
            item.m_text = ((ChartAnnotation) source).getDescription();
            if (source instanceof ChartDrawableAnnotation) {
                item.m_marker = ((ChartDrawableAnnotation) source).getDrawable();
            } else if (source instanceof ChartTextAnnotation) {
                item.m_color = ((ChartTextAnnotation) source).getTextColor();
            }
        } else {
            item.m_text = String.valueOf(source);
        }

        return item;
    }
}
