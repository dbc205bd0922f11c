/*
 * Group key for a pair of keys: its value, total flag, header and group index come from the second
 * key, while equality and hash cover both keys.
 */
package com.inet.report.crosstab;

public class CrosstabKeyPair extends GroupKey
{

    private final GroupKey first;

    private final GroupKey second;

    public CrosstabKeyPair( GroupKey g1, GroupKey g2 )
    {
        super( g2.getValue(), g2.isTotal(), g2.getHeader(), g2.getGroupIndex() );
        this.first = g1;
        this.second = g2;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof CrosstabKeyPair ) )
        {
            return false;
        }

        // Equal only to another CrosstabKeyPair whose two keys are each equal.
        return second.equals( ( (CrosstabKeyPair)obj ).second ) && first.equals( ( (CrosstabKeyPair)obj ).first );
    }

    @Override
    public int hashCode()
    {
        return second.hashCode() + first.hashCode();
    }
}
