package com.soldario.aiCharts.Base;

import java.util.Calendar;
import java.util.Date;

/**
 * The Chart Axis Scale info.
 * <p>
 * This class contains view axis scale settings. All changes of some options are applied to
 * attached to axis chart immediately.
 * <p>
 * Zooming can be controlled through methods {@link #zoom(double, double)}, {@link #scroll(double)}
 * , {@link #zoomToFactor(double)}.
 * </p>
 *
 */
public final class ChartAxisScale {
    /**
     * The margin interval: automatic range bounds are rounded to the interval.
     */
    public static final double MARGIN_INTERVAL = -1.0;
    /**
     * The margin none.
     */
    public static final double MARGIN_NONE = 0.0;
    /**
     * The margin point. Default value. For the primary axis the automatic range bounds get the
     * padding computed by the chart area; otherwise it works as {@link #MARGIN_INTERVAL}.
     */
    public static final double MARGIN_POINT = -2.0;

    /**
     * Magnitude sorted list of nice numbers .
     */
    private static final double[] NICE_STEPS = { 1, 2, 2.5, 5, 10 };
    /**
     * The conversation table of ms counts to magnitudes of time (ms, second, min, hours, day,
     * month, year).
     */
    private static final double[] UNIT_MILLIS = new double[] { 1.0, 1000.0, 1000.0 * 60.0, 1000.0 * 60.0 * 60.0, 1000.0 * 60.0 * 60.0 * 24.0,

    // simple estimation of month (30 days); the last unit is a year of 365 days
    1000.0 * 60.0 * 60.0 * 24.0 * 30.0, 1000.0 * 60.0 * 60.0 * 24.0 * 365.0 };
    /**
     * The matchses between {@link #UNIT_MILLIS} and internal {@link IntervalType}.
     */
    private static final int[] CALENDAR_FIELDS = new int[] { Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR };

    private final ChartAxis axis;

    private Double userMinimum = null;

    private Double userMaximum = null;

    private Double interval = null;

    private IntervalType intervalType = null;

    private double zoomSize = Double.NaN;

    private double zoomPosition = Double.NaN;

    private double realMinimum = 0.0;

    private double realMaximum = 0.0;

    private double baseMinimum = 0.0;

    private double baseMaximum = 0.0;

    private double visibleMinimum = 0.0;

    private double visibleMaximum = 1.0;

    private double visibleInterval = 1.0;

    private int visibleIntervalField = 0;

    private int desiredIntervalCount = 4;

    private double margin = MARGIN_POINT;

    private boolean inverted = false;

    private double offset = 0.0;

    private double scaleFactor = 1.0;

    private double inverseScale = 1.0;

    /**
     * Initializes a new instance of the {@link ChartAxisScale} class.
     *
     * @param axis the axis which scale we display
     */
    protected ChartAxisScale(ChartAxis axis) {
        this.axis = axis;
    }

    /**
     * Correct user defined value(minimum, maximum or interval) to
     * {@link #NICE_STEPS} value.
     *
     * @param value user value
     * @return `nice` value based on user value
     */
    private static double niceNumber(double value) {
        // Scales the value into [1, 10) so it can be compared with NICE_STEPS; e.g. 37 gives
        // magnitude 10 and ceil 3.7, rounded up to 5 * 10 = 50. A value of zero or below gives a
        // NaN or infinite magnitude and the value comes back unchanged.
        final double magnitude = Math.pow(10, Math.floor(Math.log10(value)));
        final double ceil = value / magnitude;
        double result = value;

        // Nice number, scaled by the magnitude.
        for (final double v : NICE_STEPS) { // loop includes upper bracket
            // The first step not below ceil wins, so the result is always at least the input; 10
            // is the last step, so nothing above ten times the magnitude is ever needed.
            if (ceil <= v) {
                result = v * magnitude;
                break;
            }
        }

        return result;
    }

    /**
     * The choose the interval at given range.
     *
     * @param range the range in ticks
     * @param outData call results: interval amount and calendar field
     */
    private static void chooseInterval(double range, int[] outData) {
        // Walks from the coarsest unit down so the largest unit that fits into the range is
        // chosen; e.g. 90 minutes in ms picks hours, giving niceNumber(1.5) = 2 hours.
        for (int i = (UNIT_MILLIS.length) - 1; i >= 0; i--) {
            final double divisor = UNIT_MILLIS[i];
            if (range >= divisor) {
                // The nice count is truncated to int because calendar steps are whole units; a
                // range below 1 ms matches no unit and leaves outData untouched.
                outData[0] = (int) ChartAxisScale.niceNumber(range / divisor);
                outData[1] = ChartAxisScale.CALENDAR_FIELDS[i];
                break;
            }
        }
    }

