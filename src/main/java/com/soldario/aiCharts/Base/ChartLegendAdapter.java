package com.soldario.aiCharts.Base;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Describes the ChartLegendAdapter class.
 */
public abstract class ChartLegendAdapter {
    /**
     * The legend item factory.
     */
    protected final IItemBinder<ChartLegendItem> m_itemsFactory;
    /**
     * The _legend.
     */
    protected ChartLegend m_legend;
    /**
     * The _legend items.
     */
    protected final Vector<ChartLegendItem> m_legendItems = new Vector<ChartLegendItem>();

    /**
     * Initializes a new instance of the ChartLegendAdapter class.
     *
     * @param itemsFactory The value.
     */
    protected ChartLegendAdapter(final IItemBinder<ChartLegendItem> itemsFactory) {
        // Null only for GroupItemsAdapter, which overrides getLegendItems and never calls the
        // binder.
        m_itemsFactory = itemsFactory;
    }

    /**
     * Initializes the specified legend.
     * <p/>
     * NOTE: This method is not a part of public API library and therefore users SHOULD NOT call it from their
     * application. This method is for internal usage.
     *
     * @param legend The legend.
     */
    void attach(final ChartLegend legend) {
        // refuse to attach to another legend while one is set
        if (m_legend != null && legend != null && m_legend != legend) {
            // One adapter serves at most one legend; re-attaching the same legend or detaching
            // with null is allowed.
            throw new InvalidParameterException("Legend is already set.");
        }

        m_legend = legend;
        // Binding always starts again from empty items after a change of legend.
        m_legendItems.clear();
    }

