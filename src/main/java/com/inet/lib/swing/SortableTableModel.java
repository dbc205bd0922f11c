/*
 * Wraps another TableModel and shows its rows in sorted order, sorted by one or more columns,
 * while cell values themselves still come from the wrapped model. Clicking a header sorts by that
 * column, and a repeat click flips the direction. A Ctrl-click adds the column as a further sort
 * key instead of replacing the sort. The sort keys sit in the ordered sortColumns list. Two lazily
 * built caches, sortedRows (view to model) and viewToModel (model to view), are derived from that
 * list. Every change to the sort or to the wrapped model clears these caches and fires an event,
 * so they are rebuilt on the next access. A renderer installed on the header draws an arrow per
 * sorted column, smaller for lower-priority keys.
 */
package com.inet.lib.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * SortableTableModel is a decorator for TableModels; adds sorting by columns.
 *
 */
public class SortableTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private TableModel tableModel;

    /**
     * Directions are signs: a comparison result is negated for DESCENDING, and a header click
     * flips a direction by negation.
     */
    public final static int DESCENDING = -1;

    public final static int NOT_SORTED = 0;

    public final static int ASCENDING = 1;

    /**
     * Sentinel that findSortColumn returns when a column is not among the sort keys; callers test
     * it by identity, and its direction NOT_SORTED makes getSortDirection return 0.
     */
    private static final SortColumn NO_SORT_COLUMN = new SortColumn( -1, 0 );

    public static final Comparator NATURAL_COMPARATOR = new Comparator()
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            return ( (Comparable)o1 ).compareTo( o2 );
        }
    };

    public static final Comparator LEXICAL_COMPARATOR = new Comparator()
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Compares the toString() forms, ignoring case, so "apple" sorts before "Banana".
            return String.CASE_INSENSITIVE_ORDER.compare( o1.toString(), o2.toString() );
        }
    };

    // Cache of sorted rows
    private SortRow[] sortedRows;

    // Cache of view indices (model -> view)
    private int[] viewToModel;

    // Header we consume for clicking on.
    private JTableHeader tableHeader;

    // Mouse listener to attach to the header.
    private MouseListener mouseListener;

    // TableModelListener to listen to model events
    private TableModelListener modelListener;

    /**
     * Maps an exact column class, as reported by the wrapped model, to the Comparator used for
     * that column; getComparator does not look at superclasses here.
     */
    private Map columnComparators = new HashMap();

    /**
     * SortColumn entries in priority order: the first is the primary key, and each entry's
     * position is also the nesting depth that sets the size of its header arrow.
     */
    private List sortColumns = new ArrayList();

    public SortableTableModel()
    {
        // The listeners are created once and kept, so the same instances can later be removed when
        // the header or the model is replaced.
        mouseListener = new HeaderClickListener();
        modelListener = new ModelChangeListener();
    }

    public SortableTableModel( TableModel tableModel )
    {
        this();
        setTableModel( tableModel );
    }

    public SortableTableModel( TableModel tableModel, JTableHeader tableHeader )
    {
        this();
        setTableHeader( tableHeader );
        setTableModel( tableModel );
    }

    private void clearCache()
    {
        sortedRows = null;
        viewToModel = null;
    }

    public TableModel getTableModel()
    {
        return tableModel;
    }

    public void setTableModel( TableModel tableModel )
    {
        // The listener is removed from the previous model so that its events no longer reach this
        // wrapper; the caches are then dropped and a structure change is fired because the columns
        // may differ.
        if( this.tableModel != null )
        {
            this.tableModel.removeTableModelListener( modelListener );
        }

        this.tableModel = tableModel;
        if( this.tableModel != null )
        {
            this.tableModel.addTableModelListener( modelListener );
        }

        clearCache();
        fireTableStructureChanged();
    }

    public JTableHeader getTableHeader()
    {
        return tableHeader;
    }

    public void setTableHeader( JTableHeader tableHeader )
    {
        if( this.tableHeader != null )
        {
            // The previous header gets its original renderer back, unwrapped from the
            // HeaderRenderer installed below.
            this.tableHeader.removeMouseListener( mouseListener );
            TableCellRenderer renderer = this.tableHeader.getDefaultRenderer();
            if( renderer instanceof HeaderRenderer )
            {
                this.tableHeader.setDefaultRenderer( ( (HeaderRenderer)renderer ).delegate );
            }
        }
        this.tableHeader = tableHeader;
        if( this.tableHeader != null )
        {
            this.tableHeader.addMouseListener( mouseListener );
            this.tableHeader.setDefaultRenderer( new HeaderRenderer( this.tableHeader.getDefaultRenderer() ) );
        }
    }

    public boolean isSorting()
    {
        return sortColumns.size() != 0;
    }

    private SortColumn findSortColumn( int column )
    {
        for( int i = 0; i < sortColumns.size(); i++ )
        {
            SortColumn col = (SortColumn)sortColumns.get( i );
            if( col.column == column )
            {
                return col;
            }
        }
        return NO_SORT_COLUMN;
    }

    public int getSortDirection( int column )
    {
        return findSortColumn( column ).direction;
    }

    private void refreshSort()
    {
        clearCache();
        fireTableDataChanged();
        if( tableHeader != null )
        {
            tableHeader.repaint();
        }
    }

    public void addSortColumn( int column, int direction )
    {
        SortColumn sortColumn = findSortColumn( column );
        if( sortColumn != NO_SORT_COLUMN )
        {
            // An existing entry is removed and a new one appended, so re-adding a column moves it
            // to the lowest priority; passing NOT_SORTED only removes it.
            sortColumns.remove( sortColumn );
        }
        // add nessesary the sort column (on the end)
        if( direction != NOT_SORTED )
        {
            sortColumns.add( new SortColumn( column, direction ) );
        }
        refreshSort();
    }

    protected Icon createSortIcon( int column, int fontSize )
    {
        SortColumn sortColumn = findSortColumn( column );
        if( sortColumn == NO_SORT_COLUMN )
        {
            return null;
        }
        return new SortArrowIcon( sortColumn.direction == DESCENDING, fontSize, sortColumns.indexOf( sortColumn ) );
    }

    private void clearSort()
    {
        sortColumns.clear();
        refreshSort();
    }

    public void setColumnComparator( Class type, Comparator comparator )
    {
        if( comparator == null )
        {
            columnComparators.remove( type );
        }
        else
        {
            columnComparators.put( type, comparator );
        }
    }

    /**
     * A comparator registered for the column's class wins; otherwise Comparable types use
     * compareTo and everything else falls back to case-insensitive text order.
     */
    protected Comparator getComparator( int column )
    {
        Class columnType = tableModel.getColumnClass( column );
        Comparator comparator = (Comparator)columnComparators.get( columnType );
        if( comparator != null )
        {
            return comparator;
        }
        else if( Comparable.class.isAssignableFrom( columnType ) )
        {
            return NATURAL_COMPARATOR;
        }
        else
        {
            return LEXICAL_COMPARATOR;
        }
    }

    private SortRow[] getSortedRows()
    {
        // Built only on first use after a cache clear; Arrays.sort on objects is stable, so rows
        // equal on every key keep their model order, and without sort keys the view order is the
        // model order.
        if( sortedRows == null )
        {
            int rowCount = tableModel.getRowCount();
            sortedRows = new SortRow[rowCount];
            for( int row = 0; row < rowCount; row++ )
            {
                sortedRows[row] = new SortRow( row );
            }
            if( isSorting() )
            {
                Arrays.sort( sortedRows );
            }
        }
        return sortedRows;
    }

    /*
     * sortedRows contains the model indexes in view order
     */
    public int convertRowIndexToModel( int index )
    {
        try
        {
            // An index at or past the end of the cached rows, or one rejected by the array, maps
            // to model row 0.
            if( index >= getSortedRows().length )
            {
                return 0;
            }
            SortRow sortRow = getSortedRows()[index];
            return sortRow == null ? 0 : sortRow.modelIndex;
        }
        catch( ArrayIndexOutOfBoundsException ex )
        {
            return 0;
        }
    }

    /*
     * viewToModel gives a lookup table from the unsorted indexes to the sorted view
     * positions; this gives O(1) lookup in both directions.
     */
    public int convertRowIndexToView( int index )
    {
        // Indexed by model row and returns the view row, through the array built in
        // getViewToModel.
        return getViewToModel()[index];
    }

    private int[] getViewToModel()
    {
        if( viewToModel == null )
        {
            int len = getSortedRows().length;
            viewToModel = new int[len];
            for( int row = 0; row < len; row++ )
            {
                // Inverts sortedRows: if it holds model rows [2, 0, 1], then viewToModel[2] = 0,
                // viewToModel[0] = 1 and viewToModel[1] = 2.
                viewToModel[convertRowIndexToModel( row )] = row;
            }
        }
        return viewToModel;
    }

    //
    // TableModel interface methods
    //
    @Override
    public int getRowCount()
    {
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    @Override
    public String getColumnName( int column )
    {
        return tableModel.getColumnName( column );
    }

    @Override
    public Class getColumnClass( int column )
    {
        return tableModel.getColumnClass( column );
    }

    @Override
    public boolean isCellEditable( int row, int column )
    {
        return tableModel.isCellEditable( convertRowIndexToModel( row ), column );
    }

    @Override
    public Object getValueAt( int row, int column )
    {
        // A row index at or past the row count yields an empty string instead of reaching the
        // wrapped model.
        if( row >= getRowCount() )
        {
            return "";
        }
        row = convertRowIndexToModel( row );
        return tableModel.getValueAt( row, column );
    }

    @Override
    public void setValueAt( Object o, int row, int column )
    {
        row = convertRowIndexToModel( row );
        tableModel.setValueAt( o, row, column );
    }

    /**
     * SortRow sorts a model row in ascending or descending order
     */
    private class SortRow implements Comparable
    {
        private int modelIndex;

        public SortRow( int modelIndex )
        {
            this.modelIndex = modelIndex;
        }

        @Override
        public int compareTo( Object o )
        {
            int compResult = 0;

            int thisRow = modelIndex;
            int anotherRow = ( (SortRow)o ).modelIndex;

            // Sort keys are checked in priority order, and the first column whose values differ
            // decides the result; rows equal on every key compare as 0.
            for( Iterator it = sortColumns.iterator(); it.hasNext(); )
            {
                SortColumn col = (SortColumn)it.next();
                int column = col.column;

                // Get the objects in the specified column for comparison
                Object thisObject = tableModel.getValueAt( thisRow, column );
                Object anotherObject = tableModel.getValueAt( anotherRow, column );

                // Check for null values: null < any object
                int compare = 0;
                // A null value counts as smaller than any value, so nulls come first in ascending
                // order and last in descending order because of the negation below.
                if( thisObject == null && anotherObject == null )
                {
                    compare = 0;
                }
                else if( thisObject == null )
                {
                    compare = -1;
                }
                else if( anotherObject == null )
                {
                    compare = 1;
                }
                else
                {
                    // Use comparator to compare objects
                    compare = getComparator( column ).compare( thisObject, anotherObject );
                }

                if( compare != 0 )
                {
                    // Example: comparing 3 with 7 gives -1; for an ascending column that is
                    // returned as is, and for a descending column it becomes 1, which puts the row
                    // holding 7 first.
                    return col.direction == DESCENDING ? -compare : compare;
                }
            }
            return compResult;
        }
    }

    private class ModelChangeListener implements TableModelListener
    {
        @Override
        public void tableChanged( TableModelEvent ev )
        {
            // Without sort keys, the view order is the model order, so the event is passed on
            // unchanged after the caches are dropped.
            if( !isSorting() )
            {
                // Not sorting by a column.
                clearCache();
                fireTableChanged( ev );
                return;
            }

            // Since we're currently sorting by a column, things are more complicated.
            if( ev.getFirstRow() == TableModelEvent.HEADER_ROW )
            {
                // The structure of the underlying table has changed; drop the current sort.
                clearSort();
                fireTableChanged( ev );
                return;
            }

            int column = ev.getColumn();
            // This shortcut applies only to a change in one row of a column that is not a sort
            // key, and only when the model-to-view table already exists, so the row's view
            // position cannot have changed.
            if( ev.getFirstRow() == ev.getLastRow() && ( column != TableModelEvent.ALL_COLUMNS ) && getSortDirection( column ) == NOT_SORTED
                && viewToModel != null )
            {
                // One row updated on a column we're not sorting on - we can update just
                // that
                // row using the lookup table.
                int viewRow = getViewToModel()[ev.getFirstRow()];
                fireTableChanged( new TableModelEvent( SortableTableModel.this, viewRow, viewRow, column, ev.getType() ) );
                return;
            }

            // All other cases apply changes in the model such as adding rows,
            // updating
            // rows in the sort column (requiring resort) or updating all rows.
            // Rebuild cache and send generic update event.
            clearCache();
            fireTableDataChanged();
        }
    }

    private class HeaderClickListener extends MouseAdapter
    {

        @Override
        public void mouseClicked( MouseEvent e )
        {
            TableColumnModel colModel;
            colModel = ( (JTableHeader)e.getSource() ).getColumnModel();
            int columnIndex = colModel.getColumnIndexAtX( e.getX() );
            int modelIndex = colModel.getColumn( columnIndex ).getModelIndex();
            if( modelIndex != ( -1 ) )
            {
                // The selected rows are read before the resort, because firing the data change
                // below clears the table's selection.
                int[] rows = getTableHeader().getTable().getSelectedRows();
                // The direction is read before clearSort, so clicking the current single sort
                // column still toggles it instead of restarting at ascending.
                int direction = getSortDirection( modelIndex );
                if( !e.isControlDown() )
                {
                    // Without Ctrl the click replaces the whole sort; with Ctrl the column is
                    // added, or moved, as the lowest-priority key.
                    clearSort();
                }
                // Cycle: not sorted becomes ASCENDING (1), and after that each click negates it,
                // so 1 becomes -1 and -1 becomes 1.
                if( direction == NOT_SORTED )
                {
                    direction = ASCENDING;
                }
                else
                {
                    direction = -direction;
                }
                addSortColumn( modelIndex, direction );

                if( rows.length > 0 )
                {
                    for( int i = 0; i < rows.length; i++ )
                    {
                        // Each index read before the sort goes through convertRowIndexToView, and
                        // the result is added back to the table's selection.
                        int irow = convertRowIndexToView( rows[i] );
                        getTableHeader().getTable().getSelectionModel().addSelectionInterval( irow, irow );
                    }
                }
            }
        }
    }

    private static class SortArrowIcon implements Icon
    {
        private boolean ascending;

        private int size, depth;

        public SortArrowIcon( boolean ascending, int size, int depth )
        {
            this.ascending = ascending;
            this.size = size;
            this.depth = depth;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y )
        {
            Color color = c == null ? Color.GRAY : c.getBackground();
            // In a compound sort, make each succesive triangle 20%
            // smaller than the previous one.
            int dx = (int)( ( size / 2 ) * Math.pow( 0.8, depth ) );
            int dy = ascending ? dx : -dx;
            // Align icon (roughly) with font baseline.
            y = y + ( 5 * size / 6 ) + ( ascending ? -dy : 0 );
            // The second line of each diagonal is drawn one pixel down for an ascending arrow and
            // one pixel up for a descending arrow, making the edges two pixels thick.
            int shift = ascending ? 1 : -1;
            g.translate( x, y );

            // Right diagonal.
            g.setColor( color.darker() );
            g.drawLine( dx / 2, dy, 0, 0 );
            g.drawLine( dx / 2, dy + shift, 0, shift );

            // Left diagonal.
            g.setColor( color.brighter() );
            g.drawLine( dx / 2, dy, dx, 0 );
            g.drawLine( dx / 2, dy + shift, dx, shift );

            // Horizontal line.
            if( ascending )
            {
                g.setColor( color.darker().darker() );
            }
            else
            {
                g.setColor( color.brighter().brighter() );
            }
            g.drawLine( dx, 0, 0, 0 );

            // The colour and the origin are restored so later painting on the same Graphics is
            // unaffected.
            g.setColor( color );
            g.translate( -x, -y );
        }

        @Override
        public int getIconWidth()
        {
            return size;
        }

        @Override
        public int getIconHeight()
        {
            return size;
        }
    }

    private class HeaderRenderer implements TableCellRenderer
    {
        private TableCellRenderer delegate;

        public HeaderRenderer( TableCellRenderer delegate )
        {
            super();
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // The wrapped header renderer draws the cell; only a JLabel result gets the arrow,
            // placed to the right of the text.
            Component c = delegate.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            if( c instanceof JLabel )
            {
                JLabel l = (JLabel)c;
                l.setHorizontalTextPosition( SwingConstants.LEFT );
                // Sort keys hold model column indexes, so the view column is converted first; this
                // keeps the arrows correct after the user reorders columns.
                int modelColumn = table.convertColumnIndexToModel( column );
                l.setIcon( createSortIcon( modelColumn, l.getFont().getSize() ) );
            }
            return c;
        }
    }

    private static class SortColumn
    {
        private int column;

        private int direction;

        public SortColumn( int column, int direction )
        {
            this.column = column;
            this.direction = direction;
        }
    }
}