    /**
     * Coefficients to value.
     *
     * @param value the coefficient (normalized) value
     * @return the double
     */
    public final double coefficientToValue(double value) {
        // Inverse of valueToCoefficient; coefficient 0 maps to the visible minimum (or maximum
        // when inverted) and 1 to the other end.
        return this.offset + (this.scaleFactor * value);
    }

    /**
     * The compute interval on visible portion of axis scale.
     *
     * @return interval in ticks
     * @see #getInterval()
     */
    protected final double computeInterval() {
        final double result;

        // Date intervals are stored as a count plus calendar field, so they are turned back into
        // milliseconds here with the same 30-day month and 365-day year as
        // UNIT_MILLIS.
        if (this.axis.getValueTypeInternal() == ChartAxis.VALUE_TYPE_DATE) {
            switch (this.visibleIntervalField) {
                case Calendar.MILLISECOND:
                    result = this.visibleInterval;
                    break;
                case Calendar.SECOND:
                    result = this.visibleInterval * 1000.0;
                    break;
                case Calendar.MINUTE:
                    result = this.visibleInterval * (1000.0 * 60);
                    break;
                case Calendar.HOUR:
                    result = this.visibleInterval * (1000.0 * 60 * 60);
                    break;
                case Calendar.DAY_OF_MONTH:
                    result = this.visibleInterval * (1000.0 * 60 * 60 * 24);
                    break;
                case Calendar.MONTH:
                    result = this.visibleInterval * (1000.0 * 60 * 60 * 24 * 30);
                    break;
                case Calendar.YEAR:
                    result = this.visibleInterval * (1000.0 * 60 * 60 * 24 * 365);
                    break;
                default:
                    result = this.visibleInterval;
                    break;
            }
        } else {
            result = this.visibleInterval;
        }

        return result;
    }

    /**
     * Assigns new range to axis.
     *
     * @param minimum the minimum value (abscissa) or ticks for common axis and date-time axis
     *            accordingly
     * @param maximum the maximum value (abscissa) or ticks for common axis and date-time axis
     *            accordingly
     */
    protected final void computeRange(double minimum, double maximum) {
        this.baseMinimum = minimum;
        this.baseMaximum = maximum;
        // The range must be recalculated before listeners are told, so they read the new visible
        // bounds.
        this.recalculate();
        this.axis.onScaleChanging();
    }

    /**
     * Returns <code>true</code> if a value is in range.
     *
     * @param value the value
     * @return <code>true</code> if a value is in range
     */
    public final boolean contains(double value) {
        return ((value >= this.visibleMinimum) && (value <= this.visibleMaximum));
    }

    /**
     * The creates the scale iterator.
     *
     * @return a iterator on values in visible area
     */
    protected final ScaleIterator createIterator() {
        final boolean isDateType = (this.axis.getValueTypeInternal() == ChartAxis.VALUE_TYPE_DATE);

        final ScaleIterator result;
        if (isDateType) {
            // The date iterator steps in whole calendar units, so a fractional visible interval is
            // truncated.
            result = new DateRangeIterator(this.visibleMinimum, this.visibleMaximum, (int) this.visibleInterval, this.visibleIntervalField);
        } else {
            result = new DoubleRangeIterator(this.visibleMinimum, this.visibleMaximum, this.visibleInterval);
        }
        return result;
    }

    /**
     * The gets the desired interval count.
     *
     * @return Gets or sets a the desired count of interval. Should be greater than 0.
     */
    public final int getDesiredIntervalCount() {
        return this.desiredIntervalCount;
    }

    /**
     * Gets or the sets a value of different than <code>null</code> then scale's step is specified
     * manually.
     *
     * @return the Scale interval
     */
    public final Double getInterval() {
        return this.interval;
    }

    /**
     * The gets the interval type.
     *
     * @return the IntervalType
     */
    public final IntervalType getIntervalType() {
        return this.intervalType;
    }

