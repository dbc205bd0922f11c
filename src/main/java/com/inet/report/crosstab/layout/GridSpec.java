package com.inet.report.crosstab.layout;

/**
 * Grid size definition.
 */
public interface GridSpec {

    /**
     * Describes the size of each grid row or column, addressed by index and axis.
     */
    boolean isAutoSize();

    boolean isFillEmpty();

    /**
     * Obtains the size of the grid at the given index.
     *
     * @param index
     *            the index
     * @param column
     *            the axis flag
     * @return the size of the grid.
     */
    int getSize( int index, boolean column );
}
