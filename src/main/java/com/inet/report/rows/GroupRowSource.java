package com.inet.report.rows;

import com.inet.lib.collections.IntList;
import com.inet.report.GroupNode;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.chart.supplier.SortableCellValue;
import com.inet.report.cache3.ElementList;
import com.inet.report.error.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * RowSource implementation for grouping and speeds up by only grouping
 */
public class GroupRowSource extends AbstractRowSource
{
    /**
     * Serial object
     */
    private static final long serialVersionUID = -8848490322823281436L;

    /**
     * The wrapped RowSource instance
     */
    private final RowSource source;

    /**
     * number of rows removed by grouping, filtering or distinct
     */
    private int removedCount = 0;

    /**
     * Number of rows counted as filtered, a part of the removed rows.
     */
    private int filteredLater;

    /**
     * Whether rows were dropped for a null group value, so that empty groups must be pruned.
     */
    private boolean hasNullGroup;

    /**
     * stores the original indexes of the rowset
     */
    private IntList rowIndexes;

    /**
     * for range grouping the keep empty groups for all ranges
     */
    private final boolean keepEmptyGroups;

    /**
     * Maps positions begin..end of the wrapped source one to one. For example, begin 5 and end 8
     * give rowIndexes [5, 6, 7, 8] and lastRow 3. An empty source gives end -1, no entries and
     * lastRow -1.
     */
    private GroupRowSource( RowSource source, ReportDataTable dataTable, boolean keepEmptyGroups, int begin, int end )
    {
        if( source == null )
        {
            throw new RuntimeException( "RowSource must be not null" );
        }
        this.source = source;
        int start = begin;
        int count = ( end - begin ) + 1;
        rowIndexes = new IntList( count );
        for( int i = 0; i < count; i++ )
        {
            rowIndexes.addElement( start++ );
        }
        lastRow = this.rowIndexes.size() - 1;
        this.rowIndex = 0;
        this.dataTable = dataTable;
        // Stays empty until group() or applySort() computes the group flags.
        rowFlags = new byte[0];
        grouped = dataTable.isGrouped();
        useCache = dataTable.getDistinct();
        this.keepEmptyGroups = keepEmptyGroups;
    }

    /**
     * GroupRowSource factory method.
     * 
     * @param source to be used source
     * @param dataTable data table containing sort settings
     * @return RowSource in desired order
     */
    public static RowSource create( RowSource source, ReportDataTable dataTable )
    {
        // Ungrouped tables get the wrapped source back unchanged, with no index mapping.
        if( !dataTable.isGrouped() )
        {
            return source;
        }
        return new GroupRowSource( source, dataTable, false, 0, source.getRowCount() - 1 );
    }

