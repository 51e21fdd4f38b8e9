package com.soldario.aiCharts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.soldario.aiCharts.Annotations.ChartAnnotation;
import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartCollection;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartNamedCollection;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartSeriesStyle;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.Base.IInvalidateListener;
import com.soldario.aiCharts.Base.MathUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * Control chart view.
 */
public class ChartView extends View {

    public static final int PANNING_NONE = 0;
    /**
     * Each panning mode pairs a direction with animated flinging.
     */
    public static final int PANNING_VERTICAL = ChartGestureListener.VERTICAL_PANNING_FLAG | ChartGestureListener.ANIMATED_PANNING_FLAG;
    public static final int PANNING_HORIZONTAL = ChartGestureListener.HORIZONTAL_PANNING_FLAG | ChartGestureListener.ANIMATED_PANNING_FLAG;
    public static final int PANNING_BOTH = PANNING_VERTICAL | PANNING_HORIZONTAL;

    private final IInvalidateListener invalidateListener;
    private final Hashtable<ChartArea, FlingAnimator> flingers;
    private ChartEngine engine;
    private GestureDetector gestureDetector;
    private ChartGestureListener gestureListener;

    /**
     * Initializes a new instance of the {@link ChartView} class.
     *
     * @param context Chart View context.
     */
    public ChartView(Context context) {
        this(context, null);
    }

    /**
     * Initializes a new instance of the {@link ChartView} class.
     *
     * @param context Chart View context.
     * @param chartId A chart identifier.
     */
    public ChartView(Context context, int chartId) {
        this(context, null, -1, chartId);
    }

