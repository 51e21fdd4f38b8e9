package com.soldario.aiCharts.Base;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Layout contracts of the chart: the engine docks each {@link IElement} to a side of the chart.
 */
public interface ILayout {
    /**
     * An element that the chart measures and then places.
     */
    interface IElement {
        /**
         * Measures the element.
         *
         * @param available in: the available size; out: the size the element wants.
         */
        void measure(Point available);

        /**
         * Places the element.
         *
         * @param availableSpace in: the space given to the element; out: the element bounds.
         */
        void layout(Rect availableSpace);
    }
}
