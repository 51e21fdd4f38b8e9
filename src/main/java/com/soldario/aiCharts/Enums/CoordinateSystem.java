package com.soldario.aiCharts.Enums;

/**
 * Coordinate system of a chart area.
 */
public enum CoordinateSystem {
    /**
     * X axis along the bottom, Y axis along the left side.
     */
    Cartesian
}
