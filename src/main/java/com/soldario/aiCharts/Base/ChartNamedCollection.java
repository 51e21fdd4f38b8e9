package com.soldario.aiCharts.Base;

import android.text.TextUtils;

import java.util.Objects;

/**
 * A chart collection whose items can be found by name; names must be unique (unnamed items are
 * allowed in any number).
 *
 * @param <T> the item type
 */
public class ChartNamedCollection<T extends INamed> extends ChartCollection<T> {
    private static final long serialVersionUID = -3577032722101860551L;

    public ChartNamedCollection(IChangeListener<T> listener) {
        super(listener);
    }

    /**
     * Returns the first item with the name.
     *
     * @param name the name.
     * @return the item, or null.
     */
    public T get(String name) {
        for (T item : this) {
            if (MathUtils.areEqual(item.getName(), name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Throws if another item already has the name.
     *
     * @param name the name to check.
     */
    public void validateName(String name) {
        if (!TextUtils.isEmpty(name) && get(name) != null) {
            throw new IllegalArgumentException("Name is already used: " + name);
        }
    }

    @Override
    protected void validate(T newItem) {
        Objects.requireNonNull(newItem, "item");
        if (contains(newItem)) {
            throw new IllegalArgumentException("Item is already in the collection");
        }
        validateName(newItem.getName());
    }
}
