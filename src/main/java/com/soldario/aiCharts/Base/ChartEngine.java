package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Xml;

import com.soldario.aiCharts.Annotations.ChartAnnotation;
import com.soldario.aiCharts.Types.ChartTypes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart: its areas, series, legends, titles and annotations, their layout inside the chart
 * bounds, and their drawing.
 * <p>
 * Titles and legends are docked to the sides in collection order (titles first); the areas share
 * the space left, stacked from top to bottom. Listeners are told when the chart must be redrawn
 * ({@link IInvalidateListener}) and when its content changed ({@link INotificationListener}: 0x10
 * series, 0x20 points, 0x200 annotations).
 * </p>
 */
public class ChartEngine {
    private static final int FLAG_SERIES = 0x10;
    private static final int FLAG_POINTS = 0x20;
    private static final int FLAG_ANNOTATIONS = 0x200;

    private static final ChartPalette DEFAULT_PALETTE = new ChartPalette(0xFF4F81BD, 0xFFC0504D, 0xFF9BBB59, 0xFF8064A2, 0xFF4BACC6, 0xFFF79646);

    private final ChartNamedCollection<ChartArea> areas;
    private final ChartNamedCollection<ChartSeries> series;
    private final ChartNamedCollection<ChartLegend> legends;
    private final ChartCollection<ChartTitle> titles;
    private final ChartCollection<ChartAnnotation> annotations;
    private final ArrayList<IInvalidateListener> invalidateListeners = new ArrayList<IInvalidateListener>();
    private final ArrayList<INotificationListener> notificationListeners = new ArrayList<INotificationListener>();
    private final Rect bounds = new Rect();
    private ChartPalette palette = DEFAULT_PALETTE;
    private ChartSeriesStyle seriesStyle = new ChartSeriesStyle();
    private boolean antiAlias = true;
    private boolean hitTestEnabled = true;

    /**
     * true while drawing: changes made by the drawing itself (ranges computed from the data) ask
     * for no other redraw.
     */
    private boolean drawing = false;

    /**
     * Set when sizes or positions may have changed; the layout is done again before the next
     * drawing.
     */
    boolean m_layoutDirty = true;

    /**
     * Initializes an empty chart.
     */
    public ChartEngine() {
        this.areas = new ChartNamedCollection<ChartArea>(new ChartCollection.IChangeListener<ChartArea>() {
            @Override
            public void onChanged(ChartArea newItem, ChartArea oldItem, int position) {
                if (oldItem != null && oldItem.m_chart == ChartEngine.this) {
                    oldItem.m_chart = null;
                }
                if (newItem != null) {
                    newItem.m_chart = ChartEngine.this;
                }
                // series without an area name follow the first area
                markDataChanged();
                invalidate(1);
            }
        });
        this.series = new ChartNamedCollection<ChartSeries>(new ChartCollection.IChangeListener<ChartSeries>() {
            @Override
            public void onChanged(ChartSeries newItem, ChartSeries oldItem, int position) {
                if (oldItem != null && oldItem.m_chart == ChartEngine.this) {
                    oldItem.m_chart = null;
                }
                if (newItem != null) {
                    newItem.m_chart = ChartEngine.this;
                }
                onContentChanged(FLAG_SERIES);
            }
        });
        this.legends = new ChartNamedCollection<ChartLegend>(new ChartCollection.IChangeListener<ChartLegend>() {
            @Override
            public void onChanged(ChartLegend newItem, ChartLegend oldItem, int position) {
                attach(newItem, oldItem);
            }
        });
        this.titles = new ChartCollection<ChartTitle>(new ChartCollection.IChangeListener<ChartTitle>() {
            @Override
            public void onChanged(ChartTitle newItem, ChartTitle oldItem, int position) {
                attach(newItem, oldItem);
            }
        });
        this.annotations = new ChartCollection<ChartAnnotation>(new ChartCollection.IChangeListener<ChartAnnotation>() {
            @Override
            public void onChanged(ChartAnnotation newItem, ChartAnnotation oldItem, int position) {
                onContentChanged(FLAG_ANNOTATIONS);
            }
        });
    }

