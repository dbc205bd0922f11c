package com.inet.report.rows;

/**
 * Base helper class for sorting
 *
 */
public abstract class SortValue implements Comparable<Object>
{

    /**
     * Get the Value which the base for grouping or sorting.
     *
     * @return the value.
     */
    public abstract Object getValue();

    /**
     * Compare this object with with an another one by the textual representation.
     *
     * @param o the other object which must compared.
     * @param comparePart how to compare.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the
     *         specified object.
     */
    public abstract int compareWithOrder( Object o, int comparePart );

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object o )
    {
        // Natural ordering uses comparePart 0, which is ascending.
        return compareWithOrder( o, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract boolean equals( Object o );

    /**
     * converts the comparePart integer value to a sorting sign
     *
     * @param comparePart How to compare
     * @return -1 for 1 and 17, 0 for 2 and 5, 1 otherwise
     */
    protected static int orderSign( int comparePart )
    {
        // Parts 1 and 17 reverse the order. Parts 2 and 5 return 0, which makes every comparison
        // equal. Every other part keeps ascending order.
        switch( comparePart )
        {
            case 1:
            case 17:
                return -1;
            case 2:
            case 5:
                return 0;
            default:
                return 1;
        }
    }

}
