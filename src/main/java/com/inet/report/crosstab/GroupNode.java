package com.inet.report.crosstab;

import com.inet.report.crosstab.layout.LabelElement;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implemented for converting the ReportData into an object of this type
 */
public interface GroupNode
{
    /**
     * @return the value of this node
     */
    public String paramString();

    /**
     * @return the count of the leaves
     */
    public int getLeafCount();

    /**
     * @return the row indexes from the children of this node. If this node is
     * a leaf, its own row indexes are returned.
     */
    public List<Integer> collectRowIndexes();

    /**
     * @return the first row index of this node of the tree, or -1 if there is none
     */
    public int getFirstRow();

    /**
     * @param model the report data and options
     * @param nested the current nested level
     * @param type axis type
     */
    public void layout( GroupingModel model, int nested, GroupTree.GroupAxis type );

    /**
     * @return the children
     */
    public Map<GroupKey, GroupNode> getChildren();

    /**
     * @return true if this node is a leaf
     */
    public boolean isLast();

    /**
     * @param parent
     * @return the {@link LabelElement}-s equivalent to this node. If this node
     * is a leaf, an empty list is returned.
     */
    @Nonnull
    public List<LabelElement> buildNodes( @Nullable LabelElement parent );

    /**
     * @return the leaves of the tree with this node as a root
     */
    public Set<Entry<GroupKey, GroupNode>> getLeaves();

    /**
     * @param c
     * @param nested
     * @return next available column index
     */
    public int assignIndexes( int c, int nested );

    /**
     * Sorts the children of this node recursively.
     */
    public void sortChildren();

}
