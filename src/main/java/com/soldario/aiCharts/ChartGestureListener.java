package com.soldario.aiCharts;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.ChartNamedCollection;
import com.soldario.aiCharts.Base.MathUtils;
import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.util.Objects;

/**
 * <c>ChartGestureListener</c> is handler for gesture input from {@link ChartView}.
 */
public class ChartGestureListener implements GestureDetector.OnGestureListener {
    /**
     * Nothing to do.
     */
    public static final int NONE_FLAG = 0;

    /**
     * The vertical panning.
     */
    public static final int VERTICAL_PANNING_FLAG = 1;

    /**
     * The horizontal panning.
     */
    public static final int HORIZONTAL_PANNING_FLAG = 1 << 1;

    /**
     * Animated panning.
     */
    public static final int ANIMATED_PANNING_FLAG = 1 << 2;

    /**
     * The interesting UI Actions.
     */
	protected int m_flags;
    protected final ChartView m_chart;

    /**
     * Initializes a new instance of the {@link ChartGestureListener} class.
     *
     * @param chartView The chart view.
     */
    public ChartGestureListener(ChartView chartView) {
		this(chartView, VERTICAL_PANNING_FLAG | HORIZONTAL_PANNING_FLAG | ANIMATED_PANNING_FLAG);
	}

    /**
     * Initializes a new instance of the {@link ChartGestureListener} class.
     *
     * @param chartView    The chart view.
     * @param defaultFlags The default flags.
     */
    public ChartGestureListener(ChartView chartView, int defaultFlags) {
		// The given flags decide which panning modes start out enabled.
		m_flags = defaultFlags;

		// check arguments
        m_chart = Objects.requireNonNull(chartView, "chartView");
    }

    /**
     * Gets the area located at specific point inside chart.
     *
     * @param chartView  The chart view.
     * @param x          The x location.
     * @param y          The y location.
     * @param coordinate The required coordinate system.
     *
     * @return The area under specific location.
     */
    protected static ChartArea getAreaAtPoint(ChartView chartView, int x, int y, CoordinateSystem coordinate) {
        // getAreas returns null when the view has no engine. No area is found then.
        ChartNamedCollection<ChartArea> areas = chartView.getAreas();
        ChartArea result = null;

        if (areas == null) {
            return null;
        }

        for (ChartArea area : areas) {
            // The first matching area in collection order wins. A null coordinate matches any
            // coordinate system. This returns null when no area contains the point.
            if (area.getBounds().contains(x, y) && (coordinate == null || coordinate == area.getCoordinateSystem())) {
                result = area;
                break;
            }
        }

        return result;
    }

    /**
     * Perform panning of specific axis.
     *
     * @param axis  The axis.
     * @param distX The distance X.
     */
    protected static void moveAxis(ChartAxis axis, float distX) {
        ChartAxisScale scale = axis.getScale();
        double currentRange = scale.getZoomSize();

        if (!Double.isNaN(currentRange)) {
            // The upper limit is the real maximum minus the zoom window, so the window's far edge
            // never passes the data end. Example: real range 0..100 with zoom size 10 clamps the
            // position to 0..90.
            double max = scale.getRealMaximum() - currentRange;
            double min = scale.getRealMinimum();

            // distX is a fraction of the visible width, and it is scaled by the zoom size.
            // Example: zoom size 10 and distX -0.25 move the position forward by 2.5 units. A NaN
            // zoom size (not zoomed) skips panning altogether.
            double position = MathUtils.clamp(scale.getZoomPosition() + (-distX * currentRange), min, max);
            scale.setZoomPosition(position);
        }
    }

    /**
     * Gets mode of interaction with chart.
     *
     * @return Combined flags for panning mode.
     */
    public int getFlags() {
        return m_flags;
    }

    /**
     * Set mode of interactions with chart.
     *
     * @param flags The flags.
     */
    public void setFlags(int flags) {
        m_flags = flags;
    }

