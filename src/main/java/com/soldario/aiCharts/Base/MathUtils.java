package com.soldario.aiCharts.Base;

/**
 * Numeric helpers of the chart.
 */
public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Limits a value to a range; when min is above max, min wins.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Limits a value to a range; when min is above max (e.g. 1 and 0 for an empty list), min wins.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Rounds a value down to a multiple of step; a step that is not a positive finite number
     * leaves the value as it is.
     */
    public static double floorTo(double value, double step) {
        if (!isStep(step)) {
            return value;
        }
        return Math.floor(value / step) * step;
    }

    /**
     * Rounds a value up to a multiple of step; a step that is not a positive finite number leaves
     * the value as it is.
     */
    public static double cellingTo(double value, double step) {
        if (!isStep(step)) {
            return value;
        }
        return Math.ceil(value / step) * step;
    }

    /**
     * Null-safe equality.
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    private static boolean isStep(double step) {
        return step > 0 && !Double.isInfinite(step);
    }
}
