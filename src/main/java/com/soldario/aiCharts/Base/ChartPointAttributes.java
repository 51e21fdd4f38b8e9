package com.soldario.aiCharts.Base;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * The drawing attributes of the points of a series.
 */
public interface ChartPointAttributes {
    /**
     * @return the fill colour (the line colour for line types).
     */
    int getBackColor();

    /**
     * @return a drawable that fills shapes instead of the colour, or null.
     */
    Drawable getBackDrawable();

    /**
     * @return true when the back drawable is tinted with the back colour.
     */
    boolean isBackFilterEnabled();

    /**
     * @return a template paint (stroke join, path effect, ...), or null.
     */
    Paint getPaint();

    /**
     * @return the border colour; transparent draws no border.
     */
    int getBorderColor();

    /**
     * @return the width of lines and borders, in pixels.
     */
    float getLineWidth();
}
