/*
 * Represents one inner node of a crosstab group tree as an ordered map from group keys to child
 * nodes, which are further branches or leaves holding row indexes. GroupTree fills the map while
 * building and later drives sortChildren, layout and assignIndexes through it. layout can merge a
 * suppressed level into pair keys and adds total leaves, and assignIndexes numbers the keys in the
 * resulting order. buildNodes turns the same map into nested LabelElement objects, and getLeaves
 * flattens it into the leaf order that GroupTree counts when looking up a row.
 */
package com.inet.report.crosstab;

import com.inet.report.ReportContext2;
import com.inet.report.chart.supplier.SortableCellValue;
import com.inet.report.crosstab.GroupingModel.LabelPosition;
import com.inet.report.font2.FontWidthHelper;
import com.inet.report.crosstab.layout.LabelElement;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.rows.DateValue;
import com.inet.report.rows.NamedValue;
import com.inet.report.rows.OriginalSortItem;
import com.inet.report.rows.RowSource;
import com.inet.report.rows.SortValue;
import com.inet.report.rows.StringValue;
import com.inet.report.rows.SummaryValue;
import com.inet.report.rows.ValueComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A node of the group tree
 */
public class GroupBranch implements GroupNode
{
    /**
     * Its insertion order is the display order for labels, column indexes and leaves. layout and
     * sortChildren swap in a new map, while getChildren hands out this live map for GroupTree to
     * fill.
     */
    private LinkedHashMap<GroupKey, GroupNode> children;

