package com.soldario.aiCharts.Annotations;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Enums.Alignment;

/**
 * Annotation sample that can render text and/or drawable.
 */
@SuppressWarnings({"PointlessBooleanExpression", "BooleanMethodIsAlwaysInverted"})
public class ChartTextAnnotation extends ChartAnnotation {
    private final PointF pin = new PointF();
    private Paint connectorPaint;
    private boolean drawConnector;
    private boolean smartPositioning;
    private Drawable background;
    private TextPaint textPaint;
    private Alignment verticalAlignment = null;
    private Alignment horizontalAlignment = null;
    private String text;


    /**
     * Create annotation.
     *
     * @param text text content of the annotation.
     */
    public ChartTextAnnotation(final String text) {
        // An empty description is used, not null.
        this(text, "");
    }

    /**
     * Create annotation.
     *
     * @param text        content of the annotation.
     * @param description name of annotation that could be used to filter it.
     */
    public ChartTextAnnotation(final String text, final String description) {
        this(null, text, description);
    }

    /**
     * Create annotation.
     *
     * @param background drawable as background of text.
     * @param text       text content of the annotation.
     */
    public ChartTextAnnotation(final Drawable background, final String text) {
        this(background, text, "");
    }


    /**
     * Create annotation.
     *
     * @param background  drawable as background of text.
     * @param text        text content of the annotation.
     * @param description name of annotation that could be used to filter it.
     */
    public ChartTextAnnotation(final Drawable background, final String text, final String description) {
        // Defaults to centring the text on the pin; the field initializers of null are always
        // overwritten by a constructor.
        this(background, text, description, Alignment.Center, Alignment.Center);
    }


    /**
     * Create annotation.
     *
     * @param background          drawable as background of text.
     * @param text                text content of annotation.
     * @param description         name of annotation that could be used to filter it.
     * @param horizontalAlignment horizontal text alignment.
     * @param verticalAlignment   vertical text alignment.
     */
    public ChartTextAnnotation(final Drawable background, final String text, final String description, final Alignment horizontalAlignment,
                               final Alignment verticalAlignment) {
        this.drawConnector = true;
        this.smartPositioning = true;

        this.background = background;
        this.text = text;
        this.m_description = description;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.textPaint = new TextPaint();
        this.connectorPaint = new Paint();

        // setup defaults
        this.textPaint.setAntiAlias(true);
        // Opaque white text and connector by default.
        this.textPaint.setColor(0xFFFFFFFF);
        this.connectorPaint.setColor(0xFFFFFFFF);
        this.connectorPaint.setStrokeWidth(1.0f);
    }

    /**
     * Layout rectangle using {@link com.soldario.aiCharts.Enums.Alignment} rules at the pinPoint.
     *
     * @param pinPoint            location associated with annotation.
     * @param horizontalAlignment horizontal alignment rule.
     * @param verticalAlignment   vertical alignment rule.
     * @param width               width of annotation.
     * @param height              height of annotation.
     * @param gap                 gap between pin point and by end of annotation.
     * @param output              calculated view bounds relative to pinPoint.
     * @see {@link Rect}
     */
    private static void layout(final PointF pinPoint, final Alignment horizontalAlignment, final Alignment verticalAlignment, final int width,
                               final int height, final int gap, final Rect output) {
        // Integer halves; odd sizes round down, e.g. width 15 gives 7.
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        switch (horizontalAlignment) {
            case Far:
                // Unlike the drawable annotation, Far and Near add the offset gap between the pin
                // and the nearest edge; Center ignores the gap.
                output.left = (int) (pinPoint.x + gap);
                break;
            case Center:
                output.left = (int) (pinPoint.x - halfWidth);
                break;
            case Near:
                output.left = (int) (pinPoint.x - width - gap);
                break;
        }

        switch (verticalAlignment) {
            case Far:
                output.top = (int) (pinPoint.y + gap);
                break;
            case Center:
                output.top = (int) (pinPoint.y - halfHeight);
                break;
            case Near:
                output.top = (int) (pinPoint.y - height - gap);
                break;
        }

        // Right and bottom are derived last from the chosen left/top, so every branch yields a
        // rectangle of exactly width by height.
        output.bottom = output.top + height;
        output.right = output.left + width;
    }

