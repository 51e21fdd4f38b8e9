package com.soldario.aiCharts.Base;

/**
 * Told whenever the chart needs to be drawn again.
 */
public interface IInvalidateListener {
    /**
     * Called when the chart must be redrawn.
     */
    void onInvalidate();
}
