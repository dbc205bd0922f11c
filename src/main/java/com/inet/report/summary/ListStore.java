/*
 * Keeps one result per index in a growing list, filling skipped indexes with null so that each
 * value sits at its own index.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.List;

public class ListStore extends SummaryStore
{
    private List<Object> values;

    public ListStore()
    {
        values = new ArrayList<Object>( 512 );
    }

    public ListStore( int limit )
    {
        values = new ArrayList<Object>( limit );
    }

    /**
     * An index equal to the size appends and a smaller one overwrites; a larger one pads with
     * nulls first, so size 2 and index 4 adds nulls at 2 and 3 and the result at 4.
     */
    public void setValue( Object result, int index )
    {
        if( index == values.size() )
        {
            values.add( result );
        }
        else if( index < values.size() )
        {
            values.set( index, result );
        }
        else
        {
            while( index > values.size() )
            {
                values.add( null );
            }
            values.add( result );
        }
    }

    /**
     * Indexes at or past the end return null instead of throwing.
     */
    public Object getValue( int idx )
    {
        Object temp = null;
        if( values.size() > idx )
        {
            temp = values.get( idx );
        }
        return temp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.SummaryStore#reset()
     */
    public void reset()
    {
        values.clear();
    }

}
