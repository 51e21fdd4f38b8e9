package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.soldario.aiCharts.Enums.Alignment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An axis of a chart area: its scale, and the grid lines, strip lines, tick labels, title and
 * scroll bar drawn from it.
 */
public class ChartAxis extends ChartElement {
    /**
     * Values are plain numbers.
     */
    public static final int VALUE_TYPE_DOUBLE = 0;
    /**
     * Values are times in milliseconds; ticks fall on calendar units.
     */
    public static final int VALUE_TYPE_DATE = 1;

    /**
     * More ticks than this are not drawn (an interval far too small for the range).
     */
    private static final int MAX_TICKS = 1000;

    private final ChartArea area;
    private final Position position;
    private final boolean primary;
    private final ChartAxisScale scale;
    private final ChartAxisScrollBar scrollBar;
    private final ChartCollection<ChartAxisStripLine> stripLines;
    private final TextPaint labelPaint = new TextPaint();
    private final TextPaint titlePaint = new TextPaint();
    private final Paint linePaint = new Paint();
    private final LabelStyle labelStyle = new LabelStyle();
    private final LabelStyle titleStyle = new LabelStyle();
    private final Rect bounds = new Rect();
    private int gridLineColor = Color.TRANSPARENT;
    private int valueType = VALUE_TYPE_DOUBLE;
    private String title = null;

    /**
     * widest and highest tick label, from the last layout
     */
    private int maxLabelWidth = 0;
    private int maxLabelHeight = 0;

    ChartAxis(ChartArea area, Position position, boolean primary) {
        this.area = area;
        this.position = position;
        this.primary = primary;
        this.scale = new ChartAxisScale(this);
        this.scrollBar = new ChartAxisScrollBar(this);
        this.stripLines = new ChartCollection<ChartAxisStripLine>(new ChartCollection.IChangeListener<ChartAxisStripLine>() {
            @Override
            public void onChanged(ChartAxisStripLine newItem, ChartAxisStripLine oldItem, int position) {
                invalidate(0);
            }
        });

        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setColor(Color.WHITE);
        this.labelPaint.setTextSize(12.0f);
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setColor(Color.WHITE);
        this.titlePaint.setTextSize(14.0f);

        // lines of one pixel drawn through pixel centres stay crisp
        this.linePaint.setAntiAlias(false);

        this.labelStyle.paint = this.labelPaint;
        this.titleStyle.paint = this.titlePaint;

        if (position.IsVertical) {
            // labels right-aligned against the ticks, title read bottom to top
            this.labelStyle.alignment = ChartAreaAlignment.layout(Alignment.Far, Alignment.Center);
            this.titleStyle.alignment = ChartAreaAlignment.layout(Alignment.Near, Alignment.Center);
            this.titleStyle.angle = new TextAngle(-90.0f);
        } else {
            this.labelStyle.alignment = ChartAreaAlignment.layout(Alignment.Center, Alignment.Near);
            this.titleStyle.alignment = ChartAreaAlignment.layout(Alignment.Center, Alignment.Far);
        }
    }

    // region: properties

    public ChartArea getArea() {
        return this.area;
    }

    /**
     * @return the rectangle of the axis band beside the plot (ticks, labels and title).
     */
    public Rect getBounds() {
        return this.bounds;
    }

    @Override
    protected ChartEngine getChart() {
        return this.area.getChart();
    }

    public Paint getLabelPaint() {
        return this.labelPaint;
    }

    public Position getPosition() {
        return this.position;
    }

    public ChartAxisScale getScale() {
        return this.scale;
    }

    public ChartAxisScrollBar getScrollBar() {
        return this.scrollBar;
    }

    public ChartCollection<ChartAxisStripLine> getStripLines() {
        return this.stripLines;
    }

    public Paint getTitlePaint() {
        return this.titlePaint;
    }

    int getValueTypeInternal() {
        return this.valueType;
    }

    public boolean isInverted() {
        return this.scale.isInverted();
    }

    /**
     * @return true for the X axis: its automatic range gets the area's point padding.
     */
    public boolean isPrimaryAxis() {
        return this.primary;
    }

    /**
     * Sets the colour of the grid lines drawn at the ticks; transparent (the default) draws none.
     */
    public void setGridLineColor(int value) {
        if (this.gridLineColor != value) {
            this.gridLineColor = value;
            invalidate(0);
        }
    }

    public void setTitle(String value) {
        if (!MathUtils.areEqual(this.title, value)) {
            this.title = value;
            invalidate(1);
        }
    }

    // endregion