    /**
     * The gets a value of indicates whether minimal or maximal axis values are drawn at margin.
     *
     * @return the Margin
     */
    public final double getMargin() {
        return this.margin;
    }

    /**
     * The gets the real maximum.
     *
     * @return the Maximum
     */
    public final double getRealMaximum() {
        return this.realMaximum;
    }

    /**
     * The gets the real minimum.
     *
     * @return the minimum value of axis. This value can be different from set manually (if
     *         autoscale is used for example).
     */
    public final double getRealMinimum() {
        return this.realMinimum;
    }

    /**
     * The gets the real size.
     *
     * @return the Size
     */
    public final double getRealSize() {
        return this.realMaximum - this.realMinimum;
    }

    /**
     * The gets the interval.
     *
     * @return the intervalValue
     */
    public final double getVisibleInterval() {
        return this.visibleInterval;
    }

    /**
     * Returns the interval type.
     *
     * @return the IntervalType
     */
    public final IntervalType getVisibleIntervalType() {
        final IntervalType result;

        switch (this.visibleIntervalField) {
            case Calendar.MILLISECOND:
                result = IntervalType.Milliseconds;
                break;
            case Calendar.SECOND:
                result = IntervalType.Seconds;
                break;
            case Calendar.MINUTE:
                result = IntervalType.Minutes;
                break;
            case Calendar.HOUR:
                result = IntervalType.Hours;
                break;
            case Calendar.DAY_OF_MONTH:
                result = IntervalType.Days;
                break;
            case Calendar.MONTH:
                result = IntervalType.Month;
                break;
            case Calendar.YEAR:
                result = IntervalType.Years;
                break;
            default:
                result = IntervalType.Double;
                break;
        }

        return result;
    }

    /**
     * The gets the visible maximum.
     *
     * @return the maximum of axis.<br>
     *         Value from this property is used for drawing axis. Also it can differ from current
     *         Maximum if AxisScale.Margin property has nonzero value.
     */
    public final double getVisibleMaximum() {
        return this.visibleMaximum;
    }

    /**
     * Gets the visible minimum.
     *
     * @return the minimum of axis.<br>
     *         Value from this property is used for drawing axis. Also it can differ from current
     *         Minimum if AxisScale.Margin property has nonzero value.
     */
    public final double getVisibleMinimum() {
        return this.visibleMinimum;
    }

    /**
     * The gets the visible size.
     *
     * @return the Size of current window (in data points)
     */
    public final double getVisibleSize() {
        return this.visibleMaximum - this.visibleMinimum;
    }

    /**
     * Gets or the sets the zoom position. This property is ignored if zoom is disabled.<br>
     * Position determines offset of window from minimum of axis. Other words this is offset of left
     * border of zoom window from start of range.
     * <p>
     * This value can be changed during zooming, when user scrolls data.
     * </p>
     *
     * @return the zoom position
     */
    public final double getZoomPosition() {
        return this.zoomPosition;
    }

    /**
     * Gets or the sets the zoom size. This property is ignored if zoom is disabled.<br>
     * Size determines width of visible scale area. Transition to smaller values means zooming.<br>
     * This value can be changed during zooming or scrolling.
     *
     * @return the zoom size (width of visible scale area)
     */
    public final double getZoomSize() {
        return this.zoomSize;
    }

    /**
     * The gets a value indicating whether this instance is automatic.
     *
     * @return <code>true</code> if this instance is automatic; otherwise, <code>false</code>.
     */
    protected final boolean isAuto() {
        // The scale counts as automatic while either bound is left to the data.
        return (this.userMinimum == null) || (this.userMaximum == null);
    }

    /**
     * The gets a value indicating whether this axis is inverted.
     *
     * @return the inverted
     */
    public final boolean isInverted() {
        return this.inverted;
    }

    /**
     * Multiplies the visible size by the given coefficient, keeping the visible center.
     *
     * @param coefficient the coefficient
     */
    public final void mulZoom(double coefficient) {
        final ChartArea area = this.axis.getArea();
        // force recalculate
        if (area != null) {
            area.ensureRefresh();
        }

        // This is the sum of the bounds, not the center; it is halved where the new left edge is
        // computed.
        final double centerPoint = (this.visibleMinimum + this.visibleMaximum);

        final double newWidth = coefficient * (this.visibleMaximum - this.visibleMinimum);
        // e.g. visible 10..20 with coefficient 2 gives width 20 and left 15 - 10 = 5.
        final double newLeft = (centerPoint / 2) - (newWidth / 2);

        this.setZoom(newLeft, newWidth);
    }