    /**
     * Initializes a chart from an XML resource:
     * <pre>
     * &lt;chart antiAlias="true"&gt;
     *     &lt;area name="a"&gt; &lt;xAxis title="..." valueType="date"/&gt; &lt;yAxis title="..." gridLineColor="#ff000000"/&gt; &lt;/area&gt;
     *     &lt;series name="s" type="Line" area="a" legend="l" lineWidth="3" showLabel="false"/&gt;
     *     &lt;legend name="l" dock="Right" align="Near" background="@drawable/..."/&gt;
     *     &lt;title text="..." dock="Top"/&gt;
     * &lt;/chart&gt;
     * </pre>
     *
     * @param resources the resources of the XML.
     * @param parser    the parser of the XML.
     */
    public ChartEngine(Resources resources, XmlResourceParser parser) {
        this();

        try {
            inflate(resources, parser);
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("Invalid chart resource", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid chart resource", e);
        } finally {
            parser.close();
        }
    }

    private void inflate(Resources resources, XmlResourceParser parser) throws XmlPullParserException, IOException {
        AttributeSet attributes = Xml.asAttributeSet(parser);
        ChartArea area = null;
        int event;

        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            int depth = parser.getDepth();

            if (depth == 1) {
                for (int i = 0, count = attributes.getAttributeCount(); i < count; i++) {
                    if ("antiAlias".equalsIgnoreCase(attributes.getAttributeName(i))) {
                        this.antiAlias = attributes.getAttributeBooleanValue(i, true);
                    }
                }
            } else if (depth == 2) {
                area = null;

                if ("area".equalsIgnoreCase(tag)) {
                    area = new ChartArea();
                    area.inflate(resources, attributes);
                    this.areas.add(area);
                } else if ("series".equalsIgnoreCase(tag)) {
                    String type = attributes.getAttributeValue(null, "type");
                    ChartSeries s = new ChartSeries((type == null) ? ChartTypes.Line : ChartTypes.valueOf(type));
                    s.inflate(resources, attributes);
                    this.series.add(s);
                } else if ("legend".equalsIgnoreCase(tag)) {
                    ChartLegend legend = new ChartLegend();
                    legend.inflate(resources, attributes);
                    this.legends.add(legend);
                } else if ("title".equalsIgnoreCase(tag)) {
                    ChartTitle title = new ChartTitle();
                    title.inflate(resources, attributes);
                    this.titles.add(title);
                }
            } else if (depth == 3 && area != null) {
                if ("xAxis".equalsIgnoreCase(tag)) {
                    area.getDefaultXAxis().inflate(resources, attributes);
                } else if ("yAxis".equalsIgnoreCase(tag)) {
                    area.getDefaultYAxis().inflate(resources, attributes);
                }
            }
        }
    }

    // region: collections and settings

    public ChartCollection<ChartAnnotation> getAnnotations() {
        return this.annotations;
    }

    public ChartNamedCollection<ChartArea> getAreas() {
        return this.areas;
    }

    public ChartNamedCollection<ChartLegend> getLegends() {
        return this.legends;
    }

    public ChartNamedCollection<ChartSeries> getSeries() {
        return this.series;
    }

    public ChartCollection<ChartTitle> getTitles() {
        return this.titles;
    }

    public boolean getAntiAlias() {
        return this.antiAlias;
    }

    /**
     * @return the chart rectangle: left, top, right and bottom edges.
     */
    public Rect getBounds() {
        return this.bounds;
    }

    /**
     * Sets the chart rectangle.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        if (this.bounds.left != left || this.bounds.top != top || this.bounds.right != right || this.bounds.bottom != bottom) {
            this.bounds.set(left, top, right, bottom);
            invalidate(1);
        }
    }

    public ChartPalette getPalette() {
        return this.palette;
    }

    /**
     * Sets the series colours; null restores the default ones.
     */
    public void setPalette(ChartPalette value) {
        this.palette = (value == null) ? DEFAULT_PALETTE : value;
        onContentChanged(FLAG_SERIES);
    }

