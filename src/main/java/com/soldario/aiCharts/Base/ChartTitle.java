package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A title docked to a side of the chart (the top by default); on the left or right side it is
 * read bottom to top.
 */
public class ChartTitle extends ChartLayoutElement {
    private final TextPaint textPaint = new TextPaint();
    private final LabelStyle style = new LabelStyle();
    private String text;

    public ChartTitle() {
        this(null);
    }

    public ChartTitle(String text) {
        this.text = text;
        this.m_dock = Dock.Top;

        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(16.0f);

        this.style.paint = this.textPaint;
        this.style.alignment = ChartAreaAlignment.layout(com.soldario.aiCharts.Enums.Alignment.Center,
                com.soldario.aiCharts.Enums.Alignment.Center);
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    @Override
    protected void inflateAttributes(Resources resources, String attrName, int index, AttributeSet attributes) {
        if ("text".equalsIgnoreCase(attrName)) {
            this.text = attributes.getAttributeValue(index);
            invalidateChart(true);
        }

        super.inflateAttributes(resources, attrName, index, attributes);
    }

    @Override
    public void measure(Point available) {
        if (TextUtils.isEmpty(this.text)) {
            m_measuredWidth = 0;
            m_measuredHeight = 0;
        } else {
            int padding = (int) (this.textPaint.getTextSize() / 4);

            this.style.text = this.text;
            this.style.angle = m_dock.vertical ? new TextAngle(-90.0f) : null;
            this.style.measure(available);

            m_measuredWidth = available.x + 2 * padding;
            m_measuredHeight = available.y + 2 * padding;
        }

        available.set(m_measuredWidth, m_measuredHeight);
    }

    /**
     * Draws the title in its bounds.
     */
    void draw(Canvas canvas) {
        if (!TextUtils.isEmpty(this.text)) {
            this.style.text = this.text;
            this.style.measure(null);
            this.style.layout(m_bounds.left, m_bounds.top, m_bounds.right, m_bounds.bottom, null);
            this.style.draw(canvas, null);
        }
    }
}