    /**
     * The recalculate.
     */
    protected final void recalculate() {
        final boolean isDateType = (this.axis.getValueTypeInternal() == ChartAxis.VALUE_TYPE_DATE);
        // output buffer of chooseInterval, shared by both calculations below
        final int[] data = new int[2];

        // this calculations relates to base data
        double minimum, maximum, range;
        final double intervalValue;
        final int intervalField;

        // define base range
        {
            // A user bound always takes precedence over the data bound; the margin below is only
            // applied to the side left automatic.
            minimum = (this.userMinimum == null) ? this.baseMinimum : this.userMinimum;
            maximum = (this.userMaximum == null) ? this.baseMaximum : this.userMaximum;
            // Get nice bounds
            range = maximum - minimum;
        }

        // calculate interval first base range for scale bounds
        // before apply margins
        {
            // The interval comes from the unpadded range so margins rounded to it fall on whole
            // steps; e.g. range 0..37 with 4 intervals gives 9.25, niceNumber 10.
            final double calc = range / this.desiredIntervalCount;
            if (this.interval != null) {
                intervalValue = this.interval;
                // A manual interval on a date axis without a type is read as milliseconds; on
                // other axes the field is -1.
                intervalField = isDateType ? ((this.intervalType == null) ? Calendar.MILLISECOND : this.intervalType.Field) : -1;
            } else if (isDateType) {
                chooseInterval(calc, data);
                intervalValue = data[0];
                intervalField = data[1];
            } else {
                intervalValue = niceNumber(calc);
                intervalField = -1;
            }
        }

        // Margin
        {
            if (this.margin != 0.0 && ((this.userMinimum == null) || (this.userMaximum == null))) {
                final ChartArea area = this.axis.getArea();
                // case
                if (this.margin < 0.0) {
                    // Point padding comes from the chart area and applies only to the primary
                    // axis; MAX_VALUE from the area means no padding, so the bounds stay as they
                    // are.
                    if ((this.margin == MARGIN_POINT) && this.axis.isPrimaryAxis()) {
                        final double padding = area.getPointPadding();
                        if (padding != Double.MAX_VALUE) {
                            if (this.userMinimum == null) {
                                minimum -= padding;
                            }
                            if (this.userMaximum == null) {
                                maximum += padding;
                            }
                        }
                    } else {
                        if (this.userMinimum == null) {
                            // Rounds the automatic bounds out to whole intervals, e.g. 3..37 with
                            // interval 10 becomes 0..40.
                            minimum = MathUtils.floorTo(minimum, intervalValue);
                        }
                        if (this.userMaximum == null) {
                            maximum = MathUtils.cellingTo(maximum, intervalValue);
                        }
                    }
                } else {
                    // just apply margin to min/max properties
                    if (this.userMinimum == null) {
                        minimum -= this.margin;
                    }
                    if (this.userMaximum == null) {
                        maximum += this.margin;
                    }
                }
            }
        }

        this.realMinimum = minimum;
        this.realMaximum = maximum;

        // Zoom may transform it
        {
            // if zoom is disabled then the whole range is visible
            if (Double.isNaN(this.zoomSize)) {
                // visible data is just same as before
                this.visibleMinimum = minimum;
                this.visibleMaximum = maximum;
                this.visibleInterval = intervalValue;
                this.visibleIntervalField = intervalField;
            } else {
                // make sure that allow scale size is not bigger than range
                final double zoomWidth = Math.min(maximum - minimum, this.zoomSize);
                final double zoomLeft = MathUtils.clamp(this.zoomPosition, minimum, maximum - zoomWidth);

                // apply updates to scroll area
                this.visibleMaximum = (this.visibleMinimum = zoomLeft) + zoomWidth;

                // visible range
                {
                    // Get nice bounds
                    final double calc = zoomWidth / this.desiredIntervalCount;
                    // The visible interval is recomputed for the zoom window only; a manual
                    // interval set on the scale is not used while zoomed, and for non-date axes
                    // the field keeps its last value.
                    if (isDateType) {
                        chooseInterval(calc, data);
                        this.visibleInterval = data[0];
                        this.visibleIntervalField = data[1];
                    } else {
                        this.visibleInterval = niceNumber(calc);
                    }
                }
            }
        }

        // calculate transform constants
        {
            // When inverted the offset is the maximum and the factor negative, so coefficient 0 is
            // the maximum and 1 the minimum.
            if (this.inverted) {
                this.offset = this.visibleMaximum;
                this.scaleFactor = this.visibleMinimum - this.visibleMaximum;
            } else {
                this.offset = this.visibleMinimum;
                this.scaleFactor = this.visibleMaximum - this.visibleMinimum;
            }
            // An empty visible range makes the factor zero and this inverse infinite.
            this.inverseScale = (1 / this.scaleFactor);
        }

        this.axis.onScaleChanged();
    }

