/*
 * Presents a category dataset with rows and columns swapped and, on request, either axis in
 * reverse order. The constructor wraps the given dataset in TransposedDataset, and every other
 * method reads through that wrapper, mapping integer indices with flipRowIndex and
 * flipColumnIndex. Row and column counts and reversed key lists are cached by update, which runs
 * at construction and on each change event from the wrapped dataset. The flip flags are read on
 * every call, so toggling them needs no refresh.
 */
package com.inet.chart3d;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlippableDataset implements CategoryDataset {

    /**
     * Holds the transposing wrapper, not the dataset passed to the constructor.
     */
    private CategoryDataset source;
    private boolean columnsFlipped;
    private boolean rowsFlipped;
    /**
     * These cached counts drive the index flips and stay current only through change events that
     * reach update.
     */
    private int rowCount;
    private int columnCount;
    private List reversedRowKeys;
    private List reversedColumnKeys;

    public FlippableDataset( CategoryDataset source ) {
        this.source = new TransposedDataset( source );
        update();

        // Listeners added here are forwarded to the wrapped dataset, so this one hears its changes
        // and rebuilds the caches.
        addChangeListener( new DatasetChangeListener() {

            public void datasetChanged( DatasetChangeEvent event ) {
                update();
            }
        } );
    }

    private void update() {
        rowCount = getRowCount();
        columnCount = getColumnCount();
        reversedRowKeys = Collections.unmodifiableList( reverse( source.getRowKeys() ) );
        reversedColumnKeys = Collections.unmodifiableList( reverse( source.getColumnKeys() ) );
    }

    private int flipColumnIndex( int column ) {
        // Negative indices pass through unchanged; otherwise, with 4 columns, a flipped index 0
        // becomes 3 and 3 becomes 0.
        return column < 0 ? column : isColumnsFlipped() ? columnCount - column - 1 : column;
    }

    private int flipRowIndex( int row ) {
        return row < 0 ? row : isRowsFlipped() ? rowCount - row - 1 : row;
    }

    private List reverse( List l ) {
        List result = new ArrayList( l.size() );
        for( int i = 0; i < l.size(); i++ ) {
            // Inserting each element at the front reverses the order: [a, b, c] yields [c, b, a].
            result.add( 0, l.get( i ) );
        }
        return result;
    }

    public boolean isColumnsFlipped() {
        return columnsFlipped;
    }

    public void setColumnsFlipped( boolean columnsFlipped ) {
        this.columnsFlipped = columnsFlipped;
    }

    public void setRowsFlipped( boolean rowsFlipped ) {
        this.rowsFlipped = rowsFlipped;
    }

    public boolean isRowsFlipped() {
        return rowsFlipped;
    }

    public int getRowIndex( Comparable rowKey ) {
        // The source index is flipped after the lookup, so it agrees with getRowKey for the same
        // index.
        return flipRowIndex( source.getRowIndex( rowKey ) );
    }

    public int getColumnIndex( Comparable columnKey ) {
        return flipColumnIndex( source.getColumnIndex( columnKey ) );
    }

    public Comparable getRowKey( int row ) {
        return source.getRowKey( flipRowIndex( row ) );
    }

    public Comparable getColumnKey( int column ) {
        return source.getColumnKey( flipColumnIndex( column ) );
    }

    public List getRowKeys() {
        return isRowsFlipped() ? reversedRowKeys : source.getRowKeys();
    }

    public List getColumnKeys() {
        return isColumnsFlipped() ? reversedColumnKeys : source.getColumnKeys();
    }

    public Number getValue( int row, int column ) {
        return source.getValue( flipRowIndex( row ), flipColumnIndex( column ) );
    }

    public Number getValue( Comparable rowKey, Comparable columnKey ) {
        // Keys name a cell regardless of order, so no flipping is needed; the wrapper still swaps
        // the keys for the transposition.
        return source.getValue( rowKey, columnKey );
    }

    public int getColumnCount() {
        return source.getColumnCount();
    }

    public int getRowCount() {
        return source.getRowCount();
    }

    public DatasetGroup getGroup() {
        return source.getGroup();
    }

    public void setGroup( DatasetGroup group ) {
        source.setGroup( group );
    }

    public void removeChangeListener( DatasetChangeListener listener ) {
        source.removeChangeListener( listener );
    }

    public void addChangeListener( DatasetChangeListener listener ) {
        source.addChangeListener( listener );
    }

    /**
     * Swaps every row accessor for its column counterpart on the wrapped dataset; e.g. the source
     * value at row r, column c is returned at row c, column r.
     */
    private static class TransposedDataset implements CategoryDataset {

        private CategoryDataset source;

        public TransposedDataset( CategoryDataset source ) {
            this.source = source;
        }

        public void addChangeListener( DatasetChangeListener listener ) {
            source.addChangeListener( listener );
        }

        public int getColumnCount() {
            return source.getRowCount();
        }

        public int getColumnIndex( Comparable key ) {
            return source.getRowIndex( key );
        }

        public Comparable getColumnKey( int column ) {
            return source.getRowKey( column );
        }

        public List getColumnKeys() {
            return source.getRowKeys();
        }

        public DatasetGroup getGroup() {
            return source.getGroup();
        }

        public int getRowCount() {
            return source.getColumnCount();
        }

        public int getRowIndex( Comparable key ) {
            return source.getColumnIndex( key );
        }

        public Comparable getRowKey( int row ) {
            return source.getColumnKey( row );
        }

        public List getRowKeys() {
            return source.getColumnKeys();
        }

        public Number getValue( Comparable rowKey, Comparable columnKey ) {
            return source.getValue( columnKey, rowKey );
        }

        public Number getValue( int row, int column ) {
            return source.getValue( column, row );
        }

        public void removeChangeListener( DatasetChangeListener listener ) {
            source.removeChangeListener( listener );
        }

        public void setGroup( DatasetGroup group ) {
            source.setGroup( group );
        }
    }
}
