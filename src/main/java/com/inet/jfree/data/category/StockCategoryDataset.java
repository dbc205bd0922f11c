/*
 * Stores open, high, low and close per cell: close in the inherited table, the other three in
 * private tables under the same row and column keys. Only the six-argument addValue writes all
 * four, and the inherited three-argument addValue sets just the close value. Getters turn indices
 * into keys through this dataset's own order, then look those keys up in the side table.
 */
package com.inet.jfree.data.category;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The data of a stock chart: for each series (row) and category (column) the open, high, low and close value. The
 * value of an item is its close value.
 */
public class StockCategoryDataset extends DefaultCategoryDataset {

    /**
     * Read only by key, never by index, so its own key order does not matter.
     */
    private final DefaultCategoryDataset open = new DefaultCategoryDataset();

    private final DefaultCategoryDataset high = new DefaultCategoryDataset();

    private final DefaultCategoryDataset low = new DefaultCategoryDataset();

    /**
     * Adds or replaces an item.
     * @param openValue the open value, may be null
     * @param highValue the high value, may be null
     * @param lowValue the low value, may be null
     * @param closeValue the close value, may be null
     * @param rowKey the series
     * @param columnKey the category
     */
    public void addValue( Number openValue, Number highValue, Number lowValue, Number closeValue, Comparable rowKey, Comparable columnKey ) {
        open.addValue( openValue, rowKey, columnKey );
        high.addValue( highValue, rowKey, columnKey );
        low.addValue( lowValue, rowKey, columnKey );
        // Close goes last because the inherited addValue notifies this dataset's listeners, and by
        // then open, high and low for the cell are already stored.
        addValue( closeValue, rowKey, columnKey );
    }

    /**
     * @param row the series index
     * @param column the category index
     * @return the open value or null
     */
    public Number getOpenValue( int row, int column ) {
        return open.getValue( getRowKey( row ), getColumnKey( column ) );
    }

    /**
     * @param row the series index
     * @param column the category index
     * @return the high value or null
     */
    public Number getHighValue( int row, int column ) {
        return high.getValue( getRowKey( row ), getColumnKey( column ) );
    }

    /**
     * @param row the series index
     * @param column the category index
     * @return the low value or null
     */
    public Number getLowValue( int row, int column ) {
        return low.getValue( getRowKey( row ), getColumnKey( column ) );
    }

    /**
     * @param row the series index
     * @param column the category index
     * @return the close value or null
     */
    public Number getCloseValue( int row, int column ) {
        return getValue( row, column );
    }
}
