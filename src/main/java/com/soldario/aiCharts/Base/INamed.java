package com.soldario.aiCharts.Base;

/**
 * An element that can be found by name in a {@link ChartNamedCollection}.
 */
public interface INamed {
    /**
     * Returns the name.
     *
     * @return the name, or null when the element is unnamed.
     */
    String getName();

    /**
     * Sets the name.
     *
     * @param value the new name.
     */
    void setName(String value);
}
