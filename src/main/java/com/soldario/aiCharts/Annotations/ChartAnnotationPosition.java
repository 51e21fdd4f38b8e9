package com.soldario.aiCharts.Annotations;

import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartNamedCollection;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTransform;

/**
 * Annotation anchor position sample, that can be reused across different annotations.
 */
public abstract class ChartAnnotationPosition {

    /**
     * Create fixed/absolute position.
     *
     * @param point - fixed location on screen.
     * @return see {@link ChartAnnotationPosition}.
     */
    public static ChartAnnotationPosition absolute(final PointF point) {
        return new AbsoluteAnnotationPosition(point);
    }

    /**
     * Create position relative to area.
     *
     * @param pin      - fixed location inside of area.
     * @param areaName - area name in areas collection.
     * @return see {@link ChartAnnotationPosition}.
     */
    public static ChartAnnotationPosition absoluteByArea(final PointF pin, final String areaName) {
        // Mode 1 makes the pin an offset from the named area's top-left corner instead of a screen
        // coordinate.
        return new AbsoluteAnnotationPosition(pin, areaName, 1);
    }

    /**
     * Create position relative to legend.
     *
     * @param pin        - fixed location inside of legend.
     * @param legendName - legend name in legends collection.
     * @return see {@link ChartAnnotationPosition}.
     */
    public static ChartAnnotationPosition absoluteByLegend(final PointF pin, final String legendName) {
        // Mode 2 makes the pin an offset from the named legend's top-left corner.
        return new AbsoluteAnnotationPosition(pin, legendName, 2);
    }

    /**
     * Create dynamic position relative to area.
     *
     * @param areaName - area name in areas collection.
     * @param xRatio   - x value, transformed by the area.
     * @param yRatio   - y value, transformed by the area.
     * @return see {@link ChartAnnotationPosition}.
     */
    public static ChartAnnotationPosition relativeToArea(final String areaName, final double xRatio, final double yRatio) {
        return new RelativeToAreaPosition(areaName, xRatio, yRatio);
    }

    /**
     * Create dynamic position relative to series point.
     *
     * @param seriesName - series name from chart.series collection.
     * @param pointIndex - series dataPoint index.
     * @return see {@link ChartAnnotationPosition}.
     */
    public static ChartAnnotationPosition relativeToSeries(final String seriesName, final int pointIndex) {
        return new RelativeToSeriesPosition(seriesName, pointIndex);
    }

    /**
     * Get position of this annotation.
     *
     * @param engine see {@link ChartEngine}. Could be not <b>null</b>.
     * @param pin    updated with annotation position.
     */
    protected abstract void getPin(final ChartEngine engine, final PointF pin);

    /**
     * Only one X,Y position.
     */
    static final class AbsoluteAnnotationPosition extends ChartAnnotationPosition {
        private int mode; // 0 is absolute position, 1 is area relative, 2 is legend relative
        private String name; // area or legend name
        private PointF pin;

        public AbsoluteAnnotationPosition(final PointF pin) {
            this(pin, null, 0);
        }

        public AbsoluteAnnotationPosition(final PointF pin, final String name, final int mode) {
            this.pin = pin;
            this.name = name;
            this.mode = mode;
        }

        @Override
        protected final void getPin(final ChartEngine engine, final PointF pin) {
            // For modes 1 and 2, when the named area or legend is not found, the output pin is
            // left untouched and keeps whatever value it held before.
            switch (mode) {
                case 1:
                    ChartArea area = (ChartArea) engine.getAreas().get(name);

                    if (area != null) {
                        Rect bounds = area.getBounds();

                        // Offset by the area's top-left, e.g. bounds at (40, 20) and pin (5, 5)
                        // give (45, 25).
                        pin.set(bounds.left + this.pin.x, bounds.top + this.pin.y);
                    }

                    break;
                case 2:
                    ChartLegend legend = (ChartLegend) engine.getLegends().get(name);

                    if (legend != null) {
                        Rect bounds = legend.getBounds();

                        pin.set(bounds.left + this.pin.x, bounds.top + this.pin.y);
                    }
                    break;

                case 0:
                    pin.set(this.pin);
                    break;

                // Any mode other than 0, 1 or 2 leaves the output pin unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * X,Y position transformed by an area.
     */
    static final class RelativeToAreaPosition extends ChartAnnotationPosition {
        private final String areaName;
        private final double xRatio, yRatio;

        public RelativeToAreaPosition(final String areaName, final double xRatio, final double yRatio) {
            this.areaName = areaName;
            this.xRatio = xRatio;
            this.yRatio = yRatio;
        }

        @Override
        protected final void getPin(final ChartEngine engine, final PointF pin) {
            ChartArea area = null;

            // Guarded on size so that get(0) is never called on an empty collection.
            if (engine.getAreas().size() > 0) {
                boolean empty = TextUtils.isEmpty(areaName);
                ChartNamedCollection areas = engine.getAreas();
                // An empty or null area name falls back to the first area in the collection.
                area = (ChartArea) (empty ? areas.get(0) : areas.get(areaName));
            }

            // No area available (empty collection or unknown name) resets the pin to the origin,
            // unlike the other positions, which keep the previous value.
            if (area == null) {
                pin.set(0.0f, 0.0f);

                return;
            }

            ChartTransform.create(area).getPoint(xRatio, yRatio, pin);
        }
    }

    /**
     * Position of a series data point.
     */
    static final class RelativeToSeriesPosition extends ChartAnnotationPosition {
        private String seriesName;
        private int pointIndex;

        public RelativeToSeriesPosition(final String seriesName, final int pointIndex) {
            this.seriesName = seriesName;
            this.pointIndex = pointIndex;
        }

        @Override
        protected final void getPin(final ChartEngine engine, final PointF pin) {
            ChartSeries series = (ChartSeries) engine.getSeries().get(seriesName);

            // Out-of-range index or unknown series returns without touching the pin, so the
            // annotation is drawn at its previous location.
            if (pointIndex < 0 || series == null || series.getPoints().size() <= pointIndex) {
                return;
            }

            ChartPoint point = series.getPoints().get(pointIndex);
            // The point declaration selects which of the point's Y values is used as the vertical
            // coordinate.
            int index = series.getPointDeclaration().YValueIndex;

            ChartTransform.create(series).getPoint(point.getX(), point.getY(index), pin);
        }
    }
}
