package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * The This class draws the strip line on axis scale. This is useful for selection or decoration
 * purposes.
 * <p>
 * Strip line can be used in any area of canvas, but it appears on axis cross point. Because vertic
 * axis and horizontal axis can have different scale any strip line just draws a strip line element
 * on canvas depends on axis and all other parameters.
 * </p>
 * <p>
 * Can have own background and title.
 * </p>
 * <p>
 * Strip Line repeats on axis until it does not correspond the axis visible window. Repeate modes
 * controlled by {@link #getPeriod()} and {@link #getWidth()} accordingly.
 * </p>
 *
 */
public final class ChartAxisStripLine {
    private static final Drawable DEFAULT_BACKGROUND;
    static {
        ShapeDrawable sd = new ShapeDrawable();
        // Shared by every strip line, so changing this drawable's bounds in draw affects all of
        // them; it is a 100-alpha white fill.
        sd.getPaint().setColor(Color.argb(100, 255, 255, 255));

        DEFAULT_BACKGROUND = sd;
    }

    /** The style of title. */
    private final LabelStyle labelStyle = new LabelStyle();

    /** the start of the strip line on axis. */
    private double start = Double.NaN;

    /** the end of the strip line on axis. */
    private double end = Double.NaN;

    /** the width of the strip. */
    private double width = Double.POSITIVE_INFINITY;

    /** Period of repeats strip line sections. */
    private double period = 0.0;

    /**
     * Defines strip's background.
     */
    private Drawable background = DEFAULT_BACKGROUND;

    /**
     * Initializes a new instance of the {@link ChartAxisStripLine} class.
     */
    public ChartAxisStripLine() {
        this.labelStyle.paint = new Paint();
        this.labelStyle.alignment = ChartAreaAlignment.layout(Alignment.Center, Alignment.Center);
    }

    /**
     * Initializes a new instance of the {@link ChartAxisStripLine} class.
     * 
     * @param width the width of strip line on axis
     * @param period the period of repeats strip line
     */
    public ChartAxisStripLine(double width, double period) {
        this();

        this.width = width;
        this.period = period;
    }

    /**
     * The paints this strip line.
     * 
     * @param canvas the canvas
     * @param chartBounds the bounds of Canvas
     * @param axis the axis
     */
    protected final void draw(Canvas canvas, Rect chartBounds, ChartAxis axis) {
        // Image margins
        Rect padding = new Rect();

        final ChartAxisScale axisScaleProvider = axis.getScale();
        final boolean vertical = axis.getPosition().IsVertical;

        final boolean showText = !TextUtils.isEmpty(this.labelStyle.text);

        // Axis min/max
        double axisMin = Double.isNaN(this.start) ? axisScaleProvider.getVisibleMinimum() : this.start;
        // NaN start or end means the strip follows the current visible bounds.
        double axisMax = Double.isNaN(this.end) ? axisScaleProvider.getVisibleMaximum() : this.end;

        // Length of scale
        double stripWidth = Double.isInfinite(this.width) ? (axisMax - axisMin) : this.width;

        if (showText) {
            this.labelStyle.measure(null);
        }

        if (this.background != null) {
            this.background.getPadding(padding);
        }

        int l = chartBounds.left;
        int t = chartBounds.top;

        int r = chartBounds.right;
        int b = chartBounds.bottom;

        // Each pass draws one strip and moves by period; a period of zero draws only once, and a
        // negative period would never end the loop.
        while (axisMin < axisMax) {
            double v1Coef = axisScaleProvider.valueToCoefficient(axisMin);
            double v2Coef = axisScaleProvider.valueToCoefficient(axisMin + stripWidth);

            if (vertical) {
                if (axis.isInverted()) {
                    // Inverted vertical axes grow downward, so the coefficients are measured from
                    // the top.
                    t = (int) (chartBounds.top + v1Coef * chartBounds.height());
                    b = (int) (chartBounds.top + v2Coef * chartBounds.height());
                } else {
                    t = (int) (chartBounds.bottom - v2Coef * chartBounds.height());
                    b = (int) (chartBounds.bottom - v1Coef * chartBounds.height());
                }
            } else {
                if (axis.isInverted()) {
                    r = (int) (chartBounds.right - v1Coef * chartBounds.width());
                    l = (int) (chartBounds.right - v2Coef * chartBounds.width());
                } else {
                    l = (int) (chartBounds.left + v1Coef * chartBounds.width());
                    r = (int) (chartBounds.left + v2Coef * chartBounds.width());
                }
            }

            if (this.background != null) {
                this.background.setBounds(l, t, r, b);
                this.background.draw(canvas);
            }

            if (showText) {
                this.labelStyle.layout(l + padding.left, t + padding.top, r - padding.right, b - padding.bottom, null);
                this.labelStyle.draw(canvas, null);
            }

            // Checked after drawing so a non-repeating strip is still drawn once.
            if (this.period == 0) {
                break;
            }

            axisMin += this.period;
        }
    }

    /**
     * The gets the background.
     * 
     * @return Can have corresponding background.
     */
    public final Drawable getBackground() {
        // The shared default is reported as null, matching setBackground(null) restoring it.
        return this.background == DEFAULT_BACKGROUND ? null : this.background;
    }

    /**
     * The gets the color.
     * 
     * @return the color
     */
    public final int getColor() {
        // Always the default color, whatever background or setColor value is in use.
        return Color.argb(100, 255, 255, 255);
    }

    /**
     * The gets the end.
     * 
     * @return the End
     */
    public final double getEnd() {
        return this.end;
    }

    /**
     * The gets the Horizontal alignment.
     * 
     * @return the HorizontalAlignment
     */
    public final Alignment getHorizontalAlignment() {
        return ChartAreaAlignment.getHorizontal(this.labelStyle.alignment);
    }

    /**
     * The gets the period.
     * 
     * @return the Period, in same units as Width property.
     */
    public final double getPeriod() {
        return this.period;
    }

    /**
     * The gets the start.
     * 
     * @return the Start
     */
    public final double getStart() {
        return this.start;
    }

    /**
     * The gets the text.
     * 
     * @return the Text
     */
    public final String getText() {
        return this.labelStyle.text;
    }

    /**
     * The gets the text angle.
     * 
     * @return the TextAngle
     */
    public final float getTextAngle() {
        return this.labelStyle.angle == null ? 0F : this.labelStyle.angle.degrees;
    }

    /**
     * The gets the text paint.
     * 
     * @return the text paint (this class is mutable)
     */
    public final Paint getTextPaint() {
        return this.labelStyle.paint;
    }

    /**
     * The gets the Vertical alignment.
     * 
     * @return the VerticalAlignment
     */
    public final Alignment getVerticalAlignment() {
        return ChartAreaAlignment.getVertical(this.labelStyle.alignment);
    }

    /**
     * The gets the width.
     * 
     * @return the Width
     */
    public final double getWidth() {
        return this.width;
    }

    /**
     * Sets the alignment.
     * 
     * @param horizontal the horizontal alignment
     * @param vertical the vertical alignment
     */
    public final void setAlignment(Alignment horizontal, Alignment vertical) {
        this.labelStyle.alignment = ChartAreaAlignment.layout(horizontal, vertical);
    }

    /**
     * The Defines strip's background.
     * 
     * @param value set <code>null</code> to reset to the default background
     */
    public final void setBackground(Drawable value) {
        if (value == null) {
            this.background = DEFAULT_BACKGROUND;
        } else {
            this.background = value;
        }
    }

    /**
     * The set Color .
     * 
     * @param value the color in AARRGGBB format.
     */
    public final void setColor(int value) {
        final ShapeDrawable stripLineBackground = new ShapeDrawable();
        stripLineBackground.getPaint().setColor(value);

        this.background = stripLineBackground;
    }

    /**
     * The sets the end.
     * 
     * @param value the End to set
     */
    public final void setEnd(double value) {
        this.end = value;
    }

    /**
     * The sets the Horizontal alignment.
     * 
     * @param value the HorizontalAlignment to set
     */
    public final void setHorizontalAlignment(Alignment value) {
        // The alignment packs horizontal in the low four bits and vertical in the next four, each
        // as the Alignment ordinal.
        this.labelStyle.alignment = (this.labelStyle.alignment & 0xF0) | (value.ordinal());
    }

    /**
     * The sets the period.
     * 
     * @param value the Period to set
     */
    public final void setPeriod(double value) {
        this.period = value;
    }

    /**
     * The sets the start.
     * 
     * @param value the Start to set
     */
    public final void setStart(double value) {
        this.start = value;
    }

    /**
     * The sets the text.
     * 
     * @param value the Text to set
     */
    public final void setText(String value) {
        this.labelStyle.text = value;
    }

    /**
     * The sets the text angle.
     * 
     * @param value the TextAngle to set
     */
    public final void setTextAngle(float value) {
        this.labelStyle.angle = new TextAngle(value);
    }

    /**
     * The sets the Vertical alignment.
     * 
     * @param value the VerticalAlignment to set
     */
    public final void setVerticalAlignment(Alignment value) {
        this.labelStyle.alignment = (this.labelStyle.alignment & 0x0F) | (value.ordinal() << 4);
    }

    /**
     * The sets the width.
     * 
     * @param value the Width to set
     */
    public final void setWidth(double value) {
        this.width = value;
    }

}
