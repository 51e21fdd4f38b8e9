package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The is a list implementation. Main features. All items of this collection have notification about
 * changing; change can be verified by external listener.
 *
 * @param <E> the element type
 */
public class ChartCollection<E> extends ArrayList<E> {
    private static final long serialVersionUID = 8939892499583059207L;
    private transient IChangeListener<E> changeListener;

    /**
     * Initializes a new instance of the {@link ChartCollection} class. This collection tracks
     * changes.
     *
     * @param listener the listener
     */
    public ChartCollection(IChangeListener<E> listener) {
        super();
        this.changeListener = listener;
    }

    @Override
    public void add(int location, E object) {
        this.validate(object);
        super.add(location, object);
        this.onChanged(object, null, location);
    }

    @Override
    public final boolean add(E object) {
        this.validate(object);
        if (super.add(object)) {
            // Reports the new item's index, which is the last one after the add, like
            // add(int, E) which reports the index itself.
            this.onChanged(object, null, this.size() - 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(int i, Collection<? extends E> collection) {

        for (E o : collection) {
            this.validate(o);
        }

        boolean result = super.addAll(i, collection);
        if (result) {

            // notify the listener about each added item
            for (E o : collection) {
                // Goes through onChanged like the other methods.
                this.onChanged(o, null, i++);
            }
        }

        return result;
    }

    @Override
    public void clear() {

        // The items are copied first so each removed one can still be reported after the list is
        // emptied, in their former order.
        Object[] array = this.toArray();

        super.clear();

        int position = 0;
        for (Object object : array) {
            this.onChanged(null, (E) object, position++);
        }
    }

    /**
     * The action that fires after both changing collections. use <code>newItem==null</code> for detect deleting
     * item, <code>oldItem==null</code> for detect adding items.
     *
     * @param newItem new item
     * @param oldItem old item
     * @param position position inside collection
     */
    protected void onChanged(E newItem, E oldItem, int position) {
        if (this.changeListener != null) {
            this.changeListener.onChanged(newItem, oldItem, position);
        }
    }

    @Override
    public E remove(int location) {
        E result = super.remove(location);
        this.onChanged(null, result, location);

        return result;
    }

    @Override
    public boolean remove(Object object) {
        // The index is taken before removal since it cannot be found afterwards.
        final int index = this.indexOf(object);

        if (super.remove(object)) {
            this.onChanged(null, (E) object, index);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        Object[] array = this.toArray();
        boolean result = super.removeAll(collection);
        if (result) {
            // Listeners are told after removal, only for items the list held, with their former
            // positions in this list, last first.
            for (int position = array.length - 1; position >= 0; position--) {
                if (collection.contains(array[position])) {
                    this.onChanged(null, (E) array[position], position);
                }
            }
        }

        return result;
    }

    @Override
    public E set(int index, E object) {
        this.validate(object);

        E result = super.set(index, object);
        // The listener gets both the new item and the one it replaced at the same index.
        this.onChanged(object, result, index);

        return result;
    }

    /**
     * The validate.
     *
     * @param newItem new item
     *
     */
    protected void validate(E newItem) {
        // no validations by default
    }

    /**
     * The listener interface for receiving change events of a {@link ChartCollection}. The
     * listener is passed to the collection's constructor.
     *
     * @param <E> the element type
     */
    public interface IChangeListener<E> {

        /**
         * The action that fires after both changing collections. use <code>newItem==null</code> for
         * detect deleting item, <code>oldItem==null</code> for detect adding items.
         *
         * @param newItem new item
         * @param oldItem old item
         * @param position position inside collection
         */
        void onChanged(E newItem, E oldItem, int position);
    }
}
