package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.inet.report.error.ErrorCode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to store all summary fields of a cross tab.
 * <p>
 * <p>This class is used in {@link CrossTab}.</p>
 * @see CrossTab
 * @see SummaryField
 */
public class CellContainer implements Serializable
{

    private final CrossTab report;

    private final List<CrossTabCell> cellGroups;

    private final List<SummaryField> elements;

    CellContainer( @Nonnull CrossTab report )
    {
        this.report = report;
        this.cellGroups = new ArrayList<CrossTabCell>();
        this.elements = new ArrayList<SummaryField>();
    }

    /**
     * Returns the number of SummaryField groups. Each {@link CrossTabCell} in the cross tab contains all summary fields.
     * @return the number of groups
     */
    public int getGroupCount()
    {
        return cellGroups.size();
    }

    /**
     * Removes a SummaryField from each {@link CrossTabCell} of the cross tab.
     * @param index the index of the SummaryField to remove
     * @throws ReportException2 if there is no element at the given index
     */
    public void removeElement( int index ) throws ReportException2
    {
        // The upper bound is checked before the sign, so an index past the end reports
        // elementNotFound.
        if( index >= elements.size() )
        {
            throw ReportExceptions.create( ErrorCode.elementNotFound );
        }
        if( index < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "index", index, null );
        }
        // Every complete cell group holds one cell per element, in the same order as elements. The
        // same index is therefore removed from each group.
        SummaryField element = elements.remove( index );
        for( int i = 0; i < cellGroups.size(); i++ )
        {
            cellGroups.get( i ).remove( index );
        }
        // The field is detached from the cross tab only after the element has left every group.
        if( element.getParent2() != null )
        {
            element.getParent2().removeParent( report );
        }
        report.getListener().relayoutHorizontal();
        report.getListener().relayoutVertical();
    }

    /**
     * Moves a SummaryField from {@link CrossTabCell} of the cross tab.
     * @param from the index of the SummaryField to move
     * @param to the target index of the SummaryField
     */
    public void moveElement( int from, int to )
    {
        if( from >= elements.size() )
        {
            throw ArgumentExceptions.invalidIntArgument( from, "from", null );
        }
        if( to >= elements.size() )
        {
            throw ArgumentExceptions.invalidIntArgument( to, "to", null );
        }
        if( from < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "from", from, null );
        }
        if( to < 0 )
        {
            throw ArgumentExceptions.negativeArgument( "to", to, null );
        }
        // to indexes the list after removal: moving 0 to 2 in [a, b, c] gives [b, c, a].
        elements.add( to, elements.remove( from ) );
        for( int i = 0; i < cellGroups.size(); i++ )
        {
            cellGroups.get( i ).move( from, to );
        }
        report.getListener().relayoutHorizontal();
        report.getListener().relayoutVertical();
    }

    /**
     * Returns the SummaryField defined by the given index.
     * @param index the index of the SummaryField to return
     * @return the SummaryField
     */
    @Nonnull
    public SummaryField getElement( int index )
    {
        return elements.get( index );
    }

    /**
     * Returns the number of SummaryFields of the cross tab.
     * @return the number of SummaryFields
     */
    public int getElementCount()
    {
        return elements.size();
    }

    /**
     * Adds a SummaryField to each {@link CrossTabCell} of the cross tab.
     * @param field the field on which the summary was calculated
     * @param operation the {@link SummaryField#getOperation() operation} for the summary calculation
     * @return the added summary field
     */
    public SummaryField addElement( @Nonnull ReportField field, int operation )
    {
        SummaryField element = new SummaryField( report.owner );
        element.setName( field.getName() );
        element.setParent( field );
        element.setOperation( operation );
        element.setGroupNumberType( 1 );

        // add the element to all cell groups
        attachElement( element );

        return element;
    }

    /**
     * Attach an {@link SummaryField} to each {@link CrossTabCell} of the cross tab.
     * <p>The element is not cloned or modified</p>
     * @param element the summary field
     */
    void attachElement( @Nonnull SummaryField element )
    {
        elements.add( element );

        for( int i = 0; i < cellGroups.size(); i++ )
        {
            cellGroups.get( i ).addCell( element );
        }
        report.getListener().relayoutHorizontal();
        report.getListener().relayoutVertical();
        ReportField field = element.getParent2();
        if( field != null )
        {
            // The field's parent moves from the summary element to the cross tab.
            field.removeParent( element );
            field.addParent( report );
        }
    }

    /**
     * ensure that all elements of first {@link CrossTabCell cell group} is in elements
     */
    void syncElements()
    {
        if( cellGroups.size() > 0 )
        {
            CrossTabCell group = cellGroups.get( 0 );
            // Only fields beyond the current element count are copied: with one element and three
            // cells in the first group, the fields of cells 1 and 2 are added. Each such field
            // must be a SummaryField.
            for( int i = elements.size(); i < group.getCellCount(); i++ )
            {
                elements.add( (SummaryField)group.getCell( i ).getSection() );
            }
        }
    }

    /**
     * Bind all elements of each {@link CrossTabCell cell group} to the cross tab.
     */
    void bindAll()
    {
        // Syncing first makes fields held only in the groups part of elements, so they are bound
        // too.
        syncElements();
        for( int i = 0; i < elements.size(); i++ )
        {
            SummaryField element = elements.get( i );
            if( element.getParent2() != null )
            {
                element.getParent2().addParent( report );
            }
            if( element.getSecondField() != null )
            {
                element.getSecondField().addParent( report );
            }
        }
        for( int i = 0; i < cellGroups.size(); i++ )
        {
            CrossTabCell group = cellGroups.get( i );
            for( int j = 0; j < group.getCellCount(); j++ )
            {
                group.getCell( j ).enter();
            }
        }
    }

    /**
     * Unbind all elements of each {@link CrossTabCell cell group} to the cross tab.
     */
    void unbindAll()
    {
        for( int i = 0; i < elements.size(); i++ )
        {
            SummaryField element = elements.get( i );
            if( element.getParent2() != null )
            {
                element.getParent2().removeParent( report );
            }
            element.exit();
        }
        for( int i = 0; i < cellGroups.size(); i++ )
        {
            CrossTabCell group = cellGroups.get( i );
            for( int j = 0; j < group.getCellCount(); j++ )
            {
                group.getCell( j ).exit();
            }
        }
    }

    /**
     * return a {@link CrossTabCell cell group} at the given index
     * @param index the index
     * @return a {@link CrossTabCell cell group}
     */
    public CrossTabCell getCellGroup( int index )
    {
        return cellGroups.get( index );
    }

    /**
     * return a {@link CrossTabCell cell group} at the given position
     * @param rowIndex the index of the row header
     * @param columnIndex the index of the column header
     * @return a {@link CrossTabCell}
     */
    @Nonnull
    public CrossTabCell getCell( int rowIndex, int columnIndex )
    {
        CrosstabHeader row = report.getRows().getHeader( rowIndex );
        CrosstabHeader column = report.getColumns().getHeader( columnIndex );
        // search in the cell list
        int index = cellGroups.size() - rowIndex - columnIndex * report.getRows().size() - 1;
        CrossTabCell cell = cellGroups.get( index );
        if( cell.getPrimaryStyle() == row && cell.getSecondaryStyle() == column )
        {
            return cell;
        }

        // When the direct lookup misses, the list is re-sorted in place into that order and the
        // same index is tried again. The sort also changes the order for all later calls.
        Collections.sort( cellGroups, new CellComparator( report ) );

        CrossTabCell cellAfterSorting = cellGroups.get( index );
        if( cellAfterSorting.getPrimaryStyle() == row && cellAfterSorting.getSecondaryStyle() == column )
        {
            return cellAfterSorting;
        }
        throw new IllegalStateException( "Cell not found: " + rowIndex + ", " + columnIndex );
    }

    /**
     * create a new cell in the container
     * @return the new cell
     */
    @Nonnull
    CrossTabCell appendCell()
    {
        return insertCell( cellGroups.size(), null, null );
    }

    /**
     * remove all cells that use the given header
     * @param header the header
     */
    void removeCellsFor( @Nullable CrosstabHeader header )
    {
        for( int i = 0; i < cellGroups.size(); i++ )
        {
            CrossTabCell cellGroup = cellGroups.get( i );
            if( cellGroup.getPrimaryStyle() == header || cellGroup.getSecondaryStyle() == header )
            {
                cellGroups.remove( i );
                // Stepping back keeps the entry that slid into slot i from being skipped. A null
                // header removes every cell that lacks a row or column header.
                i--;
            }
        }
    }

    /**
     * add cells for a new row header, one for each column.
     * @param header the header
     */
    void addRowCells( @Nonnull CrosstabHeader header )
    {
        CrosstabHeaders columns = report.getColumns();
        int columnCount = columns.size();
        int rowCount = report.getRows().size();
        for( int i = 0; i < columnCount; i++ )
        {
            // Each insert shifts later groups, and positions are (i + 1) * rowCount - 1; with
            // rowCount 2 they are 1, 3 and 5.
            insertCell( ( ( i + 1 ) * rowCount ) - 1, header, columns.getHeader( i ) );
        }
    }

    /**
     * add cells for a new column header, one for each row.
     * @param header the header
     */
    void addColumnCells( @Nonnull CrosstabHeader header )
    {
        CrosstabHeaders rows = report.getRows();
        int rowCount = rows.size();
        for( int i = 0; i < rowCount; i++ )
        {
            CrosstabHeader rowHeader = rows.getHeader( i );
            // New column cells are appended, one per row in row order. getCell re-sorts the list
            // when a lookup misses.
            insertCell( cellGroups.size(), rowHeader, header );
        }
    }

    @Nonnull
    private CrossTabCell insertCell( int index, @Nullable CrosstabHeader row, @Nullable CrosstabHeader column )
    {
        CrossTabCell cell = new CrossTabCell( report, row, column );
        cellGroups.add( index, cell );
        // Cells missing a header, such as those from appendCell, get no summary cells.
        // syncElements later reads summary fields back from the first group.
        if( row != null && column != null )
        {
            int count = elements.size();
            for( int i = 0; i < count; i++ )
            {
                cell.addCell( elements.get( i ) );
            }
        }
        return cell;
    }

    /**
     * get the index of the cell that uses the given element
     * @param element the element to find
     * @return the index or -1
     */
    int indexOfCell( ReportElement element )
    {
        for( int i = cellGroups.size() - 1; i >= 0; i-- )
        {
            CrossTabCell cell = cellGroups.get( i );
            for( int j = cell.getCellCount() - 1; j >= 0; j-- )
            {
                // Cells are matched by identity. The result is the group index, not the cell's
                // position inside the group, and the search runs from the last group.
                if( element == cell.getCell( j ) )
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * add missing listeners
     */
    void registerListeners()
    {
        ReportLayoutListener l = report.getListener();
        for( int k = 0; k < cellGroups.size(); k++ )
        {
            CrossTabCell cellGroup = cellGroups.get( k );
            int count = cellGroup.getCellCount();
            for( int j = 0; j < count; j++ )
            {
                cellGroup.getCell( j ).addPropertyChangeListener( l );
            }
        }
    }

    /**
     * used to sort the cellgroups again
     *
     */
    private static class CellComparator implements Comparator
    {

        private final CrosstabHeaders yAxis;

        private final CrosstabHeaders xAxis;

        private CellComparator( @Nonnull CrossTab report )
        {
            this.yAxis = report.getRows();
            this.xAxis = report.getColumns();
        }

        public int compareCells( CrossTabCell o1, CrossTabCell o2 )
        {
            CrosstabHeader c1x = o1.getSecondaryStyle();
            CrosstabHeader c2x = o2.getSecondaryStyle();
            int c1Index = xAxis.indexOfHeader( c1x );
            int c2Index = xAxis.indexOfHeader( c2x );

            if( c1Index == c2Index )
            {
                CrosstabHeader c1y = o1.getPrimaryStyle();
                CrosstabHeader c2y = o2.getPrimaryStyle();
                c1Index = yAxis.indexOfHeader( c1y );
                c2Index = yAxis.indexOfHeader( c2y );
                // Sorting is descending on both axes: higher column index first, and within one
                // column, higher row index first. This yields the reverse order getCell expects.
                return c1Index < c2Index ? 1 : c1Index == c2Index ? 0 : -1;

            }
            // Column indexes differ here, so 0 is never returned.
            return c1Index < c2Index ? 1 : -1;
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            CrossTabCell cell1 = (CrossTabCell)o1;
            CrossTabCell cell2 = (CrossTabCell)o2;
            return compareCells( cell1, cell2 );
        }
    }
}
