package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.util.AttributeSet;

/**
 * Base of the parts of a chart.
 */
public abstract class ChartElement {
    /**
     * Returns the chart this element belongs to.
     *
     * @return the chart, or null while the element is not in a chart.
     */
    protected abstract ChartEngine getChart();

    /**
     * Reads one XML attribute of the element; subclasses handle their names and call super.
     *
     * @param resources  resources to resolve references.
     * @param attrName   the attribute name.
     * @param index      the index of the attribute in attributes.
     * @param attributes the attributes of the element tag.
     */
    protected void inflateAttributes(Resources resources, String attrName, int index, AttributeSet attributes) {
        // no attributes at this level
    }

    /**
     * Reads every attribute of an element tag.
     */
    final void inflate(Resources resources, AttributeSet attributes) {
        for (int i = 0, count = attributes.getAttributeCount(); i < count; i++) {
            inflateAttributes(resources, attributes.getAttributeName(i), i, attributes);
        }
    }
}