    @Override
    protected void inflateAttributes(Resources resources, String attrName, int index, AttributeSet attributes) {
        if ("title".equalsIgnoreCase(attrName)) {
            setTitle(attributes.getAttributeValue(index));
        } else if ("valueType".equalsIgnoreCase(attrName)) {
            this.valueType = "date".equalsIgnoreCase(attributes.getAttributeValue(index)) ? VALUE_TYPE_DATE : VALUE_TYPE_DOUBLE;
        } else if ("gridLineColor".equalsIgnoreCase(attrName)) {
            int id = attributes.getAttributeResourceValue(index, 0);
            setGridLineColor((id != 0 && resources != null) ? resources.getColor(id) : Color.parseColor(attributes.getAttributeValue(index)));
        }

        super.inflateAttributes(resources, attrName, index, attributes);
    }

    void invalidate(int flags) {
        ChartEngine chart = getChart();
        if (chart != null) {
            chart.invalidate(flags);
        }
    }

    /**
     * The scale recomputed its bounds: tick labels may need another size.
     */
    void onScaleChanged() {
        ChartEngine chart = getChart();
        if (chart != null) {
            chart.m_layoutDirty = true;
        }
    }

    /**
     * A setting or the data of the scale changed: redraw.
     */
    void onScaleChanging() {
        invalidate(1);
    }

    // region: layout and drawing

    /**
     * Measures the band beside the plot.
     *
     * @return its thickness: width for a vertical axis, height otherwise.
     */
    int measure() {
        Point size = new Point();
        int gap = gap();
        int thickness = tickLength() + gap;

        this.maxLabelWidth = 0;
        this.maxLabelHeight = 0;

        ChartAxisScale.ScaleIterator ticks = ticks();
        while (ticks != null && ticks.advance()) {
            this.labelStyle.text = labelFor(ticks.current());
            this.labelStyle.measure(size);
            this.maxLabelWidth = Math.max(this.maxLabelWidth, size.x);
            this.maxLabelHeight = Math.max(this.maxLabelHeight, size.y);
        }
        // keeps room for one line of labels even while there are none
        this.maxLabelHeight = Math.max(this.maxLabelHeight, (int) Math.ceil(this.labelPaint.getFontSpacing()));
        thickness += this.position.IsVertical ? this.maxLabelWidth : this.maxLabelHeight;

        if (!TextUtils.isEmpty(this.title)) {
            this.titleStyle.text = this.title;
            this.titleStyle.measure(size);
            thickness += gap + (this.position.IsVertical ? size.x : size.y);
        }

        return thickness;
    }

    /**
     * @return how far the end labels stick out past the plot, along the axis.
     */
    int getLabelOverhang() {
        return (this.position.IsVertical ? this.maxLabelHeight : this.maxLabelWidth) / 2;
    }

    void layout(Rect rc) {
        this.bounds.set(rc);
    }

    /**
     * Draws the strip lines and grid lines, under the series.
     */
    void drawGrid(Canvas canvas, Rect plot) {
        for (int i = 0, count = this.stripLines.size(); i < count; i++) {
            this.stripLines.get(i).draw(canvas, plot, this);
        }

        if (this.gridLineColor == Color.TRANSPARENT) {
            return;
        }

        this.linePaint.setColor(this.gridLineColor);
        this.linePaint.setStrokeWidth(1.0f);

        ChartAxisScale.ScaleIterator ticks = ticks();
        while (ticks != null && ticks.advance()) {
            float pos = Math.round(toPixel(ticks.current(), plot)) + 0.5f;

            if (this.position.IsVertical) {
                canvas.drawLine(plot.left, pos, plot.right, pos, this.linePaint);
            } else {
                canvas.drawLine(pos, plot.top, pos, plot.bottom, this.linePaint);
            }
        }
    }

