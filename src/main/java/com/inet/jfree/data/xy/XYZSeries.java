/*
 * Adds a z value per item to XYSeries by storing items as a private XYDataItem subclass; add(x, y,
 * z) inserts such an item and getZValue reads it back by index.
 */
package com.inet.jfree.data.xy;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A series of x, y and z values, for example the position and size of bubbles.
 */
public class XYZSeries extends XYSeries {

    /**
     * Creates an empty series.
     * @param key the key of the series
     */
    public XYZSeries( Comparable key ) {
        super( key );
    }

    /**
     * Adds an item.
     * @param x the x value
     * @param y the y value
     * @param z the z value
     */
    public void add( double x, double y, double z ) {
        // The z value travels inside the item, so it stays with its x and y even if the series
        // orders its items by x; passing true notifies the series listeners.
        add( new XYZDataItem( x, y, z ), true );
    }

    /**
     * Returns the z value of an item.
     * @param item the index of the item
     * @return the z value, 0 for an item added without one
     */
    public double getZValue( int item ) {
        XYDataItem data = getDataItem( item );
        // Items added through the inherited add(x, y) are plain XYDataItem objects and read as 0.
        return data instanceof XYZDataItem ? ((XYZDataItem)data).z : 0;
    }

    /**
     * An item with a z value.
     */
    private static class XYZDataItem extends XYDataItem {

        private final double z;

        XYZDataItem( double x, double y, double z ) {
            super( x, y );
            this.z = z;
        }
    }
}