    public GroupBranch()
    {
        this.children = new LinkedHashMap<GroupKey, GroupNode>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String paramString()
    {
        return "{" + GroupTree.describe( getChildren() ) + "}";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeafCount()
    {
        int c = 0;
        for( GroupNode child : getChildren().values() )
        {
            c = c + child.getLeafCount();
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> collectRowIndexes()
    {
        List<Integer> result = new ArrayList<Integer>();
        for( Entry<GroupKey, GroupNode> entry : children.entrySet() )
        {
            // Totals are skipped because their rows repeat those of their sibling groups.
            if( !entry.getKey().isTotal() )
            {
                result.addAll( entry.getValue().collectRowIndexes() );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstRow()
    {
        // After an AsFirst layout the first child is the total leaf; an empty branch gives -1.
        if( children.size() > 0 )
        {
            return children.values().iterator().next().getFirstRow();
        }
        return -1;
    }

    /**
     * Example with SuppressGroupLabel at childDepth: children A→{x, y} and B→{z} become (A, x),
     * (A, y) and (B, z). childDepth then rises by one, so the recursion reads the position of the
     * level below the merged one.
     */
    @Override
    public void layout( GroupingModel crosstab, int depth, GroupTree.GroupAxis type )
    {
        int childDepth = depth + 1;
        if( !children.isEmpty() )
        {
            // If the next level suppresses its group labels, its children are merged into this node
            // with a pair of both keys.
            CrosstabKeyPair key;
            LabelPosition labelPosition = crosstab.getSource( type ).getLabelPosition( childDepth );
            if( labelPosition == LabelPosition.SuppressGroupLabel )
            {
                LinkedHashMap<GroupKey, GroupNode> newMap = new LinkedHashMap<GroupKey, GroupNode>();
                for( Entry<GroupKey, GroupNode> entry : children.entrySet() )
                {
                    for( Entry<GroupKey, GroupNode> nested : entry.getValue().getChildren().entrySet() )
                    {
                        key = new CrosstabKeyPair( entry.getKey(), nested.getKey() );
                        newMap.put( key, nested.getValue() );
                    }
                }
                children = newMap;
                childDepth++;
            }
        }
        // lay out the nested levels first
        for( GroupNode child : children.values() )
        {
            // Only branches recurse; the total added below comes after this loop and is never
            // visited.
            if( !child.isLast() )
            {
                child.layout( crosstab, childDepth, type );
            }
        }

        // AsFirst builds a new map so the total precedes all children in iteration order, AsLast
        // appends it, and both suppress positions add no total.
        LabelPosition position = crosstab.getSource( type ).getLabelPosition( depth );
        switch( position )
        {
            case AsFirst:
                LinkedHashMap<GroupKey, GroupNode> newChildren = new LinkedHashMap<GroupKey, GroupNode>();
                addTotal( newChildren, crosstab, depth, type );
                newChildren.putAll( children );
                children = newChildren;
                break;

            case AsLast:
                addTotal( children, crosstab, depth, type );
                break;

            default:
                break;
        }
    }

    /**
     * Adds a total leaf for the given level to the map.
     * @param newChildren
     * @param crosstab
     * @param depth
     * @param type
     */
    private void addTotal( Map<GroupKey, GroupNode> newChildren, GroupingModel crosstab, int depth, GroupTree.GroupAxis type )
    {
        GroupLeaf leafNode = new GroupLeaf();
        // A branch without children takes every data row, e.g. rowCount 3 gives [0, 1, 2];
        // otherwise it takes its children's non-total rows. In the AsFirst case this still reads
        // the old map, since the swap happens afterwards.
        if( children.isEmpty() )
        {
            leafNode.setRowIndexes( rowRange( crosstab.getData().getRowCount() ) );
        }
        else
        {
            leafNode.setRowIndexes( collectRowIndexes() );
        }
        // All totals share the TOTAL_KEY value, and key equality ignores the header, so one map
        // holds at most one total.
        GroupKey key = new GroupKey( GroupKey.TOTAL_KEY, true, crosstab.getSource( type ).getHeader( depth ), depth );
        newChildren.put( key, leafNode );
    }

    /**
     * @param rowCount
     * @return a list of ascending numbers which count is {@code rowCount}
     */
    private List<Integer> rowRange( int rowCount )
    {
        List<Integer> result = new ArrayList<Integer>();
        for( int i = 0; i < rowCount; i++ )
        {
            result.add( i );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<GroupKey, GroupNode> getChildren()
    {
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LabelElement> buildNodes( LabelElement parent )
    {
        // Row selection goes through the current render session's sort info. It is needed below
        // for the background.
        RowSource sortInfo = RenderSessionContext.current().getDataSource( (ReportContext2)null ).getSortInfo();
        List<LabelElement> result = new ArrayList<LabelElement>();
        for( Entry<GroupKey, GroupNode> entry : children.entrySet() )
        {
            GroupKey key = entry.getKey();
            GroupNode node = entry.getValue();
            int r = node.getFirstRow();
            LabelElement labelElement = new LabelElement( unwrapValue( key.getValue() ), key.getLabelStyle(), r );

            labelElement.setSpanning( key.isTotal() );
            int background;
            // A total inherits its parent's background. Any other label selects its node's first row
            // before evaluating, because the background color is computed against the selected row.
            if( key.isTotal() && parent != null )
            {
                // With a null parent, as for the root labels from GroupTree.getLabels, a total
                // takes the else branch.
                background = parent.getBackground();
            }
            else
            {
                sortInfo.setCurrentRow( node.getFirstRow() );
                background = FontWidthHelper.getPaddingWidth( key.getHeader() );
            }
            labelElement.setBackground( background );
            // Children are built after the background is set, so a nested total can copy it via
            // parent.getBackground().
            labelElement.getChildren().addAll( node.buildNodes( labelElement ) );
            result.add( labelElement );
        }
        return result;
    }

    /**
     * Unwraps only SortValue instances. Dates and strings give their content, and named and cell
     * values give their toString. A summary value gives its label when isOther holds, or else its
     * unwrapped inner value, and an original sort item gives its unwrapped inner value. Anything
     * else, null included, comes back unchanged.
     */
    private Object unwrapValue( Object value )
    {
        if( value instanceof SortValue )
        {
            if( value instanceof DateValue )
            {
                return ( (DateValue)value ).getDate();
            }
            else if( value instanceof StringValue )
            {
                return ( (StringValue)value ).getValue();
            }
            else if( value instanceof NamedValue )
            {
                return value.toString();
            }
            else if( value instanceof SortableCellValue )
            {
                return value.toString();
            }
            else if( value instanceof SummaryValue )
            {
                SummaryValue summaryValue = (SummaryValue)value;
                if( summaryValue.isOther() )
                {
                    return summaryValue.getLabel();
                }
                else
                {
                    return unwrapValue( summaryValue.getValue() );
                }
            }
            else if( value instanceof OriginalSortItem )
            {
                return unwrapValue( ( (OriginalSortItem)value ).getValue() );
            }
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Entry<GroupKey, GroupNode>> getLeaves()
    {
        // Adds leaf children's entries directly and recurses into branches, depth first in map
        // order, so it never asks a GroupLeaf, whose getLeaves returns null. The LinkedHashSet
        // keeps the order that findGroupIndex counts.
        Set<Entry<GroupKey, GroupNode>> result = new LinkedHashSet<Entry<GroupKey, GroupNode>>();
        for( Entry<GroupKey, GroupNode> entry : children.entrySet() )
        {
            if( entry.getValue().isLast() )
            {
                result.add( entry );
                continue;
            }
            result.addAll( entry.getValue().getLeaves() );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int assignIndexes( int c, int nested )
    {
        // Each leaf uses one index, so a branch key gets the index of its first leaf. Example from
        // c = 0: leaf A gets 0, branch B with two leaves gets 1 and its keys get 1 and 2, Total
        // gets 3, and 4 is returned.
        for( Entry<GroupKey, GroupNode> entry : children.entrySet() )
        {
            // assign nested level of the group
            entry.getKey().setDepth( nested );
            // assign column index
            entry.getKey().setCellIndex( c );
            // the child returns the next free index
            c = entry.getValue().assignIndexes( c, nested + 1 );
        }
        return c;
    }

    /**
     * The sort setting of the first key's header template applies to all siblings; each child is
     * sorted in turn and the map is rebuilt in the new order. An empty branch returns early, which
     * also guards keys[0].
     */
    @Override
    public void sortChildren()
    {
        LinkedHashMap<GroupKey, GroupNode> newChildren = new LinkedHashMap<GroupKey, GroupNode>();
        GroupKey[] keys = children.keySet().toArray( new GroupKey[0] );
        if( keys.length == 0 )
        {
            return;
        }
        int sortOrder = keys[0].getHeader().getTemplate().getSort();
        // Arrays.sort on objects is stable, so keys that compare equal keep their earlier relative
        // order.
        Arrays.sort( keys, new Comparator()
        {
            public int compareKeys( GroupKey key, GroupKey key2 )
            {
                return ValueComparator.compareValues( key.getValue(), key2.getValue(), sortOrder );
            }

            @Override
            public int compare( Object o1, Object o2 ) { return compareKeys( (GroupKey)o1, (GroupKey)o2 ); }
        } );
        for( GroupKey key : keys )
        {
            GroupNode child = children.get( key );
            child.sortChildren();
            newChildren.put( key, child );
        }
        children = newChildren;
    }
}
