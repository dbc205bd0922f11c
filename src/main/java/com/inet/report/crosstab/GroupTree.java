/*
 * Builds and holds the group hierarchy of one crosstab axis from the rows of a report data table.
 * build files every row index under a path of keys taken from the group columns. layout then adds
 * totals or merges suppressed levels and numbers the keys, and the label and lookup methods read
 * the finished tree. The flattened leaf set is cached in entries, which build clears and which is
 * filled on first use.
 */
package com.inet.report.crosstab;

import com.inet.report.CrosstabHeader;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.crosstab.layout.LabelElement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Class for building the group tree
 */
public class GroupTree
{

    public static enum GroupAxis
    {
        Row,
        Column;
    }

    private final GroupAxis type;

    private GroupNode root;

    private Set<Map.Entry<GroupKey, GroupNode>> entries;

    /**
     * 
     * @param type
     */
    public GroupTree( GroupAxis type )
    {
        if( type == null )
        {
            throw new IllegalArgumentException( "Parameter 'type' is null" );
        }
        this.type = type;
    }

    /**
     *
     * @param data the data source
     * @param crosstab the crosstab building info
     * @param from inclusive
     * @param to exclusive
     * @throws ReportException2 if an error occur
     */
    public void build( ReportDataTable data, GroupingModel crosstab, int from, int to ) throws ReportException2
    {
        root = buildTree( data, crosstab, from, to );
        entries = null;
    }

    /**
     * Each row is selected on the sort info first because getValueAt takes no row. Each column
     * from from to to - 1 adds one level, and only the last column's node is a leaf that receives
     * the row. When from equals to, no level is made and no rows are stored.
     */
    private GroupNode buildTree( ReportDataTable data, GroupingModel crosstab, int from, int to ) throws ReportException2
    {
        GroupNode root = new GroupBranch();
        for( int i = 0; i < data.getRowCount(); i++ )
        {
            data.getSortInfo().setCurrentRow( i );
            GroupNode actual = root;
            for( int col = from; col < to; col++ )
            {
                Object value = data.getValueAt( false, col );
                Comparable key;
                if( value instanceof Comparable )
                {
                    key = (Comparable)value;
                }
                else
                {
                    // For a value type of 14, the value is cast to byte[] and printed from at most
                    // its first 100 bytes, so arrays that agree in those bytes share a group.
                    // Other values use toString, and null stays a null key.
                    if( value != null && data.getGroupAt( col ).getField().getValueType() == 14 )
                    {
                        byte[] binValue = (byte[])value;
                        int length = binValue.length;
                        if( length > 100 )
                        {
                            // only the first 100 bytes are used for the key
                            key = Arrays.toString( Arrays.copyOf( binValue, 100 ) );
                        }
                        else
                        {
                            key = Arrays.toString( binValue );
                        }
                    }
                    else
                    {
                        key = (value != null) ? value.toString() : null;
                    }
                }
                
                // Levels start at 1: with from = 2 and to = 5, columns 2, 3 and 4 get levels 1, 2
                // and 3.
                CrosstabHeader header = crosstab.getSource( type ).getHeader( col - from + 1 );
                GroupKey gk = new GroupKey( key, false, header, col - from + 1 );
                // Keys equal on value and total flag reuse the existing child.
                if( !actual.getChildren().containsKey( gk ) )
                {
                    GroupNode gn = null;
                    if( col == ( to - 1 ) )
                    {
                        gn = new GroupLeaf();
                    }
                    else
                    {
                        gn = new GroupBranch();
                    }
                    actual.getChildren().put( gk, gn );
                }
                actual = actual.getChildren().get( gk );
            }
            if( actual.isLast() )
            {
                ( (GroupLeaf)actual ).getRowIndexes().add( i );
            }
        }
        return root;
    }

    /**
     * Indexes are assigned after layout so the added total leaves get columns too.
     */
    public void layout( GroupingModel crosstab )
    {
        root.layout( crosstab, 0, type );
        root.assignIndexes( 0, 0 );
    }

    /**
     * Sorts the tree by the group values.
     */
    public void sortChildren()
    {
        root.sortChildren();
    }

    public String paramString()
    {
        return "Tree: " + root.paramString();
    }

    static String describe( Map<GroupKey, GroupNode> map )
    {
        StringBuilder sb = new StringBuilder();
        for( GroupKey entry : map.keySet() )
        {
            sb.append( entry.paramString() ).append( " = " ).append( map.get( entry ).paramString() );
            sb.append( " " );
        }
        return sb.toString();
    }

    public int getLeafCount()
    {
        return root.getLeafCount();
    }

    /**
     *
     * @return the label elements of the tree
     */
    public List<LabelElement> getLabels()
    {
        return root.buildNodes( null );
    }

    /**
     * Counts leaves of both kinds, but returns at the first leaf whose total flag matches
     * totalCell and that holds dataRow. Example: leaves A [0, 1], Total [0, 1, 2] and B [2] give 2
     * for row 2 without total and 1 with it. If nothing matches, the leaf count minus one comes
     * back.
     */
    public int findGroupIndex( int dataRow, boolean totalCell )
    {
        if( entries == null )
        {
            entries = root.getLeaves();
        }
        int result = -1;
        Iterator<Entry<GroupKey, GroupNode>> it = entries.iterator();
        while( it.hasNext() )
        {
            Entry<GroupKey, GroupNode> n = it.next();
            result++;
            GroupLeaf gn = (GroupLeaf)n.getValue();
            if( totalCell == n.getKey().isTotal() )
            {
                if( gn.getRowIndexes().contains( dataRow ) )
                {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * @return the entries
     */
    public Set<Map.Entry<GroupKey, GroupNode>> getEntries()
    {
        if( entries == null )
        {
            entries = root.getLeaves();
        }
        return entries;
    }

}