    /**
     * Reset zoom.
     */
    public final void resetZoom() {
        // Only zoomPosition is tested, so a zoom with a size but a NaN position is not reset here.
        if (!Double.isNaN(this.zoomPosition) || !Double.isNaN(this.zoomPosition)) {
            this.zoomPosition = this.zoomSize = Double.NaN;
            this.recalculate();
            this.axis.onScaleChanging();
        }
    }

    /**
     * The scroll view area (when zoom property is enabled).
     *
     * @param offset axis coordinate of the left window side
     */
    public final void scroll(double offset) {
        this.setZoomPosition(offset);
    }

    /**
     * Sets the date range.
     *
     * @param start the minimum date value
     * @param end the maximum date value
     */
    public final void setDateRange(Calendar start, Calendar end) {
        this.setRange(start.getTimeInMillis(), end.getTimeInMillis());
    }

    /**
     * Sets the date range.
     *
     * @param start the minimum date value
     * @param end the maximum date value
     */
    public final void setDateRange(Date start, Date end) {
        this.setRange(start.getTime(), end.getTime());
    }

    /**
     * The sets the desired interval count.
     *
     * @param value gets or sets a the desired count of interval. Should be greater than 0.
     */
    public final void setDesiredIntervalCount(int value) {
        if (this.desiredIntervalCount != value) {
            this.desiredIntervalCount = value;
            this.recalculate();
            this.axis.onScaleChanging();
        }
    }

    /**
     * The sets the interval.
     *
     * @param value gets or sets a value of different than <code>null</code> then scale's step is
     *            specified manually
     */
    public final void setInterval(Double value) {
        this.interval = value;
        this.recalculate();
        this.axis.onScaleChanging();
    }

    /**
     * The sets the interval.
     *
     * @param value gets or sets a value of different than <code>null</code> then scale's step is
     *            specified manually
     * @param type the scale's step type (valid only if scale is time stamps)
     */
    public final void setInterval(Double value, IntervalType type) {
        this.interval = value;
        this.intervalType = type;
        this.recalculate();
        this.axis.onScaleChanging();
    }

    /**
     * The sets the interval type.
     *
     * @param value the intervalType to set
     */
    public final void setIntervalType(IntervalType value) {
        if (this.intervalType != value) {
            this.intervalType = value;
            this.recalculate();
            this.axis.onScaleChanging();
        }
    }

    /**
     * The sets the inverted.
     *
     * @param value the inverted to set
     */
    public final void setInverted(boolean value) {
        if (this.inverted != value) {
            this.inverted = value;
            this.recalculate();
            this.axis.onScaleChanging();
        }
    }

    /**
     * The sets the margin.
     *
     * @param value gets or sets a value indicating whether minimal or maximal axis values are drawn
     *            at margin.
     */
    public final void setMargin(double value) {
        if (this.margin != value) {
            this.margin = value;
            this.recalculate();
            this.axis.onScaleChanging();
        }
    }

    /**
     * The sets the maximum.
     *
     * @param value the maximum to set
     */
    public final void setMaximum(Double value) {
        this.userMaximum = value;
        this.recalculate();
        this.axis.onScaleChanging();
    }

    /**
     * The sets the minimum.
     *
     * @param value the minimum to set
     */
    public final void setMinimum(Double value) {
        this.userMinimum = value;
        this.recalculate();
        this.axis.onScaleChanging();
    }

