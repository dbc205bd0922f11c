package com.inet.report.rows;

import com.inet.report.ValueRangeList;

/**
 * The SortValue of a named value.
 *
 */
public class NamedValue extends SortValue
{

    private String name;

    private int index;

    private boolean other;

    /**
     * Set the Name{@link #toString()}.
     *
     * @param name The name.
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Set the Index for sorting.
     *
     * @param index the index.
     */
    public void setIndex( int index )
    {
        this.index = index;
    }

    /**
     * Get the index.
     *
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Set the Other flag, if it this is the other value this is true.
     *
     * @param other the flag
     */
    public void setOther( boolean other )
    {
        this.other = other;
    }

    /**
     * Get the Other flag, if it this is the other value this is true.
     *
     * @return the flag
     */
    public boolean isOther()
    {
        return other;
    }

    /**
     * Appends the formula string to describe this value.
     *
     * @param buffer the buffer for the string.
     * @param valueRanges the value ranges which contain the formula strings.
     */
    public void appendTo( StringBuilder buffer, ValueRangeList valueRanges )
    {
        buffer.append( valueRanges.getFormulaString( index ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * An "other" value sorts after all named values, and two "other" values compare equal.
     * Otherwise the lower index comes first.
     */
    private int compareNamed( NamedValue namedValue2 )
    {
        if( other )
        {
            if( namedValue2.isOther() )
            {
                return 0;
            }
            return 1;
        }
        if( namedValue2.isOther() )
        {
            return -1;
        }
        int index2 = namedValue2.getIndex();
        if( index > index2 )
        {
            return 1;
        }
        if( index < index2 )
        {
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        // Equality follows ordering, so two "other" values are equal whatever their names.
        return compareWithOrder( o, 0 ) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash follows equality: all "other" values share one hash, otherwise the index is used.
        return other ? -1 : index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWithOrder( Object o, int comparePart )
    {
        if( o instanceof NamedValue )
        {
            return compareNamed( (NamedValue)o );
        }
        // comparePart and orderSign play no part here, so a named value comes before any other
        // kind even in descending order.
        return -1; // named is always first
    }

}