    // region: Methods

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false on down makes GestureDetector drop the rest of the gesture, so NONE_FLAG
        // turns off all scroll and fling handling.
        return m_flags != NONE_FLAG;
    }

    /**
     * Notified of a fling event when it occurs with the initial on down <c>MotionEvent</c> and the matching up <c>MotionEvent</c>.
     * The calculated velocity is supplied along the x and y axis in pixels
     * per second.
     *
     * @param e1        The first down motion event that started the fling.
     * @param e2        The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
     *
     * @return <c>true</c> if the event is consumed, <c>false</c>: otherwise.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Fling only runs when ANIMATED_PANNING_FLAG is set. Without it a fling returns false, and
        // the gesture ends after its last scroll step.
        boolean usePhysics = (m_flags & ANIMATED_PANNING_FLAG) != 0;


        if (usePhysics) {
            boolean horizontal = (m_flags & HORIZONTAL_PANNING_FLAG) != 0;
            boolean vertical = (m_flags & VERTICAL_PANNING_FLAG) != 0;

            if (horizontal || vertical) {
                // The area is looked up at the down point e1, not the up point e2. A fling that
                // ends outside the area still moves the area where it started. Only Cartesian
                // areas take part.
                ChartArea area = getAreaAtPoint(m_chart, (int) e1.getX(), (int) e1.getY(), CoordinateSystem.Cartesian);

                if (area != null) {
                    // An axis is passed as null when its direction is off. The animator then
                    // leaves that direction's range at zero, so the axis does not move.
                    ChartAxis axisX = horizontal ? area.getDefaultXAxis() : null;
                    ChartAxis axisY = vertical ? area.getDefaultYAxis() : null;

                    // Returning true only after a fling is started lets a parent handle flings
                    // that land outside any Cartesian area.
                    m_chart.fling(area, axisX, axisY, velocityX, velocityY);
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Notified when a long press occurs with the initial on down <c>MotionEvent</c> that trigged it.
     *
     * @param e The initial on down motion event that started the longpress.
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Notified when a scroll occurs with the initial on down <c>MotionEvent</c> and the current move <c>MotionEvent</c>.
     * The distance in x and y is also supplied for convenience.
     *
     * @param e1        The first down motion event that started the scrolling.
     * @param e2        The move motion event that triggered the current onScroll.
     * @param distanceX The distance along the X axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
     * @param distanceY The distance along the Y axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
     *
     * @return <c>true</c> if the event is consumed, <c>false</c>: otherwise.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The flags are read again on every event, so setFlags takes effect in the middle of a
        // gesture.
        boolean horizontal = (m_flags & HORIZONTAL_PANNING_FLAG) != 0;
        boolean vertical = (m_flags & VERTICAL_PANNING_FLAG) != 0;

        // stop flinging
        m_chart.stopFling();

        // check capabilities
        if (horizontal || vertical) {
            // find area
            ChartArea area = getAreaAtPoint(m_chart, (int) e1.getX(), (int) e1.getY(), CoordinateSystem.Cartesian);

            if (area != null) {
                // A zero-width or zero-height series area gives an infinite or NaN fraction. The
                // clamp in moveAxis then decides the result.
                Rect seriesRect = area.getSeriesBounds();

                // peform X-Axis panning
                if (horizontal) {
                    ChartAxis axisX = area.getDefaultXAxis();
                    // The pixel distance is turned into a fraction of the series area width.
                    // distanceX is the change since the last event, positive when the finger moves
                    // left. Example: 50 px over a 200 px width gives moveAxis(axis, -0.25), which
                    // moves the position forward by a quarter of the zoom size.
                    moveAxis(axisX, -distanceX / seriesRect.width());
                }

                // perform Y-Axis panning
                if (vertical) {
                    ChartAxis axisY = area.getDefaultYAxis();
                    // The Y sign is not negated, unlike X, because screen Y grows downward while
                    // axis values grow upward.
                    moveAxis(axisY, distanceY / seriesRect.height());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The user has performed a down <c>MotionEvent</c> and not performed a move or up yet.
     * This event is commonly used to provide visual feedback to the user to let them know that their action has been recognized.
     * i.e. highlight an element. The event comes from the initial on down.
     *
     * @param e The initial on down motion event that started the longpress.
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Notified when a tap occurs with the up <c>MotionEvent</c> that triggered it.
     *
     * @param e The up motion event that completed the first tap.
     *
     * @return to indicate that the event was consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    // endregion

}