    public ChartSeriesStyle getSeriesStyle() {
        return this.seriesStyle;
    }

    /**
     * Sets the default series style; null restores the default one.
     */
    public void setSeriesStyle(ChartSeriesStyle value) {
        this.seriesStyle = (value == null) ? new ChartSeriesStyle() : value;
        invalidate(0);
    }

    public boolean isHitTestEnabled() {
        return this.hitTestEnabled;
    }

    public void setHitTestEnabled(boolean value) {
        this.hitTestEnabled = value;
    }

    // endregion

    // region: listeners

    public void addInvalidateListener(IInvalidateListener listener) {
        if (listener != null && !this.invalidateListeners.contains(listener)) {
            this.invalidateListeners.add(listener);
        }
    }

    public void removeInvalidateListener(IInvalidateListener listener) {
        this.invalidateListeners.remove(listener);
    }

    public void addNotificationListener(INotificationListener listener) {
        if (listener != null && !this.notificationListeners.contains(listener)) {
            this.notificationListeners.add(listener);
        }
    }

    public void removeNotificationListener(INotificationListener listener) {
        this.notificationListeners.remove(listener);
    }

    /**
     * Asks for a redraw.
     *
     * @param flags 1 when sizes or positions may have changed (the chart is laid out again), 0
     *              when only the look changed.
     */
    void invalidate(int flags) {
        if ((flags & 1) != 0) {
            this.m_layoutDirty = true;
        }

        if (!this.drawing) {
            for (IInvalidateListener listener : new ArrayList<IInvalidateListener>(this.invalidateListeners)) {
                listener.onInvalidate();
            }
        }
    }

    /**
     * Called when content changed: series or points make the areas compute their ranges again;
     * the flags are broadcast and the chart is redrawn.
     */
    void onContentChanged(int flags) {
        if ((flags & (FLAG_SERIES | FLAG_POINTS)) != 0) {
            markDataChanged();
        }

        if (flags != 0) {
            for (INotificationListener listener : new ArrayList<INotificationListener>(this.notificationListeners)) {
                listener.onNotification(flags);
            }
        }

        invalidate(1);
    }

    private void markDataChanged() {
        for (ChartArea area : this.areas) {
            area.m_dataChanged = true;
        }
    }

    private void attach(ChartLayoutElement newItem, ChartLayoutElement oldItem) {
        if (oldItem != null && oldItem.getChart() == this) {
            oldItem.setChart(null);
        }
        if (newItem != null) {
            newItem.setChart(this);
        }
        invalidate(1);
    }

    // endregion

    // region: layout, drawing and hit testing

    /**
     * Docks the titles and legends, then stacks the areas in the space left.
     */
    void layout() {
        this.m_layoutDirty = false;

        Rect remaining = new Rect(this.bounds);
        Point size = new Point();
        ArrayList<ChartLayoutElement> docked = new ArrayList<ChartLayoutElement>(this.titles);
        docked.addAll(this.legends);

        for (ChartLayoutElement element : docked) {
            // an element with bounds set by hand keeps them and takes no space
            if (!element.isVisible() || !element.isAutoLayout()) {
                continue;
            }

            size.set(remaining.width(), remaining.height());
            element.measure(size);

            Rect slot = new Rect(remaining);
            switch (element.getDock()) {
                case Top:
                    slot.bottom = Math.min(slot.top + size.y, remaining.bottom);
                    remaining.top = slot.bottom;
                    break;
                case Bottom:
                    slot.top = Math.max(slot.bottom - size.y, remaining.top);
                    remaining.bottom = slot.top;
                    break;
                case Left:
                    slot.right = Math.min(slot.left + size.x, remaining.right);
                    remaining.left = slot.right;
                    break;
                case Right:
                    slot.left = Math.max(slot.right - size.x, remaining.left);
                    remaining.right = slot.left;
                    break;
                default:
                    break;
            }
            element.layout(slot);
        }

        int count = this.areas.size();
        int height = remaining.height();
        for (int i = 0; i < count; i++) {
            int top = remaining.top + height * i / count;
            int bottom = remaining.top + height * (i + 1) / count;
            this.areas.get(i).layout(new Rect(remaining.left, top, remaining.right, bottom));
        }
    }

