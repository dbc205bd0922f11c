package com.inet.report.crosstab.layout;

/**
 * Holder for the cell content of the crosstab.
 */
public class CellHolder
{
    /**
     * Array of elements in a valid table cell.
     */
    private final CrosstabElementCell[] elements;

    /**
     * Constructor.
     *
     * @param cellArray the elements of the cell
     */
    public CellHolder( CrosstabElementCell[] cellArray )
    {
        super();
        // Keeps the given array itself; changes made through getElements show in the holder.
        elements = cellArray;
    }

    /**
     * @return the elements
     */
    public CrosstabElementCell[] getElements()
    {
        return elements;
    }
}