    /**
     * Get drawable used as background of label.
     *
     * @return {@link Drawable} as background of labels.
     */
    public Drawable getBackground() {
        return background;
    }

    /**
     * Set drawable used as background of labels.
     *
     * @param value {@link Drawable} as background of labels.
     */
    public void setBackground(final Drawable value) {
        if (this.background != value) {
            this.background = value;
        }
    }

    /**
     * Tells if connection line should be drawn.
     *
     * @return <b>true</b> if annotation draws lines to the 'pin' point, <b>false</b> - no connectors shown.
     */
    public boolean getDrawConnector() {
        return this.drawConnector;
    }

    /**
     * Set draw connector or not.
     *
     * @param value <b>true</b> if annotation draws lines to the 'pin' point, <b>false</b> - no connectors shown.
     */
    public void setDrawConnector(final boolean value) {
        if (this.drawConnector != value) {
            this.drawConnector = value;
        }
    }

    /**
     * Get Paint used to render connectors.
     *
     * @return Paint to render connectors.
     */
    public Paint getConnectorPaint() {
        return this.connectorPaint;
    }

    /**
     * Get horizontal alignment of text relative to the specified pin point.
     *
     * @return alignment of text.
     */
    public Alignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Get vertical alignment of text relative to the specified pin point.
     *
     * @return alignment of text.
     */
    public Alignment getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Set both vertical and horizontal alignment of the text based on {@link Alignment}.
     *
     * @param horizontal horizontal alignment.
     * @param vertical   vertical alignment.
     * @see #getHorizontalAlignment()
     */
    public void setAlignment(final Alignment horizontal, final Alignment vertical) {
        this.setHorizontalAlignment(horizontal);
        this.setVerticalAlignment(vertical);
    }

    /**
     * Set horizontal alignment of the text based on {@link Alignment}.
     *
     * @param value text alignment.
     * @see #getHorizontalAlignment()
     */
    public void setHorizontalAlignment(final Alignment value) {
        // No null check; a null alignment makes the switch in layout throw NullPointerException
        // when drawing.
        this.horizontalAlignment = value;
    }

    /**
     * Set alignment of the text based on {@link Alignment}.
     *
     * @param value vertical alignment.
     * @see #getVerticalAlignment()
     */
    public void setVerticalAlignment(final Alignment value) {
        this.verticalAlignment = value;
    }

    /**
     * Tells if text annotation will reposition to unobstructed location.
     *
     * @return <b>true</b> if annotation moves away from edges on chart if it's 'over'. <b>false</b> - keep annotation in initial position.
     */
    public boolean getSmartPositioning() {
        return smartPositioning;
    }

    /**
     * Set or disable smart positioning.
     *
     * @param value <b>true</b> to enable smart positioning.
     */
    public void setSmartPositioning(final boolean value) {
        if (this.smartPositioning != value) {
            this.smartPositioning = value;
        }
    }

    /**
     * Get draw content of this text label.
     *
     * @return label content.
     */
    public String getText() {
        return text;
    }

    /**
     * Set text content of this label.
     *
     * @param value string data.
     */
    public void setText(final String value) {
        this.text = value;
    }

    /**
     * Get color if text label.
     *
     * @return RGBA color.
     */
    public int getTextColor() {
        return this.textPaint.getColor();
    }

    /**
     * Set color of the labels text.
     *
     * @param value RGBA color.
     * @see android.graphics.Paint#setColor(int)
     */
    public void setTextColor(final int value) {
        if (this.textPaint.getColor() != value) {
            this.textPaint.setColor(value);
        }
    }

