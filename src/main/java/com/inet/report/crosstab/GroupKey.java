/*
 * Identifies one group on a level of the tree by its value and total flag. It also carries the
 * header for its label style, plus the depth and column index filled in during layout. Equality,
 * hashing and ordering look only at the flag and the value, so keys that differ only in header or
 * indexes collide as map keys.
 */
package com.inet.report.crosstab;

import com.inet.report.CrosstabHeader;
import com.inet.report.ReportElement;
import com.inet.report.rows.ValueComparator;

import javax.annotation.Nonnull;

/**
 * Class for ordering keys
 */
public class GroupKey implements Comparable
{
    /**
     * The pseudo element stored in total labels.
     */
    public static final String TOTAL_KEY = "Total_Key";

    private final CrosstabHeader header;

    private final boolean total;

    private final Comparable value;

    /**
     * cellIndex and depth stay 0 until GroupBranch.assignIndexes sets them.
     */
    private int cellIndex;

    private int depth;

    /**
     * Set once: the header level for group keys built by GroupTree, and the branch depth for
     * totals.
     */
    private int groupIndex;

    /**
     * @param value
     * @param total
     * @param header
     * @param groupIndex
     */
    public GroupKey( Comparable value, boolean total, @Nonnull CrosstabHeader header, int groupIndex )
    {
        if( header == null )
        {
            throw new IllegalArgumentException( "Parameter 'header' is null" );
        }
        this.header = header;
        this.value = value;
        this.total = total;
        this.groupIndex = groupIndex;
    }

    /**
     * @param another
     * @return int
     */
    public int compareWithKey( GroupKey another )
    {
        // Totals order after non-totals; keys of the same kind compare by value with sort order 0.
        if( total && !another.total )
        {
            return 1;
        }
        else if( !total && another.total )
        {
            return -1;
        }
        return ValueComparator.compareValues( value, another.value, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o1 )
    {
        if( o1 == this )
        {
            return true;
        }
        if( !( o1 instanceof GroupKey ) )
        {
            return false;
        }
        GroupKey another = (GroupKey)o1;
        if( total != another.total )
        {
            return false;
        }

        return ValueComparator.equal( value, another.value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes only the value, consistent with equals; a null value gives 233.
        return ( value == null ) ? 233 : value.hashCode();
    }

    String paramString()
    {
        return getValue() + "(" + getCellIndex() + ")";
    }

    public Comparable getValue()
    {
        return value;
    }

    public ReportElement getLabelStyle()
    {
        // Totals use the header's text element, and group labels use its field element.
        return total ? header.getTextElement() : header.getFieldElement();
    }

    public CrosstabHeader getHeader()
    {
        return header;
    }

    public boolean isTotal()
    {
        return total;
    }

    public int getCellIndex()
    {
        return cellIndex;
    }

    public void setCellIndex( int cellIndex )
    {
        this.cellIndex = cellIndex;
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth( int depth )
    {
        this.depth = depth;
    }

    /**
     * The index of the group to which this key belongs to.
     * @return the group index
     */
    public int getGroupIndex()
    {
        return groupIndex;
    }

    @Override
    public int compareTo( Object another )
    {
        return compareWithKey( (GroupKey)another );
    }

}