    /**
     * Sets the range.
     *
     * @param start the minimum value
     * @param end the maximum value
     */
    public final void setRange(double start, double end) {
        this.userMinimum = start;
        this.userMaximum = end;
        this.recalculate();
        this.axis.onScaleChanging();
    }

    /**
     * Sets the zoom and scroll.
     *
     * @param zoomPosition the zoom position
     * @param zoomSize the zoom size
     */
    public final void setZoom(double zoomPosition, double zoomSize) {
        // Skips recalculation and notification when nothing changed; NaN never compares equal, so
        // a NaN argument always triggers a recalculation.
        if ((this.zoomPosition != zoomPosition) || (this.zoomSize != zoomSize)) {
            this.zoomPosition = zoomPosition;
            this.zoomSize = zoomSize;
            this.recalculate();
            this.axis.onScaleChanging();
        }
    }

    /**
     * The sets the position of the zoom.
     *
     * @param value the position to set
     */
    public final void setZoomPosition(double value) {
        // Scrolling only has an effect while a zoom size is set; otherwise the position is
        // ignored.
        if (!Double.isNaN(this.zoomSize)) {
            if (this.zoomPosition != value) {
                this.zoomPosition = value;
                this.recalculate();
                this.axis.onScaleChanging();
            }
        }
    }

    /**
     * Maps value from AxisScaleProvider to Normalized coefficient.
     *
     * @param value the value
     * @return the double
     */
    public final double valueToCoefficient(double value) {
        return (value - this.offset) * this.inverseScale;
    }

    /**
     * The zoom by given size.
     *
     * @param size the size to set
     */
    public final void zoom(double size) {
        this.zoomToSize(size);
    }

    /**
     * The zoom window into window with given offset from start and window size.
     *
     * @param offset the offset
     * @param size the size
     */
    public final void zoom(double offset, double size) {
        this.setZoom(offset, size);
    }

    /**
     * Zooms the range.
     *
     * @param start the start
     * @param end the end
     */
    public final void zoomRange(double start, double end) {
        this.zoomToRange(start, end);
    }

    /**
     * The zoom visible window into given factor. Factor is relative value of full range area.
     * <p>
     * Zoom is anchored on center of visible range.
     * </p>
     *
     * @param factor the factor
     */
    public final void zoomToFactor(double factor) {
        // Anchored on the visible center, but the width is a fraction of the real (full) range,
        // e.g. factor 0.5 on range 0..100 gives width 50.
        final double centerPoint = (this.visibleMinimum + this.visibleMaximum) * 0.5; // center of
                                                                                      // visible data
                                                                                      // part
        final double totalRange = this.realMaximum - this.realMinimum;

        final double newWidth = factor * totalRange;
        final double newLeft = centerPoint - (newWidth / 2);

        this.setZoom(newLeft, newWidth);
    }

    /**
     * The zoom to visible window to given range.
     *
     * @param minimum range minimum
     * @param maximum range maximum
     */
    public final void zoomToRange(double minimum, double maximum) {
        // The bounds may be given in either order.
        this.setZoom(Math.min(minimum, maximum), Math.abs(maximum - minimum));
    }

    /**
     * The zoom by given size.
     *
     * @param width the width
     */
    public final void zoomToSize(double width) {
        final double centerPoint = (this.visibleMinimum + this.visibleMaximum) * 0.5;
        this.setZoom(centerPoint - (width / 2), width);
    }

    /**
     * The scale iterator interface. implementers can iterate over data type Axis values accordingly
     * to visible window and bounds. Allows to get in generic way main coordinates of each axis
     * segment.
     *
     */
    interface ScaleIterator {
        /**
         * The advances iterator forward.
         *
         * @return true, if this instance has as current value stored, false otherwise
         */
        boolean advance();

        /**
         * The returns current value of iterator.
         *
         * @return the double
         */
        double current();
    }

    /**
     * The scale iterator based on calendar dates.
     *
     */
    static final class DateRangeIterator implements ScaleIterator {
        private final int stepAmount;

        private final int stepField;

        private final Calendar current;

        private final Calendar endCalendar;

