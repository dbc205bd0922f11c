/*
 * Provides a category dataset whose rows and columns can be presented in reverse order without
 * reordering the stored data. Each index passes through `row` or `column`, which mirror it when
 * the matching flag is set. The same mapping is used for reading values and keys and for looking
 * up indices, so an index found by key reads back the same cell. Changing a flag fires a dataset
 * change, so charts redraw in the new order.
 */
package com.inet.jfree.data.category;

import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A category dataset whose rows and columns can be shown in inverse order.
 */
public class InetCategoryDataset extends DefaultCategoryDataset {

    private boolean invertedRows;

    private boolean invertedColumns;

    /**
     * Sets whether the rows are returned in inverse order.
     * @param inverted the flag
     */
    public void setInvertedRows( boolean inverted ) {
        this.invertedRows = inverted;
        fireDatasetChanged();
    }

    /**
     * Sets whether the columns are returned in inverse order.
     * @param inverted the flag
     */
    public void setInvertedColumns( boolean inverted ) {
        this.invertedColumns = inverted;
        fireDatasetChanged();
    }

    /**
     * Mirrors the index over the stored rows: with 4 rows, 0 becomes 3 and 3 becomes 0. The
     * mapping is its own inverse.
     */
    private int row( int row ) {
        return invertedRows ? super.getRowCount() - 1 - row : row;
    }

    private int column( int column ) {
        return invertedColumns ? super.getColumnCount() - 1 - column : column;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Number getValue( int row, int column ) {
        // Both indices are mapped, so either inversion or both can apply to the same cell.
        return super.getValue( row( row ), column( column ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparable getRowKey( int row ) {
        return super.getRowKey( row( row ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparable getColumnKey( int column ) {
        return super.getColumnKey( column( column ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowIndex( Comparable key ) {
        int index = super.getRowIndex( key );
        // A negative result means the key is absent and is returned as is; a found index is
        // mirrored, so `getRowKey(getRowIndex(k))` is `k` again.
        return index < 0 ? index : row( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnIndex( Comparable key ) {
        int index = super.getColumnIndex( key );
        return index < 0 ? index : column( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getRowKeys() {
        // The keys are copied before reversing, so the superclass's own key list keeps its order.
        List keys = new java.util.ArrayList( super.getRowKeys() );
        if( invertedRows ) {
            java.util.Collections.reverse( keys );
        }
        return keys;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getColumnKeys() {
        // Reversed in the same way as the row keys, so the list order matches `getColumnKey` for
        // every index.
        List keys = new java.util.ArrayList( super.getColumnKeys() );
        if( invertedColumns ) {
            java.util.Collections.reverse( keys );
        }
        return keys;
    }
}
