package com.inet.lib.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A JTable with an {@link SortableTableModel} that transparently sorts the data model rows of a table.
 * </p>
 * This is helpful if the user interface wants to show convenient row numbers.
 *
 */
public class RowMappingTable extends JTable {

    private static final long serialVersionUID = 1L;

    /**
     * These fields must stay without initializers. JTable's constructor already calls the
     * overridden setModel, and an initializer would run afterwards and reset what that call
     * stored.
     */
    private TableModel sourceModel;

    private SortableTableModel rowMapper;

    /**
     * Creates a default table with a {@link SortableTableModel} and adds it to a newly created default table model
     */
    public RowMappingTable() {
        // JTable's constructor has already passed its default model through setModel, so
        // sourceModel holds that model here and is wrapped again.
        this.setModel( sourceModel );
    }

    /**
     * Creates a new table based on the data model. The same model is added to {@link SortableTableModel}
     * @param dm table data model
     */
    public RowMappingTable( TableModel dm ) {
        this.setModel( dm );
    }

    @Override
    public void setModel( TableModel dataModel ) {
        this.sourceModel = dataModel;

        if( rowMapper == null ) {
            // the sortable model is created only once and wraps the source data model
            rowMapper = new SortableTableModel();
        }
        // The sorted view always wraps the latest source model, and the table itself only ever
        // sees rowMapper.
        rowMapper.setTableModel( dataModel );

        super.setModel( rowMapper );
        // The current header is handed over again after each model change.
        rowMapper.setTableHeader( getTableHeader() );
    }

    /**
     * @return the unsorted source model
     */
    public TableModel getSourceModel() {
        return sourceModel;
    }

    /**
     * @return the rowMapper
     */
    public SortableTableModel getRowMapper() {
        return rowMapper;
    }

    @Override
    public int getSelectedRow() {
        // Callers get model indices. A -1 for no selection passes through unchanged.
        return toModelRow( super.getSelectedRow() );
    }

    @Override
    public int[] getSelectedRows() {
        int[] selection = super.getSelectedRows();
        for( int i = 0; i < selection.length; i++ ) {
            // Indices are converted in place in the array returned by the superclass.
            selection[ i ] = toModelRow( selection[ i ] );
        }
        return selection;
    }

    @Override
    public void addRowSelectionInterval( int index0, int index1 ) {
        super.addRowSelectionInterval( toViewRow( index0 ), toViewRow( index1 ) );
    }

    @Override
    public void setRowSelectionInterval( int index0, int index1 ) {
        super.setRowSelectionInterval( toViewRow( index0 ), toViewRow( index1 ) );
    }

    /**
     * Maps the index of the view row to the model row.
     *
     * @param row  the table row index in the view
     * @return  the table row index in the model
     */
    public int toModelRow( int row ) {
        // Negative values such as -1 pass through without mapping.
        if( row < 0 )
            return row;
        return rowMapper.convertRowIndexToModel( row );
    }

    /**
     * Maps the index of the model row to the view row.
     *
     * @param row  the table row index in the model
     * @return  the table row index in the view
     */
    public int toViewRow( int row ) {
        if( row < 0 )
            return row;
        return rowMapper.convertRowIndexToView( row );
    }
}
