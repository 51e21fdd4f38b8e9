package com.soldario.aiCharts.Base;

/**
 * Makes a view item for a source object.
 *
 * @param <T> the item type.
 */
public interface IItemBinder<T> {
    /**
     * Binds the source object to an item.
     *
     * @param source the source object (series, point, annotation or any custom object).
     * @param reuse  an item to fill again, or null to create one.
     * @return the bound item.
     */
    T bind(Object source, T reuse);
}
