package com.soldario.aiCharts.Enums;

/**
 * Alignment of an element relative to a pin point or inside a rectangle. The ordinal is packed
 * into alignment bit fields, so the order of the constants matters.
 */
public enum Alignment {
    /**
     * Toward the left or top.
     */
    Near,
    /**
     * In the middle.
     */
    Center,
    /**
     * Toward the right or bottom.
     */
    Far
}