        /**
         * Initializes a new instance of the {@link DateRangeIterator} class.
         *
         * @param start the start value
         * @param end the end value
         * @param interval the step amount in units of the field
         * @param field the field
         */
        public DateRangeIterator(double start, double end, int interval, int field) {
            // Both calendars use the default time zone and locale, so tick positions follow local
            // calendar boundaries.
            this.endCalendar = Calendar.getInstance();

            final Calendar initValue = Calendar.getInstance();
            initValue.setTimeInMillis((long) start);

            // adjust start number
            final Calendar result = Calendar.getInstance();
            // Starts at epoch zero so every field finer than the step field stays at its epoch
            // value, snapping the first tick to a whole unit.
            result.setTimeInMillis(0);

            // A -1 field comes from a non-date interval setting and has no calendar meaning.
            if (field == -1) {
                throw new IllegalArgumentException("intervalType"); //$NON-NLS-1$
            }

            // copy the given field and all coarser ones up to the year
            switch (field) {
                case Calendar.MILLISECOND:
                    result.set(Calendar.MILLISECOND, initValue.get(Calendar.MILLISECOND));
                case Calendar.SECOND:
                    result.set(Calendar.SECOND, initValue.get(Calendar.SECOND));
                case Calendar.MINUTE:
                    result.set(Calendar.MINUTE, initValue.get(Calendar.MINUTE));
                case Calendar.HOUR:
                    result.set(Calendar.HOUR_OF_DAY, initValue.get(Calendar.HOUR_OF_DAY));
                case Calendar.DAY_OF_MONTH:
                    result.set(Calendar.DAY_OF_MONTH, initValue.get(Calendar.DAY_OF_MONTH));
                case Calendar.MONTH:
                    result.set(Calendar.MONTH, initValue.get(Calendar.MONTH));
                case Calendar.YEAR:
                    result.set(Calendar.YEAR, initValue.get(Calendar.YEAR));
                    break;
                default:
                    break;
            }

            // check correct
            if (result.getTimeInMillis() < start) {
                result.add(field, 1);
            }

            this.current = result;
            this.endCalendar.setTimeInMillis((long) end);

            this.stepAmount = interval;
            this.stepField = field;
        }

        @Override
        public final boolean advance() {
            // The step is applied before the first read, so callers call advance() before
            // current() and the constructor's value itself is skipped; the last tick strictly
            // before end is the final one.
            this.current.add(this.stepField, this.stepAmount);
            return this.current.before(this.endCalendar);
        }

        @Override
        public final double current() {
            return this.current.getTimeInMillis();
        }
    }

    /**
     * The scale iterator based on double values.
     *
     */
    static final class DoubleRangeIterator implements ScaleIterator {
        private final double end;

        private final double step;

        private double current;

        /**
         * Initializes a new instance of the {@link DoubleRangeIterator} class.
         *
         * @param start the start value
         * @param end the end value
         * @param interval the interval in ticks
         */
        public DoubleRangeIterator(double start, double end, double interval) {
            // The first value is the start rounded up to a multiple of the interval; as advance()
            // adds a step before the first read, that value is skipped too.
            this.current = MathUtils.cellingTo(start, interval);
            // adjust start number
            this.end = end;
            this.step = interval;
        }

        @Override
        public final boolean advance() {
            this.current += this.step;
            // The end value itself is included, unlike the date iterator.
            return this.current <= this.end;
        }

        @Override
        public final double current() {
            return this.current;
        }
    }

    /**
     * The Time interval types.
     */
    public enum IntervalType {

        /**
         * The floating point data.
         */
        Double(-1),

        /**
         * The millisecond data.
         */
        Milliseconds(Calendar.MILLISECOND),

        /**
         * The second data.
         */
        Seconds(Calendar.SECOND),

        /**
         * The minutes data.
         */
        Minutes(Calendar.MINUTE),

        /**
         * The hours data.
         */
        Hours(Calendar.HOUR),

        /**
         * The days data.
         */
        Days(Calendar.DAY_OF_MONTH),

        /**
         * The month data.
         */
        Month(Calendar.MONTH),

        /**
         * The years data.
         */
        Years(Calendar.YEAR);

        /**
         * The Field.
         */
        protected final int Field;

        /**
         * Initializes a new instance of the {@link IntervalType} class.
         *
         * @param field the field in calendar
         * @see Calendar
         */
        IntervalType(int field) {
            // Field holds a java.util.Calendar field constant, or -1 for plain numbers.
            this.Field = field;
        }
    }
}