    /**
     * RowSource factory method for range grouping.
     * 
     * @param source the to be used source
     * @param dataTable the table containing the sort settings
     * @param groupStart the first row of the range
     * @param groupEnd the last row of the range
     * @return RowSource in desired order
     */
    public static RowSource createRange( RowSource source, ReportDataTable dataTable, int groupStart, int groupEnd )
    {
        return new GroupRowSource( source, dataTable, true, groupStart, groupEnd );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        // rowIndex moves even past lastRow. The result tells whether the old position was before
        // the last row.
        boolean hasNext = rowIndex++ < lastRow;
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            source.setCurrentRow( rowIndexes.elementAt( rowIndex ) );
        }
        else
        {
            // Positions outside 0..lastRow have no mapping, so the raw value is forwarded and the
            // source leaves its rows too.
            source.setCurrentRow( rowIndex );
        }
        return hasNext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        boolean hasPrevious = 0 < rowIndex--;
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            source.setCurrentRow( rowIndexes.elementAt( rowIndex ) );
        }
        else
        {
            source.setCurrentRow( rowIndex );
        }
        return hasPrevious;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentRow( int newRowNumber )
    {
        this.rowIndex = newRowNumber;
        if( this.rowIndex >= 0 && this.rowIndex <= lastRow )
        {
            source.setCurrentRow( rowIndexes.elementAt( this.rowIndex ) );
        }
        else
        {
            source.setCurrentRow( rowIndex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount()
    {
        return source.getColumnCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        return rowIndexes.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int index )
    {
        // Outside the mapped range no value is read from the source.
        if( rowIndex >= 0 && rowIndex <= lastRow )
        {
            return source.getObject( index );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sort() throws ReportException2
    {
        if( dataTable != null && source.getRowCount() == 0 )
        {
            return false;
        }
        return super.sort();
    }

    @Override
    protected HashMap<Object, Object> buildSortIndex() throws ReportException2
    {
        // Without group fields there is no tree. applySort then takes the flat path for a null
        // root.
        if( groupCount == 0 )
        {
            return null;
        }
        // Tree of group values. Each level maps a group value to the next level, and the last
        // level maps to an IntList of source row numbers. For example, with two groups, rows
        // (A,x), (A,y), (A,x) give {A: {x: [r0, r2], y: [r1]}}.
        HashMap<Object, Object> root = new HashMap<>();
        HashMap<Object, Object> map;
        setCurrentRow( 0 );
        do
        {
            if( grouped && dataTable.isEmptyData() )
            {
                countFilteredRow();
            }
            else
            {
                map = root;
                for( int i = 0; i < groupCount; i++ )
                {
                    Object value = dataTable.getValueAt( false, i );
                    // A null group value drops the row when the group start is 3, or when it is 4
                    // and the helper is read-only. hasNullGroup makes applySort prune the tree
                    // afterwards.
                    if( value == null && ( dataTable.getGroupStart( i ) == 3 || //
                        ( dataTable.getGroupStart( i ) == 4 && dataTable.isReadOnly() ) ) )
                    {
                        //if a value is null and the group start is 3 then remove this row
                        //if the group start is 4 then remove is only in readonly cases
                        removedCount++;
                        hasNullGroup = true;
                        break;
                    }
                    Object next = map.get( value );
                    if( next == null )
                    {
                        // A missing key means the rest of the path is new. All levels from i down
                        // are created in one go, so the outer loop is left by the break after this
                        // loop.
                        for( int j = i; j < groupCount; j++ )
                        {
                            Object next1 = dataTable.getValueAt( false, j );
                            if( ( next1 == NullMarker.NULL_VALUE || next1 == null ) && ( dataTable.getGroupStart( j ) == 3 || //
                                ( dataTable.getGroupStart( j ) == 4 && dataTable.isReadOnly() ) ) )
                            {
                                //the same case as above only in complex cases
                                removedCount++;
                                hasNullGroup = true;
                                break;
                            }
                            else if( j == groupCount - 1 )
                            {
                                IntList rows = new IntList( 1 );
                                rows.addElement( rowIndexes.elementAt( rowIndex ) );
                                map.put( next1, rows );
                                break;
                            }
                            else
                            {
                                next = new HashMap<>();
                                map.put( next1, next );
                                map = (HashMap<Object, Object>)next;
                            }
                        }
                        break;
                    }
                    if( next instanceof IntList )
                    {
                        IntList rows = (IntList)next;
                        // Duplicates are searched only in this leaf, that is, among rows with
                        // identical group values.
                        if( useCache && isDuplicateRow( rowIndex, rows ) )
                        {
                            //the row is duplicate and will be removed
                            removedCount++;
                            break;
                        }
                        rows.addElement( rowIndexes.elementAt( rowIndex ) );
                        break;
                    }
                    map = (HashMap<Object, Object>)next;
                }
            }
        }
        while( next() );
        setCurrentRow( 0 );
        return root;
    }

    @Override
    protected void applySort( HashMap<Object, Object> root ) throws ReportException2
    {
        setCurrentRow( 0 );
        if( root != null )
        {
            if( hasNullGroup )
            {
                ArrayRowSource.pruneGroups( root );
            }
            if( sortLevel != 0 )
            {
                // sort the rows inside each group
                sortGroups( root );
            }
            IntList newRows = new IntList();
            // groupRows appends to newRows and sortedIndex in step, and also rebuilds rowIndexes.
            groupRows( root, null, -1, null, newRows );
            finishRows( newRows );
            root.clear();
        }
        else if( !grouped && sortLevel == 0 && !useCache )
        {
            //no data to remove or to sort
            lastRow = rowIndexes.size() - 1;
            removedCount = 0;

            rowFlags = new byte[rowIndexes.size()];
            // Set all "new group" flags to default value
            for( int i = 0; i < rowFlags.length; i++ )
            {
                rowFlags[i] = 0;
            }
            if( rowFlags.length > 0 )
            {
                rowFlags[0] = 1;
            }
            sortedIndex = null;
        }
        else
        {
            // Relies on sortedIndex having been allocated by group().
            IntList sortedRows = new IntList( lastRow + 1 );
            do
            {
                if( grouped && dataTable.isEmptyData() || useCache && isDuplicateRow( rowIndex, sortedRows ) )
                {
                    countFilteredRow();
                }
                else
                {
                    sortedRows.addElement( rowIndexes.elementAt( rowIndex ) );
                    sortedIndex.addElement( 0 );
                }
            }
            while( next() );

            // Sort rows
            if( sortedRows.size() > 1 && sortLevel != 0 )
            {
                // The clone is the scratch copy that mergeSort requires as src.
                mergeSort( (IntList)sortedRows.clone(), sortedRows, 0, sortedRows.size(), 0 );
            }
            finishRows( sortedRows );
        }
        setCurrentRow( 0 );
    }

    /**
     * build the rowFlags array based on the sortedIndex array after return from the buildSortIndex function.
     * 
     * @param newRows the rows in their new order
     * @throws ReportException2 if the count of rows does not match
     */
    private void finishRows( IntList newRows ) throws ReportException2
    {
        // remove sort rows who can not be in the result
        if( removedCount != 0 )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[FilterRowSource] grouping and sorting removes " + removedCount + " of " + ( lastRow + 1 ) + " rows. Thereof by filter later " + filteredLater + " rows" );
            }
            // Removed rows shrink the expected count. For example, 10 rows with 3 removed leave
            // lastRow 6, so newRows must hold exactly 7 entries or WrongCountOfRecords is thrown.
            lastRow -= removedCount;
        }
        if( lastRow + 1 != newRows.size() )
        {
            Object[] messageParameter = new Object[] {lastRow + 1, newRows.size()};
            throw ReportExceptions.create( ErrorCode.WrongCountOfRecords, messageParameter );
        }
        // Position i now reads source row newRows[i]. The identity mapping from the constructor is
        // replaced.
        rowIndexes = new IntList( newRows );
        removedCount = 0;

        rowFlags = new byte[sortedIndex.size()];
        // copy the "new group" flags from the sorted index
        for( int i = 0; i < sortedIndex.size(); i++ )
        {
            // Group levels from sortedIndex are narrowed to byte. Index i of sortedIndex must
            // match position i of newRows.
            rowFlags[i] = (byte)sortedIndex.elementAt( i );
        }
        if( rowFlags.length != 0 )
        {
            // The first row always starts a group, whatever level was computed for it.
            rowFlags[0] = 1;
        }
        sortedIndex = null;
    }

    /**
     * Sort the columns before the group array is build
     * 
     * @param root the array with columns
     * @throws ReportException2
     */
    private void sortGroups( HashMap<Object, Object> root ) throws ReportException2
    {
        for( Map.Entry<Object, Object> entry : root.entrySet() )
        {
            if( entry.getValue() instanceof HashMap )
            {
                sortGroups( (HashMap<Object, Object>)entry.getValue() );
            }
            if( entry.getValue() instanceof IntList )
            {
                IntList rows = (IntList)entry.getValue();
                if( rows.size() > 1 )
                {
                    mergeSort( (IntList)rows.clone(), rows, 0, rows.size(), 0 );
                }
            }
        }
    }

    /**
     * Walks the group tree in sorted order and collects the rows.
     * 
     * @param root HashMap containing the column values with child nodes elements.
     * @param sb the condition of the parent group
     * @param startParent the group level of the parent
     * @param parentList this list contains the values of the parent nodes
     * @param rows list contains the row of right sort order
     * @throws ReportException2
     */
    private void groupRows( HashMap<Object, Object> root, StringBuilder sb, int startParent, ArrayList<Object> parentList, IntList rows ) throws ReportException2
    {
        if( dataTable.isOpen() )
        {
            throw new RowLimitException();
        }
        ArrayList<Object> newParentValues = parentList;
        if( newParentValues == null )
        {
            // Only the top-level call has no parent list. It also restarts rowIndexes, which the
            // leaves then append to.
            newParentValues = new ArrayList<Object>( dataTable.getGroupCount() );
            rowIndexes = new IntList( lastRow + 1 );
        }
        // copy the keys into a list to sort them
        ArrayList<Object> allNodes = new ArrayList<>( root.size() );
        for( Object value : root.keySet() )
        {
            allNodes.add( value );
        }

        // sort group nodes of same level
        if( allNodes.size() > 1 )
        {
            if( dataTable.isGroupSorted( sortColumn ) )
            {
                GroupSortItem.linkParents( allNodes );
            }
            mergeSort( (ArrayList<Object>)allNodes.clone(), allNodes, 0, allNodes.size(), 0 );
        }

        int valuesIterator;
        int start;
        StringBuilder sortCondition;
        // the parent values are only collected if there are groups or empty groups are kept
        boolean hasLeaf = dataTable.hasGroups() || keepEmptyGroups;
        for( valuesIterator = 0; valuesIterator < allNodes.size(); valuesIterator++ )
        {
            start = rows.size();
            if( valuesIterator != 0 )
            {
                // sortColumn is shared across the recursion as the current depth. It goes up
                // before each descent and down again at the end of the call. From the second
                // sibling on, startParent becomes this level. The first row of each leaf therefore
                // records startParent + 1, the outermost group level whose value changes at that
                // row.
                startParent = sortColumn;
            }
            //create a new String for shared variables
            sortCondition = new StringBuilder();
            if( hasLeaf )
            {
                newParentValues.add( dataTable.evaluateText( allNodes.get( valuesIterator ), sortColumn, sortCondition, sb ) );
            }
            // knot or leaf
            Object node = root.get( allNodes.get( valuesIterator ) );
            if( node instanceof HashMap )
            {
                // knot
                sortColumn++;
                groupRows( (HashMap<Object, Object>)node, sortCondition, startParent, newParentValues, rows );
                // Visited subtrees are removed while walking, and applySort clears the root
                // afterwards.
                root.remove( allNodes.get( valuesIterator ) );
            }
            else
            {
                // listStart is where this leaf's first row lands in the new order. Every pending
                // parent group node gets this row number, and the list is then cleared. Later
                // leaves therefore update only the groups that start with them.
                int listStart = rows.size();
                rows.addAll( (IntList)node );
                rowIndexes.addAll( (IntList)node );
                // leaf
                if( hasLeaf )
                {
                    for( int j = 0; j < newParentValues.size(); j++ )
                    {

                        Object newPValue = newParentValues.get( j );
                        if( newPValue instanceof GroupNode )
                        {
                            GroupNode newPValue2 = (GroupNode)newParentValues.get( j );
                            newPValue2.setRowNumber( listStart );
                            newPValue2.refreshGroupName( false );
                        }
                        else if( newPValue instanceof SortableCellValue )
                        {
                            ( (SortableCellValue)newPValue ).setRowNumber( listStart );
                        }
                    }
                    newParentValues.clear();
                }
                //as we declare a group, mark this in the index
                for( int j = 0; j < ( (IntList)node ).size(); j++ )
                {
                    if( j == 0 )
                    {
                        sortedIndex.addElement( startParent + 1 );
                    }
                    else
                    {
                        sortedIndex.addElement( 0 );
                    }
                }
            }
            if( allNodes.get( valuesIterator ) instanceof SummaryValue )
            {
                // Only the very first node of the walk passes true, together with the total count
                // of remaining rows.
                if( valuesIterator == 0 && start == 0 )
                {
                    dataTable.fillCell( sortColumn, (SummaryValue)allNodes.get( valuesIterator ), start, rows.size(), true, lastRow - removedCount + 1 );
                }
                else
                {
                    dataTable.fillCell( sortColumn, (SummaryValue)allNodes.get( valuesIterator ), start, rows.size(), false, 0 );
                }
            }
            if( allNodes.get( valuesIterator ) instanceof GroupSortItem )
            {
                GroupSortItem allNode = (GroupSortItem)allNodes.get( valuesIterator );
                dataTable.setCellRange( sortColumn, allNode.getParentCount(), start, rows.size() );
            }
        }
        // Restores the depth that was increased before descending into this level.
        sortColumn--;
    }

    /**
     * A mergeSort of IntList
     * 
     * @param src the source list
     * @param dest the result list
     * @param start the first list index
     * @param end the end of sort job
     * @param off the shift direction
     * @throws ReportException2
     */
    private void mergeSort( IntList src, IntList dest, int start, int end, int off ) throws ReportException2
    {
        // Classic stable merge sort. src must hold the same values as dest over [start, end). The
        // halves are sorted into src and merged back into dest, and ties take the left element.
        // Ranges shorter than 7 use insertion sort. All shown callers pass off 0, so start and end
        // are not shifted.
        int length = end - start;
        // Insertion sort on smallest arrays
        if( length < 7 )
        {
            for( int i = start; i < end; i++ )
            {
                for( int j = i; j > start && compareRows( dest.elementAt( j - 1 ), dest.elementAt( j ) ) > 0; j-- )
                {
                    swap( dest, j, j - 1 );
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = start;
        int destHigh = end;
        start += off;
        end += off;
        int mid = ( start + end ) >> 1;
        mergeSort( dest, src, start, mid, -off );
        mergeSort( dest, src, mid, end, -off );

        // If list is already sorted, just copy from src to dest. This is an
        // optimization that results in faster sorts for nearly ordered list
        if( compareRows( src.elementAt( mid - 1 ), src.elementAt( mid ) ) <= 0 )
        {
            for( int i = destLow, p = start; i < destHigh; i++ )
            {
                dest.setElementAt( src.elementAt( p++ ), i );
            }
            return;
        }

        // Merge sorted halves into dest
        for( int i = destLow, p = start, q = mid; i < destHigh; i++ )
        {
            if( q >= end || p < mid && compareRows( src.elementAt( p ), src.elementAt( q ) ) <= 0 )
            {
                dest.setElementAt( src.elementAt( p++ ), i );
            }
            else
            {
                dest.setElementAt( src.elementAt( q++ ), i );
            }
        }
    }

    /**
     * Swaps x[a] with x[b].
     */
    private void swap( IntList x, int a, int b )
    {
        int t = x.elementAt( a );
        x.setElementAt( x.elementAt( b ), a );
        x.setElementAt( t, b );
    }

    /**
     * Reads each row by moving the cursor with setRow, so the current row is lost. Callers reset
     * it afterwards. Sort fields of type 2 are skipped, and the first non-zero comparison decides.
     */
    private int compareRows( int row1, int row2 ) throws ReportException2
    {
        ValueComparator c = getHelper();
        for( int i = 0; i < sortLevel; i++ )
        {
            int type = dataTable.getInt( i );
            // type 2 means the field is not sorted
            if( type != 2 )
            {
                setCurrentRow( row1 );
                Object obj0 = dataTable.getNumber( i );
                setCurrentRow( row2 );
                Object obj1 = dataTable.getNumber( i );
                int res = c.compareWithCache( obj0, obj1, type );
                if( res != 0 )
                {
                    return res;
                }
            }
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeRows( int[] filteredRows )
    {
        // filteredRows must be sorted ascending for binarySearch and hold distinct positions
        // within rowFlags. Otherwise the new array size does not match the kept entries.
        byte[] sortIndex2 = new byte[rowFlags.length - filteredRows.length];
        int dd = 0;
        for( int i = 0; i < rowFlags.length; i++ )
        {
            if( Arrays.binarySearch( filteredRows, i ) < 0 )
            {
                sortIndex2[dd++] = rowFlags[i];
            }
        }
        rowFlags = sortIndex2;
        if( rowFlags.length != 0 )
        {
            // After removal the first remaining row must still start a group.
            rowFlags[0] = 1;
        }
        IntList keptIndexes = new IntList( rowIndexes.size() );
        for( int i = 0; i < rowIndexes.size(); i++ )
        {
            if( Arrays.binarySearch( filteredRows, i ) < 0 )
            {
                keptIndexes.addElement( rowIndexes.elementAt( i ) );
            }
        }
        rowIndexes = keptIndexes;
        lastRow = rowIndexes.size() - 1;
    }

    /**
     * Only grouping of the data
     * 
     * @throws ReportException2
     */
    @Override
    public void prepareData() throws ReportException2
    {
        if( dataTable == null )
        {
            ReportHelper.warn( "Renderer may not have been initialized" );
            return;
        }
        // An empty source leaves rowFlags as they were.
        if( source.getRowCount() == 0 || rowIndexes.size() == 0 )
        {
            ReportHelper.warn( "RowSource is empty" );
            return;
        }
        groupCount = dataTable.getGroupCount();
        sortLevel = dataTable.getEngine().getReportOptions().getSortFieldCount();
        sortedIndex = new IntList( rowIndexes.size() );
        IntList validRows = new IntList( rowIndexes.size() );
        setCurrentRow( 0 );
        //filter first row is valid
        boolean ok = false;
        // Leading rows with empty data are counted as filtered until the first kept row, which
        // gets flag 1.
        while( !ok && rowIndex < rowIndexes.size() )
        {
            if( grouped && dataTable.isEmptyData() )
            {
                countFilteredRow();
                setCurrentRow( rowIndex + 1 );
            }
            else
            {
                ok = true;
                validRows.addElement( rowIndexes.elementAt( rowIndex ) );
                if( dataTable.hasGroups() )
                {
                    StringBuilder key = new StringBuilder();
                    for( int i = 0; i < groupCount; i++ )
                    {
                        Object value = dataTable.getValueAt( false, i );
                        if( key.length() != 0 )
                        {
                            key.append( " AND " );
                        }
                        dataTable.evaluateText( value, i, key, null );
                        dataTable.formatCell( i, key, false, null ).refreshGroupName( false );
                    }
                }
            }
        }
        if( validRows.size() != 0 )
        {
            sortedIndex.addElement( 1 );
        }
        boolean filtered = false;
        if( useCache )
        {
            cacheValues = dataTable.getLocale();
        }
        // last holds the previous kept position. Only the size of compareGroupRows' result is
        // stored as the group flag.
        for( int last = rowIndex; rowIndex < rowIndexes.size() - 1; last = rowIndex )
        {
            setCurrentRow( rowIndex + 1 );
            // filter by current filter
            while( !filtered && ( grouped && dataTable.isEmptyData() || useCache && isDuplicateRow( rowIndex, validRows ) ) )
            {
                countFilteredRow();
                if( rowIndex < rowIndexes.size() - 1 )
                {
                    setCurrentRow( rowIndex + 1 );
                }
                else
                {
                    filtered = true;
                }
            }
            if( !filtered )
            {
                validRows.addElement( rowIndexes.elementAt( rowIndex ) );
                int groupLevel = compareGroupRows( last, rowIndex );
                sortedIndex.addElement( groupLevel > 0 ? groupLevel : -groupLevel );
            }
            else
            {
                break;
            }
        }
        setCurrentRow( 0 );
        // validRows must hold exactly the rows not counted as filtered.
        finishRows( validRows );
    }

    /**
     * Check is the current row has duplicate values inside the given rows
     * 
     * @param filteredRow the row to compare
     * @param rows the list of rows
     * @return true if the filtered row is exits already, or false if not
     */
    private boolean isDuplicateRow( int filteredRow, IntList rows )
    {
        if( rows == null || rows.size() == 0 )
        {
            return false;
        }
        boolean leaving = false;
        // The comparison moves the cursor, so the caller's position is saved and restored. The
        // cost is rows times columns per call.
        int oldRow = getCurrentRow();
        for( int l = 0; l < rows.size(); l++ )
        {
            boolean eq = true;
            for( int c = 0; c < source.getColumnCount(); c++ )
            {
                // Columns contained in cacheValues are ignored when rows are compared.
                if( cacheValues.contains( c ) )
                {
                    continue;
                }
                setCurrentRow( filteredRow );
                Object field = getObject( c );
                setCurrentRow( rows.elementAt( l ) );
                Object field2 = getObject( c );
                if( ValueComparator.compareValues( field, field2, 0 ) != 0 )
                {
                    eq = false;
                    break;
                }
            }
            if( eq )
            {
                leaving = true;
                break;
            }
        }
        setCurrentRow( oldRow );
        return leaving;
    }

    /**
     * Both counters grow together. removedCount shrinks lastRow in finishRows.
     */
    private void countFilteredRow()
    {
        filteredLater++;
        removedCount++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementList getFields()
    {
        return source.getFields();
    }
}
