package com.soldario.aiCharts.Base;

/**
 * The colours given to series in turn: series i takes colour i, wrapping around.
 */
public class ChartPalette {
    private final int[] colors;

    /**
     * @param colors the colours, at least one.
     */
    public ChartPalette(int... colors) {
        if (colors == null || colors.length == 0) {
            throw new IllegalArgumentException("colors");
        }
        this.colors = colors.clone();
    }

    /**
     * Returns the colour for an index; a negative index takes the first colour.
     */
    public int getColor(int index) {
        return this.colors[Math.max(index, 0) % this.colors.length];
    }
}
