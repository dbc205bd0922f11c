/*
 * Builds XY item labels through the JFreeChart standard generator, then replaces the series name
 * in slot {0} with a group name looked up per item in a GroupNameValuesContainer. The container is
 * optional and is set after construction. Until it is set, or when it holds no entry for an item,
 * the labels are exactly those of the parent class.
 */
package com.inet.jfree.chart.labels;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Item labels of an XY chart whose series name ({0} in the pattern) is the group name of the item where one is known.
 */
public class GroupNameLabelGenerator extends StandardXYItemLabelGenerator {

    /**
     * Read on every label; null means there are no group names, so createItemArray leaves the
     * series name in place.
     */
    private GroupNameValuesContainer groupNameValues;

    /**
     * Creates a generator.
     * @param pattern the label pattern
     * @param xFormat the format of the x values
     * @param yFormat the format of the y values
     */
    public GroupNameLabelGenerator( String pattern, NumberFormat xFormat, NumberFormat yFormat ) {
        super( pattern, xFormat, yFormat );
    }

    /**
     * Creates a generator.
     * @param pattern the label pattern
     * @param xFormat the format of the x dates
     * @param yFormat the format of the y values
     */
    public GroupNameLabelGenerator( String pattern, DateFormat xFormat, NumberFormat yFormat ) {
        super( pattern, xFormat, yFormat );
    }

    /**
     * Sets the group names.
     * @param groupNameValues the group names, may be null
     */
    public void setGroupNameValues( GroupNameValuesContainer groupNameValues ) {
        this.groupNameValues = groupNameValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[] createItemArray( XYDataset dataset, int series, int item ) {
        // The parent puts the series key in slot 0 and the formatted x and y values after it; only
        // slot 0 is ever replaced.
        Object[] result = super.createItemArray( dataset, series, item );
        // An item without a stored name keeps its series key, e.g. series 1 item 4 with no entry
        // is labelled with the key of series 1.
        String name = groupNameValues != null ? groupNameValues.getGroupName( series, item ) : null;
        if( name != null ) {
            result[0] = name;
        }
        return result;
    }
}
