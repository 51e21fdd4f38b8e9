package com.soldario.aiCharts.Base;

/**
 * Receives the change flags the chart broadcasts (0x10 series, 0x20 points, 0x200 annotations).
 */
public interface INotificationListener {
    /**
     * Called after a change of chart content.
     *
     * @param flags the kind of change.
     */
    void onNotification(int flags);
}