    /**
     * Get settings/Paint used to draw label text.
     *
     * @return Paint
     */
    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    /**
     * {@inheritDoc}
     *
     * @see #setPosition(ChartAnnotationPosition)
     */
    @Override
    public void draw(final Canvas canvas, final ChartEngine engine) {

        // Requires a position; with a null position this throws before anything is drawn.
        this.getPosition().getPin(engine, this.pin);

        Rect screen = engine.getBounds();

        Rect outputView = new Rect();
        Rect padding = new Rect();
        int offset = this.m_offset;
        // Throws if the text is null; the width is rounded up so the label box is never narrower
        // than the measured text.
        int textWidth = (int) Math.ceil(this.textPaint.measureText(this.text));
        // Height uses the text size, not font ascent plus descent.
        int textHeight = (int) Math.ceil(this.textPaint.getTextSize());

        int width, height;

        if (this.background != null) {
            this.background.getPadding(padding);

            // Background padding is added around the text, but never shrinks the box below the
            // background's minimum size.
            width = Math.max(padding.left + textWidth + padding.right, this.background.getMinimumWidth());
            height = Math.max(padding.top + textHeight + padding.bottom, this.background.getMinimumHeight());
        } else {
            width = textWidth;
            height = textHeight;
        }

        // - - - calculate an bounds for the text, based on 'pin' point

        ChartTextAnnotation.layout(this.pin, this.horizontalAlignment, this.verticalAlignment, width, height, offset, outputView);

        // - - - calculate best location for the text label (auto-position)

        if (this.smartPositioning) {
            // Repositioning is decided per axis by which half of the screen the pin lies in,
            // flipping the label toward the centre only when it overflows that edge.
            int centerX = screen.centerX();
            int centerY = screen.centerY();
            Alignment horizontal = this.horizontalAlignment;

            // Pin left of centre and label off the left edge: relayout with Far so the label sits
            // to the right of the pin.
            if (this.pin.x < centerX && outputView.left < screen.left) {
                // move to fit on screen horizontally.
                horizontal = Alignment.Far;
                ChartTextAnnotation.layout(this.pin, horizontal, this.verticalAlignment, width, height, offset, outputView);
            } else if (this.pin.x > centerX && outputView.right > screen.right) {
                // Pin right of centre and label past the right edge: relayout with Near so it sits
                // to the left.
                horizontal = Alignment.Near;
                ChartTextAnnotation.layout(this.pin, horizontal, this.verticalAlignment, width, height, offset, outputView);
            }

            // The vertical relayout keeps the horizontal alignment chosen above, so a horizontal
            // flip made just above survives when both axes overflow.
            if (this.pin.y < centerY && outputView.top < screen.top) {
                // move to fit on screen vertically.
                ChartTextAnnotation.layout(this.pin, horizontal, Alignment.Far, width, height, offset, outputView);
            } else if (this.pin.y > centerY && outputView.bottom > screen.bottom) {
                // move to fit on screen vertically.
                ChartTextAnnotation.layout(this.pin, horizontal, Alignment.Near, width, height, offset, outputView);
            }
        }

        // - - - draw connector lines
        if (this.drawConnector) {
            // The connector ends at the box centre on any axis where the pin lies inside the box's
            // span, otherwise at the box edge nearest the pin.
            float endX = outputView.centerX();
            float endY = outputView.centerY();

            // Box lies wholly left of the pin: end at its right edge.
            if (outputView.right < this.pin.x) {
                endX = outputView.right;
            } else if (outputView.left > this.pin.x) {
                endX = outputView.left;
            }

            if (outputView.bottom < this.pin.y) {
                endY = outputView.bottom;
            } else if (outputView.top > this.pin.y) {
                endY = outputView.top;
            }

            // Drawn before the background, so the background covers any part of the line that
            // overlaps the box.
            canvas.drawLine(this.pin.x, this.pin.y, endX, endY, this.connectorPaint);
        }

        // - - - draw background

        if (this.background != null) {
            this.background.setBounds(outputView);
            this.background.draw(canvas);
        }

        // - - - draw text of the label

        int textX = (padding.left + outputView.left + outputView.right - padding.right) / 2;
        // Centre of the padded content area, e.g. top 10, bottom 40, padding 4 and 6 give (4 + 10
        // + 40 - 6) / 2 = 24.
        int textY = (padding.top + outputView.top + outputView.bottom - padding.bottom) / 2;

        // The baseline is placed half a text size below the centre and lifted by the descent so
        // the glyphs sit roughly centred vertically.
        canvas.drawText(this.text, textX - textWidth / 2, textY + textHeight / 2 - this.textPaint.descent(), this.textPaint);
    }
}