    /**
     * Control predicate
     *
     * @param flags to controls
     * @return <code>true</code> if controls can access provided flags
     */
    boolean acceptsFlags(final int flags) {
        // Accepts nothing by default, so a legend ignores chart notifications unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Gets list of series using current legend.
     *
     * @return the enumerable with series of this legend
     */
    protected ArrayList<ChartSeries> getCorrespondingSeries() {
        // Needs an attached legend that has a chart; otherwise a NullPointerException follows.
        final ArrayList<ChartSeries> series = new ArrayList<ChartSeries>();

        // search correlating series within chart
        for (final ChartSeries s : m_legend.getChart().getSeries()) {
            // Compared by reference: a series belongs here only if it points to this exact legend
            // instance.
            if (s.getLegendInst() == m_legend) {
                series.add(s);
            }
        }

        return series;
    }

    /**
     * Gets the collection of legend items.
     *
     * @return the prepared legend items list
     */
    protected List<ChartLegendItem> getLegendItems() {
        final List<?> items = getSourceItems();

        if (items != null) {
            // Growing pads with nulls, which the binder gets as the item to reuse; shrinking drops
            // extra items. Existing items are reused by position.
            m_legendItems.setSize(items.size());

            for (int i = 0, count = m_legendItems.size(); i < count; i++) {
                final ChartLegendItem item = m_legendItems.get(i);
                // The binder may return the item it was given or a new one; whatever it returns is
                // stored back.
                final ChartLegendItem legendItem = m_itemsFactory.bind(items.get(i), item);
                legendItem.setLegend(m_legend);
                m_legendItems.set(i, legendItem); // post back
            }
        }

        // With a null source the previous items are returned unchanged; callers get the live list,
        // not a copy.
        return m_legendItems;
    }

    /**
     * Gets the collection of legend items before LegendItems creation.
     *
     * @return the enumerable with items of this legend
     */
    protected List<?> getSourceItems() {
        return null;
    }

    /**
     * Describes the GroupItemsAdapter class.
     */
    public static final class GroupItemsAdapter extends ChartLegendAdapter {
        /**
         * The _providers.
         */
        private final ChartLegendAdapter[] adapters;

        /**
         * Initializes a new instance of the GroupItemsAdapter class.
         *
         * @param adapters The value.
         */
        public GroupItemsAdapter(final ChartLegendAdapter... adapters) {
            // The group gives no binder; items come from the child adapters.
            super(null); // group items provider do not support customized factory

            this.adapters = adapters;
        }

        /**
         * Initializes the specified legend.
         *
         * @param legend The legend.
         */
        @Override
        final void attach(final ChartLegend legend) {
            super.attach(legend);

            for (final ChartLegendAdapter provider : adapters) {
                // Each child is tied to the same legend, so none of them can serve another legend
                // at the same time.
                provider.attach(legend);
            }
        }

        /**
         * Gets list of legend items.
         *
         * @return The list of legend items.
         */
        @Override
        public final List<ChartLegendItem> getLegendItems() {
            m_legendItems.clear();

            for (final ChartLegendAdapter provider : adapters) {
                // Children's items are joined in the order the adapters were given.
                m_legendItems.addAll(provider.getLegendItems());
            }

            return m_legendItems;
        }
    }

    /**
     * Describes the CustomItemsAdapter class.
     */
    public static final class CustomItemsAdapter<T> extends ChartLegendAdapter {
        /**
         * The _items list.
         */
        protected final ChartCollection<T> m_items;

        /**
         * Initializes a new instance of the CustomItemsAdapter class.
         */
        public CustomItemsAdapter() {
            this(null, ChartLegendItemsBinder.DEFAULT);
        }

        /**
         * Initializes a new instance of the CustomItemsAdapter class.
         *
         * @param items The items.
         */
        public CustomItemsAdapter(final Collection<T> items) {
            this(items, ChartLegendItemsBinder.DEFAULT);
        }

        /**
         * Initializes a new instance of the CustomItemsAdapter class.
         *
         * @param items The items.
         * @param itemsFactory The items factory.
         */
        public CustomItemsAdapter(final Collection<T> items, final IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
            // Any change to the items redraws an attached legend; the item cache in ChartLegend is
            // not cleared here.
            m_items = new ChartCollection<T>(new ChartCollection.IChangeListener<T>() {
                @Override
                public final void onChanged(final T oldItem, final T newItem, final int index) {
                    if (m_legend != null) {
                        m_legend.invalidateChart(true);
                    }
                }
            });

            if (items != null) {
                m_items.addAll(items);
            }
        }

        /**
         * Gets the items.
         *
         * @return The items.
         */
        public final List<T> getItems() {
            return m_items;
        }

        /**
         * Gets the collection of legend items before LegendItems creation.
         *
         * @return the enumerable with items of this legend
         */
        @Override
        protected final List<?> getSourceItems() {
            return m_items;
        }
    }

    /**
     * Describes the AnnotationItemsAdapter class.
     */
    public static final class AnnotationItemsAdapter extends ChartLegendAdapter {
        /**
         * Initializes a new instance of the AnnotationItemsAdapter class.
         */
        public AnnotationItemsAdapter() {
            this(ChartLegendItemsBinder.DEFAULT);
        }

        /**
         * Initializes a new instance of the AnnotationItemsAdapter class.
         *
         * @param itemsFactory The items factory.
         */
        public AnnotationItemsAdapter(final IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        /**
         * Control predicate
         *
         * @param flags to controls
         * @return <code>true</code> if controls can access provided flags
         */
        @Override
        final boolean acceptsFlags(final int flags) {
            // Reacts only when bit 0x200 is set in the flags.
            return (flags & 0x200) == 0x200;
        }

        /**
         * Gets the collection of legend items.
         *
         * @return the enumerable with items of this legend
         */
        @Override
        protected final List<?> getSourceItems() {
            return m_legend.getChart().getAnnotations();
        }
    }

    /**
     * Describes the SmartItemsAdapter class.
     */
    public static final class SmartItemsAdapter extends ChartLegendAdapter {
        /**
         * Initializes a new instance of the SmartItemsAdapter class.
         */
        public SmartItemsAdapter() {
            this(ChartLegendItemsBinder.DEFAULT);
        }

        /**
         * Initializes a new instance of the SmartItemsAdapter class.
         *
         * @param itemsFactory The items factory.
         */
        public SmartItemsAdapter(final IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        /**
         * Control predicate
         *
         * @param flags to controls
         * @return <code>true</code> if controls can access provided flags
         */
        @Override
        final boolean acceptsFlags(final int flags) {
            // Either bit 0x20 or 0x10 is enough to rebuild.
            return (flags & 0x20) == 0x20
                   || (flags & 0x10) == 0x10;
        }

        /**
         * Gets the items.
         *
         * @return The legend items source.
         */
        @Override
        protected final List<?> getSourceItems() {
            final List<ChartSeries> series = getCorrespondingSeries();

            // One series lists its points; several series list one item per series; none gives
            // null, leaving the previous items.
            if (series.size() == 1) {
                return series.get(0).getPoints().m_points;
            } else if (series.size() > 0) {
                return series;
            }

            return super.getSourceItems();
        }
    }

    /**
     * Describes the PointItemsAdapter class.
     */
    public static final class PointItemsAdapter extends ChartLegendAdapter {
        /**
         * Initializes a new instance of the PointItemsAdapter class.
         */
        public PointItemsAdapter() {
            this(ChartLegendItemsBinder.DEFAULT);
        }

        /**
         * Initializes a new instance of the PointItemsAdapter class.
         *
         * @param itemsFactory The items factory.
         */
        public PointItemsAdapter(final IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        /**
         * Control predicate
         *
         * @param flags to controls
         * @return <code>true</code> if controls can access provided flags
         */
        @Override
        final boolean acceptsFlags(final int flags) {
            return (flags & 0x20) == 0x20
                   || (flags & 0x10) == 0x10;
        }

        /**
         * Gets the items.
         *
         * @return The legend items source.
         */
        @Override
        protected final List<?> getSourceItems() {
            final ArrayList<Object> points = new ArrayList<Object>();

            // search correlating series within chart
            for (final ChartSeries s : getCorrespondingSeries()) {
                // Points of all matching series are joined in chart series order.
                points.addAll(s.getPoints().m_points);
            }

            return points;
        }
    }

    /**
     * Describes the SeriesItemsAdapter class.
     */
    public static final class SeriesItemsAdapter extends ChartLegendAdapter {
        /**
         * Initializes a new instance of the SeriesItemsAdapter class.
         */
        public SeriesItemsAdapter() {
            this(ChartLegendItemsBinder.DEFAULT);
        }

        /**
         * Initializes a new instance of the SeriesItemsAdapter class.
         *
         * @param itemsFactory The value.
         */
        public SeriesItemsAdapter(final IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        /**
         * Control predicate
         *
         * @param flags to controls
         * @return <code>true</code> if controls can access provided flags
         */
        @Override
        final boolean acceptsFlags(final int flags) {
            // Only bit 0x10 triggers a rebuild.
            return (flags & 0x10) == 0x10;
        }

        /**
         * Gets the collection of legend items.
         *
         * @return the enumerable with items of this legend
         */
        @Override
        protected final List<?> getSourceItems() {
            return getCorrespondingSeries();
        }
    }
}