    /**
     * Draws the axis line, ticks, labels, title and scroll bar, over the series.
     */
    void draw(Canvas canvas, Rect plot) {
        boolean vertical = this.position.IsVertical;
        int tick = tickLength();
        int gap = gap();
        Rect placed = new Rect();
        int lastEnd = Integer.MIN_VALUE;
        int lastStart = Integer.MAX_VALUE;

        // the axis line and the ticks take the colour of the labels
        this.linePaint.setColor(this.labelPaint.getColor());
        this.linePaint.setStrokeWidth(1.0f);

        // the minimum maps to the left column and to the row below the plot
        if (vertical) {
            canvas.drawLine(plot.left + 0.5f, plot.top, plot.left + 0.5f, plot.bottom + 1, this.linePaint);
        } else {
            canvas.drawLine(plot.left, plot.bottom + 0.5f, plot.right, plot.bottom + 0.5f, this.linePaint);
        }

        ChartAxisScale.ScaleIterator ticks = ticks();
        while (ticks != null && ticks.advance()) {
            double value = ticks.current();
            int pos = Math.round(toPixel(value, plot));

            this.labelStyle.text = labelFor(value);
            this.labelStyle.measure(null);

            if (vertical) {
                canvas.drawLine(plot.left - tick, pos + 0.5f, plot.left, pos + 0.5f, this.linePaint);
                this.labelStyle.layout(this.bounds.left, pos, plot.left - tick - gap, pos, null);
                this.labelStyle.draw(canvas, null);
            } else {
                canvas.drawLine(pos + 0.5f, plot.bottom, pos + 0.5f, plot.bottom + tick, this.linePaint);
                this.labelStyle.layout(pos, plot.bottom + tick + gap, pos, this.bounds.bottom, placed);

                // a label that would overlap the previous one is left out
                if (placed.left >= lastEnd + gap || placed.right + gap <= lastStart) {
                    this.labelStyle.draw(canvas, null);
                    lastEnd = placed.right;
                    lastStart = placed.left;
                }
            }
        }

        if (!TextUtils.isEmpty(this.title)) {
            this.titleStyle.text = this.title;
            this.titleStyle.measure(null);

            if (vertical) {
                this.titleStyle.layout(this.bounds.left, plot.top, this.bounds.right, plot.bottom, null);
            } else {
                this.titleStyle.layout(plot.left, this.bounds.top, plot.right, this.bounds.bottom, null);
            }
            this.titleStyle.draw(canvas, null);
        }

        if (this.scrollBar.isEnabled() && this.scrollBar.getThumb() != null && !Double.isNaN(this.scale.getZoomSize())) {
            float size = this.scrollBar.getPaddedThumbSize(vertical);

            if (vertical) {
                this.scrollBar.layoutThumb(plot.left, plot.top, plot.left + size, plot.bottom, true);
            } else {
                this.scrollBar.layoutThumb(plot.left, plot.bottom - size, plot.right, plot.bottom, false);
            }
            this.scrollBar.drawScrollBar(canvas);
        }
    }

    private int gap() {
        return (int) (this.labelPaint.getTextSize() / 4);
    }

    private int tickLength() {
        return (int) (this.labelPaint.getTextSize() / 3);
    }

    /**
     * @return the ticks of the visible range, or null when the interval cannot give a sensible
     * count of them.
     */
    private ChartAxisScale.ScaleIterator ticks() {
        double interval = this.scale.computeInterval();
        double size = this.scale.getVisibleSize();

        if (!(interval > 0) || !(size >= 0) || Double.isInfinite(size) || size / interval > MAX_TICKS) {
            return null;
        }
        return this.scale.createIterator();
    }

    private float toPixel(double value, Rect plot) {
        double coefficient = this.scale.valueToCoefficient(value);

        if (this.position.IsVertical) {
            return (float) (plot.bottom - coefficient * plot.height());
        }
        return (float) (plot.left + coefficient * plot.width());
    }

    /**
     * The text of the tick at a value: a date, the axis label of a point at that X value (X axis),
     * or the number with as many decimals as the interval needs.
     */
    private String labelFor(double value) {
        if (this.valueType == VALUE_TYPE_DATE) {
            return formatDate(value);
        }

        if (this.primary) {
            String label = pointLabelAt(value);
            if (label != null) {
                return label;
            }
        }

        return formatNumber(value, this.scale.getVisibleInterval());
    }

    private String pointLabelAt(double x) {
        ChartEngine chart = getChart();
        if (chart == null) {
            return null;
        }

        double tolerance = 1e-9 * Math.max(1.0, Math.abs(x));
        for (ChartSeries series : chart.getSeries()) {
            if (series.getArea() == this.area) {
                for (ChartPoint point : series.getPoints().m_points) {
                    if (point.m_axisLabel != null && Math.abs(point.getX() - x) <= tolerance) {
                        return point.m_axisLabel;
                    }
                }
            }
        }
        return null;
    }

    private String formatDate(double value) {
        String pattern;

        switch (this.scale.getVisibleIntervalType()) {
            case Milliseconds:
                pattern = "HH:mm:ss.SSS";
                break;
            case Seconds:
                pattern = "HH:mm:ss";
                break;
            case Minutes:
            case Hours:
                pattern = "HH:mm";
                break;
            case Days:
                pattern = "MM-dd";
                break;
            case Month:
                pattern = "yyyy-MM";
                break;
            case Years:
                pattern = "yyyy";
                break;
            default:
                pattern = "yyyy-MM-dd";
                break;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date((long) value));
    }

    private static String formatNumber(double value, double step) {
        int decimals = 0;

        if (step > 0 && !Double.isInfinite(step)) {
            decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)));
            // a step such as 2.5 or 0.25 needs one more digit
            if (Math.abs(step * Math.pow(10, decimals) - Math.rint(step * Math.pow(10, decimals))) > 1e-9) {
                decimals++;
            }
            decimals = Math.min(decimals, 10);
        }

        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // endregion

    /**
     * The side of the plot an axis runs along.
     */
    public enum Position {
        Left(true),
        Bottom(false);

        /**
         * true when the axis runs up the side of the plot.
         */
        public final boolean IsVertical;

        Position(boolean isVertical) {
            this.IsVertical = isVertical;
        }
    }
}
