package com.inet.report.rows;

import java.util.Date;

/**
 * The SortValue of a value with a date that is used for the sorting.
 *
 */
public class DateValue extends SortValue
{

    /**
     * the original value.
     */
    private Object value;

    /**
     * the base date of the value.
     */
    private Date date;

    private Object extra;

    private int hash;

    /**
     * Set the value for the extra.
     *
     * @param extra the extra value
     */
    public void setExtra( Object extra )
    {
        this.extra = extra;
    }

    /**
     * Get the extra.
     *
     * @return the extra
     */
    public Object getExtra()
    {
        return extra;
    }

    /**
     * set the value. The equals and hashcode methods use this value.
     *
     * @param value the original value.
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
     * Set the base date of this value.
     *
     * @param date the date.
     */
    public void setDate( Date date )
    {
        this.date = date;
    }

    /**
     * Get the date that used for sorting. Note that is maybe possible that the same date return here, but the getValue
     * return different values.
     *
     * @return the date that used for sorting
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash is computed from value on first use, with 0 meaning not yet computed. A value
        // whose hash is 0 is therefore rehashed on every call, and value must not be null.
        if( hash == 0 )
        {
            hash = value.hashCode();
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        // Equality compares the original values, while ordering compares the dates. Two entries
        // with the same date can compare as 0 and still not be equal.
        if( o instanceof DateValue )
        {
            return ValueComparator.equal( getValue(), ( (DateValue)o ).getValue() );
        }
        return false;
    }

    /**
     * A null date on this side sorts first; a null on the other side sorts after.
     */
    private int compareDate( DateValue value )
    {
        if( getDate() == null )
        {
            return value.getDate() == null ? 0 : -1;
        }
        if( value.getDate() == null )
        {
            return 1;
        }
        if( getDate().after( value.getDate() ) )
        {
            return 1;
        }
        if( getDate().before( value.getDate() ) )
        {
            return -1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return date.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareWithOrder( Object o, int comparePart )
    {
        if( o instanceof DateValue )
        {
            return SortValue.orderSign( comparePart ) * compareDate( (DateValue)o );
        }
        // Against any other kind, the original value is compared, not the date.
        return ValueComparator.compareValues( value, o, comparePart );
    }

}
