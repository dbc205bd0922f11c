package com.inet.report.rows;

/**
 * The SortValue for a value that must shown with his formatted text.
 *
 */
public class StringValue extends SortValue
{

    private int hash = 0;

    /**
     * the text that must display in the result.
     */
    private String text;

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return text;
    }

    /**
     * Set the text that must display in the result.
     *
     * @param text the text that must display in the result.
     */
    public void setText( String text )
    {
        this.text = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // A cached collated hash keeps hashCode consistent with equality, which is defined by
        // collation.
        if( hash == 0 )
        {
            hash = ValueComparator.hashCollated( text );
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        return compareWithOrder( o, 0 ) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Only the display text is cut to 100 characters; comparison still uses the full text.
        if( text.length() > 100 )
        {
            return text.substring( 0, 100 );
        }
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWithOrder( Object o, int comparePart )
    {
        if( o instanceof StringValue )
        {
            // Collation order applies, reversed or neutralized by orderSign.
            return SortValue.orderSign( comparePart ) * ValueComparator.compareText( text, ( (StringValue)o ).text );
        }
        return ValueComparator.compareValues( text, o, comparePart );
    }

}