    /**
     * Draws the chart: per area the strip and grid lines, then the series, then per area the axes,
     * then titles, legends and annotations.
     *
     * @param canvas the canvas.
     */
    public void draw(Canvas canvas) {
        this.drawing = true;

        try {
            for (ChartArea area : this.areas) {
                area.ensureRefresh();
            }
            if (this.m_layoutDirty) {
                layout();
            }

            for (ChartArea area : this.areas) {
                area.drawGrid(canvas);
            }

            ChartRenderArgs args = new ChartRenderArgs();
            args.Chart = this;
            args.Canvas = canvas;
            for (ChartSeries s : this.series) {
                ChartArea area = s.getArea();
                if (area != null) {
                    args.Bounds = area.getSeriesBounds();
                    s.getType().draw(args, s);
                }
            }

            for (ChartArea area : this.areas) {
                area.drawAxes(canvas);
            }
            for (ChartTitle title : this.titles) {
                if (title.isVisible()) {
                    title.draw(canvas);
                }
            }
            for (ChartLegend legend : this.legends) {
                if (legend.isVisible()) {
                    legend.draw(canvas);
                }
            }
            for (ChartAnnotation annotation : this.annotations) {
                // an annotation is drawn only once it has a position
                if (annotation.getPosition() != null) {
                    annotation.draw(canvas, this);
                }
            }
        } finally {
            this.drawing = false;
        }
    }

    /**
     * Returns the objects at a point, topmost first: legend items (and what they stand for),
     * legends, titles, the series points near the point, axes and areas.
     */
    public List<Object> hitTest(int x, int y) {
        ArrayList<Object> result = new ArrayList<Object>();
        hitTest(x, y, result);
        return result;
    }

    /**
     * Adds the objects at a point to a list (see {@link #hitTest(int, int)}); nothing while hit
     * testing is disabled.
     */
    public void hitTest(int x, int y, List<Object> list) {
        if (!this.hitTestEnabled) {
            return;
        }

        for (ChartLegend legend : this.legends) {
            if (legend.isVisible() && legend.getBounds().contains(x, y)) {
                ChartLegendItem item = legend.hitTest(x, y);
                if (item != null) {
                    list.add(item);
                    if (item.m_source != null) {
                        list.add(item.m_source);
                    }
                }
                list.add(legend);
            }
        }

        for (ChartTitle title : this.titles) {
            if (title.isVisible() && title.getBounds().contains(x, y)) {
                list.add(title);
            }
        }

        PointF p = new PointF();
        for (ChartArea area : this.areas) {
            if (!area.getBounds().contains(x, y)) {
                continue;
            }

            for (ChartSeries s : this.series) {
                if (s.getArea() != area) {
                    continue;
                }

                ChartTransform transform = ChartTransform.create(area);
                float radius = Math.max(8.0f, s.getLineWidth());
                int yIndex = s.getPointDeclaration().YValueIndex;

                for (ChartPoint point : s.getPoints().m_points) {
                    transform.getPoint(point.getX(), point.getY(yIndex), p);
                    if (Math.hypot(p.x - x, p.y - y) <= radius) {
                        list.add(point);
                    }
                }
            }

            if (area.getDefaultXAxis().getBounds().contains(x, y)) {
                list.add(area.getDefaultXAxis());
            }
            if (area.getDefaultYAxis().getBounds().contains(x, y)) {
                list.add(area.getDefaultYAxis());
            }
            list.add(area);
        }
    }

    // endregion
}
