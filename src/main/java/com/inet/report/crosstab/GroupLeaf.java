/*
 * Ends a path of the group tree and holds the data rows that fell into that group, or for a total
 * leaf the rows of its whole level. Most tree walks stop here: it counts as one leaf, takes one
 * column index, has no children and builds no labels.
 */
package com.inet.report.crosstab;

import com.inet.report.crosstab.layout.LabelElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A leaf tree node
 */
public class GroupLeaf implements GroupNode
{

    /**
     * Never null: it starts empty, GroupTree.buildTree appends to it through getRowIndexes, and
     * setRowIndexes rejects null.
     */
    private List<Integer> rowIndexes;

    public GroupLeaf()
    {
        this.rowIndexes = new ArrayList<Integer>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String paramString()
    {
        return Arrays.deepToString( getRowIndexes().toArray() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeafCount()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> collectRowIndexes()
    {
        return getRowIndexes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstRow()
    {
        if( rowIndexes.size() > 0 )
        {
            return rowIndexes.get( 0 );
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout( GroupingModel crosstab, int nested, GroupTree.GroupAxis type )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<GroupKey, GroupNode> getChildren()
    {
        // Returns a fresh empty map on each call, so anything put into it is lost.
        return new LinkedHashMap<GroupKey, GroupNode>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return true;
    }

    /**
     * @param rowIndexes the rowIndexes to set
     */
    public void setRowIndexes( List<Integer> rowIndexes )
    {
        if( rowIndexes == null )
        {
            throw new IllegalArgumentException( "Parameter 'rowIndexes' is null." );
        }
        // Keeps the caller's list itself, so later changes to that list show here.
        this.rowIndexes = rowIndexes;
    }

    /**
     * @return the rowIndexes
     */
    public List<Integer> getRowIndexes()
    {
        return rowIndexes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LabelElement> buildNodes( LabelElement parent )
    {
        return new ArrayList<LabelElement>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Entry<GroupKey, GroupNode>> getLeaves()
    {
        // GroupBranch.getLeaves checks isLast first and never calls this.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int assignIndexes( int c, int nested )
    {
        // A leaf uses exactly one column index.
        return c + 1;
    }

    @Override
    public void sortChildren()
    {
    }
}
