package com.inet.report.rows;

/**
 * This value is for summary for this it also has a number and a value which was summaries.
 *
 */
public class SummaryValue extends SortValue
{
    /**
     * This runs while emptyHash still holds its default 0, and hashCode returns emptyHash for a
     * null value, so emptyHash is always 0.
     */
    private static int emptyHash = new SummaryValue().hashCode();

    /**
     * The number of the summary, compared before the value.
     */
    private int number;

    /**
     * The value which was summaries.
     */
    private Object value;

    private String label;

    private boolean other;

    private String otherName;

    /**
     * Set to the value for the summary.
     *
     * @param value the value
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        return value;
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
     * Set the Other summary name.
     *
     * @param otherName the name.
     */
    public void setOtherName( String otherName )
    {
        this.otherName = otherName;
    }

    /**
     * Get the other summary name.
     *
     * @return the name;
     */
    public String getOtherName()
    {
        return otherName;
    }

    /**
     * Set the number of the summary.
     *
     * @param number the number of the summary
     */
    public void setNumber( int number )
    {
        this.number = number;
    }

    /**
     * Get the number of summary.
     *
     * @return the number of summary.
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * "Other" sorts last and two "other" values are equal. Then the number decides, always
     * ascending. Only the value comparison uses comparePart and can be reversed.
     */
    private int compareSummary( SummaryValue value, int comparePart )
    {
        if( other )
        {
            if( value.isOther() )
            {
                return 0;
            }
            return 1;
        }
        if( value.isOther() )
        {
            return -1;
        }
        if( number < value.getNumber() )
        {
            return -1;
        }
        if( number > value.getNumber() )
        {
            return 1;
        }
        return ValueComparator.compareValues( getValue(), value.getValue(), comparePart );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof SummaryValue )
        {
            SummaryValue summary = (SummaryValue)o;
            // Two "other" values are always equal. The number takes no part in equality; only the
            // values are compared.
            if( other && summary.isOther() )
            {
                return true;
            }
            else if( !other && !summary.isOther() )
            {
                return ValueComparator.equal( getValue(), ( (SummaryValue)o ).getValue() );
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // An "other" value hashes its otherName, and any other value hashes its wrapped value.
        if( other )
        {
            return otherName == null ? 0 : otherName.hashCode();
        }
        else
        {
            if( value == null )
            {
                return emptyHash;
            }
            return value.hashCode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        if( other )
        {
            return "Other";
        }
        return "BySummary: " + value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWithOrder( Object o, int comparePart )
    {
        if( o instanceof SummaryValue )
        {
            return compareSummary( (SummaryValue)o, comparePart );
        }
        // comparePart is ignored here, so a summary comes before any other kind in either sort
        // direction.
        return -1; // this is always before any non SummaryValue
    }

    /**
     * Get the short text descript if this.
     *
     * @return The short text.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Set the short text describe if this.
     *
     * @param label The text.
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

}