    /**
     * Initializes a new instance of the {@link ChartView} class.
     *
     * @param context Chart View context.
     * @param attrs   Atribut parameters.
     */
    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Initializes a new instance of the {@link ChartView} class.
     *
     * @param context  Chart View context.
     * @param attrs    Atribut parameters.
     * @param defStyle Style definition.
     */
    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, -1);
    }

    /**
     * Initializes a new instance of the {@link ChartView} class.
     *
     * @param context  Chart View context.
     * @param attrs    Atribut parameters.
     * @param defStyle Style definition.
     * @param chartId  A chart identifier.
     */
    @SuppressWarnings("deprecation")
    private ChartView(Context context, AttributeSet attrs, int defStyle, int chartId) {
        super(context, attrs, defStyle);

        this.flingers = new Hashtable<>();
        this.engine = null;
        // One listener instance is kept so that setChart can remove it from the old engine. A new
        // instance each time could not be removed.
        this.invalidateListener = new IInvalidateListener() {
            @Override
            public final void onInvalidate() {
                ChartView.this.invalidate();
            }
        };

        int id = chartId;

        if (attrs != null) {
            // A "chart" XML attribute with no namespace overrides the chartId argument. The value
            // -1 means there is no resource, so an empty engine is made.
            id = attrs.getAttributeResourceValue(null, "chart", id);
        }

        // initialize chart
        if (id != -1) {
            setChart(id);
        } else {
            setChart(new ChartEngine());
        }
    }

    // region: Helpers

    private static void moveAxis(ChartAxis axis, float distX) {
        ChartAxisScale scale = axis.getScale();
        double currentRange = scale.getZoomSize();

        if (!Double.isNaN(currentRange)) {
            double max = scale.getRealMaximum() - currentRange;
            double min = scale.getRealMinimum();

            double position = MathUtils.clamp(scale.getZoomPosition() + (-distX * currentRange), min, max);
            scale.setZoomPosition(position);
        }
    }

    /**
     * Add new <c>ChartArea</c> to chart engine
     *
     * @return Created <c>ChartArea</c> instance or null if no chart loaded.
     */
    @Deprecated
    public ChartArea addArea() {
        ChartArea result = null;

        if (this.engine != null) {
            result = new ChartArea();
            this.engine.getAreas().add(result);
        }

        return result;
    }

    /**
     * Initializes scrolling of <c>ChartArea</c> using specific velocity.
     *
     * @param area The area to scroll.
     * @param vX   X-Velocity in pixels per second.
     * @param vY   Y-Velocity in pixels per second.
     */
    public void fling(ChartArea area, float vX, float vY) {
        Objects.requireNonNull(area, "area");

        fling(area, area.getDefaultXAxis(), area.getDefaultYAxis(), vX, vY);
    }

    /**
     * Initializes scrolling of <c>ChartArea</c> using specific velocity.
     *
     * @param area  The area to scroll.
     * @param xAxis The xAxis.
     * @param yAxis The yAxis.
     * @param vX    X-Velocity in pixels per second.
     * @param vY    Y-Velocity in pixels per second.
     */
    public void fling(ChartArea area, ChartAxis xAxis, ChartAxis yAxis, float vX, float vY) {
        Objects.requireNonNull(area, "area");

        // There is one animator per area, made on first use and reused by later flings on the same
        // area. stopFling removes it again.
        FlingAnimator animator = this.flingers.get(area);

        if (animator == null) {
            animator = new FlingAnimator(getContext());
            this.flingers.put(area, animator);
        }

        // vX is negated to match scroll: a fling to the right moves the zoom position toward the
        // minimum. Y keeps its sign because screen Y points down.
        animator.fling2(xAxis, yAxis, -vX, vY);
    }

    /**
     * Gets Annotations collection.
     *
     * @return Annotation collection.
     */
    public ChartCollection<ChartAnnotation> getAnnotations() {
        return (this.engine != null) ? this.engine.getAnnotations() : null;
    }

    /**
     * Gets Areas collection.
     *
     * @return Areas collection.
     */
    public ChartNamedCollection<ChartArea> getAreas() {
        return (this.engine != null) ? this.engine.getAreas() : null;
    }

    /**
     * Gets the chart rendered by <c>ChartView</c>.
     *
     * @return The chart.
     */
    public ChartEngine getChart() {
        return this.engine;
    }

    /**
     * Gets the gesture detector.
     *
     * @return The gesture detector.
     */
    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    /**
     * Gets Legends collection.
     *
     * @return Legends collection.
     */
    public ChartNamedCollection<ChartLegend> getLegends() {
        return (this.engine != null) ? this.engine.getLegends() : null;
    }

    /**
     * Gets color palette.
     *
     * @return Chart color palette.
     */
    public ChartPalette getPalette() {
        return (this.engine != null) ? this.engine.getPalette() : null;
    }

    /**
     * Gets Series collection
     *
     * @return Series collection
     */
    public ChartNamedCollection<ChartSeries> getSeries() {
        return (this.engine != null) ? this.engine.getSeries() : null;
    }

    /**
     * Returns the default series style used if specific series type is not overwritten.
     *
     * @return The default series style.
     */
    @SuppressWarnings("ConstantConditions")
    public ChartSeriesStyle getSeriesStyle() {
        // This requires an engine. No null check is made here, unlike most getters.
        return this.engine.getSeriesStyle();
    }

    /**
     * Gets Titles collection.
     *
     * @return Titles collection.
     */
    public ChartCollection<ChartTitle> getTitles() {
        return (this.engine != null) ? this.engine.getTitles() :  null;
    }

    public List<Object> hitTest(int x, int y) {
        return (this.engine != null) ? this.engine.hitTest(x, y) : null;
    }

    public void hitTest(int x, int y, List<Object> list) {
        if (this.engine != null) {
            this.engine.hitTest(x, y, list);
        }
    }

    public boolean isHitTestEnabled() {
        return (this.engine != null) && this.engine.isHitTestEnabled();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.engine != null) {
            this.engine.draw(canvas);
        }
        // The engine draws first, then the base View drawing runs.
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // update bounds
        if (this.engine != null) {
            int l = getPaddingLeft();
            int t = getPaddingTop();
            // w and h are the right and bottom edges inside the padding, not widths. They are
            // relative to the view's own origin.
            int w = (right - left) - getPaddingRight();
            int h = (bottom - top) - getPaddingBottom();

            this.engine.setBounds(l, t, w, h);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.gestureDetector != null) {
            // When a detector is set, all touches go only to it, and the base View touch handling
            // is skipped.
            return this.gestureDetector.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Stops any fling animation and start panning <c>ChartArea</c> using specified offset.
     *
     * @param area   The area to scroll.
     * @param deltaX The X-offset in pixels.
     * @param deltaY The Y=offset in pixels.
     */
    public void scroll(ChartArea area, float deltaX, float deltaY) {
        scroll(area, area.getDefaultXAxis(), area.getDefaultYAxis(), deltaX, deltaY);
    }

    /**
     * Stops any fling animation and start panning <c>ChartArea</c> using specified offset.
     *
     * @param area   The area to scroll.
     * @param xAxis  The xAxis.
     * @param yAxis  The yAxis.
     * @param deltaX The X-offset in pixels.
     * @param deltaY The Y=offset in pixels.
     */
    public void scroll(ChartArea area, ChartAxis xAxis, ChartAxis yAxis, float deltaX, float deltaY) {
        // An explicit scroll first cancels any fling on the same area. Otherwise the next
        // animation step would overwrite the new position.
        stopFling(area);

        // A zero delta skips the axis, so a null axis is allowed only when its delta is 0.
        if (deltaX != 0) {
            // As in the gesture listener, pixels become a fraction of the series width, and X is
            // negated so positive deltaX moves toward the minimum.
            moveAxis(xAxis, -deltaX / area.getSeriesBounds().width());
        }

        if (deltaY != 0) {
            moveAxis(yAxis, deltaY / area.getSeriesBounds().height());
        }
    }

    /**
     * Loads chart from resources.
     *
     * @param id A chart identifier.
     */
    public void setChart(int id) {
        Resources resources = getResources();
        XmlResourceParser parser = resources.getXml(id);

        setChart(new ChartEngine(resources, parser));
    }

    /**
     * Sets the specified chart.
     *
     * @param chart The chart.
     */
    @SuppressWarnings("ConstantConditions")
    public void setChart(ChartEngine chart) {
        Objects.requireNonNull(chart, "chart");

        // Setting the same engine again does nothing. This keeps the listener from being added
        // twice.
        if (this.engine != chart) {
            if (this.engine != null) {
                this.engine.removeInvalidateListener(this.invalidateListener);
            }

            this.engine = chart;

            if (this.engine != null) {
                this.engine.addInvalidateListener(this.invalidateListener);
            }

            // A new engine has no bounds yet. Requesting a layout makes onLayout give it the
            // padded size.
            requestLayout();
        }
    }

    /**
     * Use standard gesture detector to handle interactive action.
     *
     * @param gestureListener The gesture listener.
     */
    public void setGestureDetector(GestureDetector.OnGestureListener gestureListener) {
        this.gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Sets the gestures detector.
     *
     * @param detector The gestures detector.
     */
    public void setGestureDetector(GestureDetector detector) {
        this.gestureDetector = detector;
    }

    public void setHitTestEnabled(boolean enabled) {
        // This does nothing when no engine is set, so the setting is not kept for a later engine.
        if (this.engine != null) {
            this.engine.setHitTestEnabled(enabled);
        }
    }

    /**
     * Set the color palette.
     *
     * @param palette The palette.
     */
    public void setPalette(ChartPalette palette) {
        if (this.engine != null) {
            this.engine.setPalette(palette);
        }
    }

    /**
     * Glue standard gestures detector and specific panning handler.
     *
     * @param pan panning mode <c>PANNING_NONE</c>, <c>PANNING_VERTICAL</c>, <c>PANNING_HORIZONTAL</c>, <c>PANNING_BOTH</c>.
     */
    public void setPanning(int pan) {
        // The default listener is made only when no listener exists yet. Later calls just change
        // the flags.
        if (this.gestureListener == null) {
            this.gestureListener = new ChartGestureListener(this);
            this.gestureDetector = new GestureDetector(getContext(), this.gestureListener);
        }

        // pan is stored as gesture flags. The PANNING_* constants already include
        // ANIMATED_PANNING_FLAG, so each panning mode also flings.
        this.gestureListener.setFlags(pan);
    }

    /**
     * Sets the default series style used if specific series type is not overwritten.
     *
     * @param style The new series style.
     */
    public void setSeriesStyle(ChartSeriesStyle style) {
        this.engine.setSeriesStyle(style);
    }

    /**
     * Stops current fling activity.
     */
    public void stopFling() {
        // Every animator is stopped before the map is cleared. A dropped animator could otherwise
        // keep posting itself.
        for (FlingAnimator animator : this.flingers.values()) {
            animator.stop();
        }
        this.flingers.clear();
    }

    /**
     * Stops current fling activity for specified area.
     *
     * @param area The area to stop scrolling.
     */
    public void stopFling(ChartArea area) {
        FlingAnimator animator = this.flingers.get(area);

        if (animator != null) {
            animator.stop();
            this.flingers.remove(area);
        }
    }

    // endregion

    /***
     * <c>FlingAnimator</c> class used to fling <c>XY</c> coordinates based chart area using physics scheme.
     */
    final class FlingAnimator implements Runnable {
        private final Scroller scroller;
        private ChartView owner;
        private int xRange;
        private int yRange;
        private ChartAxisScale xScale;
        private ChartAxisScale yScale;

        /**
         * Initializes a new instance of the {@link FlingAnimator} class.
         *
         * @param context The context.
         */
        public FlingAnimator(Context context) {
            this.owner = ChartView.this;
            this.xRange = 0;
            this.yRange = 0;
            this.xScale = null;
            this.yScale = null;

            this.scroller = new Scroller(context);
        }

        private static int toScrollRange(float v, ChartAxisScale scale) {
            int result = 0;

            if (scale != null) {
                if (!Double.isNaN(scale.getZoomSize())) {
                    // This maps the whole real range into pixels at the current zoom. Example: 300
                    // px of axis, real size 100 and zoom size 20 give 1500 scroll units.
                    double w = v * scale.getRealSize();
                    w /= scale.getZoomSize();

                    // This is truncated toward zero. A fraction of a unit gives a range of 0,
                    // which disables that direction.
                    result = (int) w;
                }
            }
            return result;
        }

        private static int toScrollOffset(ChartAxisScale scale, int range) {
            int result = 0;

            if (scale != null) {
                if (!Double.isNaN(scale.getZoomSize())) {
                    // This is the current zoom position as an offset inside 0..range. Example:
                    // range 1500, position minus minimum 40, real size 100, zoom size 20 give
                    // 1500*40/80 = 750. When the zoom size equals the real size, the divisor is
                    // zero.
                    double p = range * (scale.getZoomPosition() - scale.getRealMinimum());
                    p /= (scale.getRealSize() - scale.getZoomSize());

                    result = (int) p;
                }
            }

            return result;
        }

        private static void setScrollPosition(ChartAxisScale scale, int position, int range) {
            if (scale != null) {
                if (!Double.isNaN(scale.getZoomSize())) {
                    double d = scale.getRealMaximum() - scale.getRealMinimum();
                    d -= scale.getZoomSize();
                    // This is the inverse of toScrollOffset. Example: 750*80/1500 = 40, so the
                    // position becomes minimum + 40. A range of zero divides by zero.
                    d = position * d / range;

                    scale.setZoomPosition(scale.getRealMinimum() + d);
                }
            }
        }

        /**
         * Stops fling animation.
         */
        public final void stop() {
            // The scales are cleared so that a run still queued after stop() does not write a zoom
            // position.
            if (!this.scroller.isFinished()) {
                this.scroller.abortAnimation();
            }

            this.xScale = null;
            this.yScale = null;this.xRange = 0;
            this.yRange = 0;
        }

        /**
         * Flings the specified <c>XAxis</c>, <c>YAxis</c> using velocity.
         *
         * @param xAxis The X axis to fling.
         * @param yAxis The Y axis to fling.
         * @param vX    X-Velocity in pixels per second.
         * @param vY    Y-Velocity in pixels per second.
         */
        public final void fling2(ChartAxis xAxis, ChartAxis yAxis, float vX, float vY) {
            int startX = 0;
            int startY = 0;

            if (xAxis != null) {
                this.xScale = xAxis.getScale();
                this.xRange = toScrollRange(xAxis.getBounds().width(), this.xScale);
                startX = toScrollOffset(this.xScale, this.xRange);
            }

            if (yAxis != null) {this.yScale = yAxis.getScale();
                this.yRange = toScrollRange(yAxis.getBounds().height(), this.yScale);
                startY = toScrollOffset(this.yScale, this.yRange);
            }

            // The fling is bounded by 0..range in each direction. A null axis or a NaN zoom size
            // leaves that range at zero, which pins the direction at 0.
            this.scroller.fling(startX, startY, (int) vX, (int) vY, 0, this.xRange, 0, this.yRange);
            // Posting to the view runs the first step on the UI thread. Each step reposts itself
            // until the Scroller finishes.
            this.owner.post(this);
        }

        @Override
        public final void run() {
            // computeScrollOffset returns false once the fling ends or stop() aborts it. The chain
            // of posts then stops.
            if (this.scroller.computeScrollOffset()) {
                if (this.xScale != null) {
                    setScrollPosition(this.xScale, this.scroller.getCurrX(), this.xRange);
                }

                if (this.yScale != null) {
                    setScrollPosition(this.yScale, this.scroller.getCurrY(), this.yRange);
                }

                this.owner.post(this);
            }
        }
    }
}
