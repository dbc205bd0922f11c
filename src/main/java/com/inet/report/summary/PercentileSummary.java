/*
 * Returns the p-th percentile of the Number arguments, with p limited to 0 through 100 by the
 * constructor. result sorts the stored values with the comparator on every call and maps p onto
 * positions spaced 100/(size+1) apart; an empty list gives null.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PercentileSummary extends Summary {

    private int percentile;
    private ArrayList<Number> values;
    private Comparator comparator;

    public PercentileSummary( int pth, Comparator comparator ) {
        super();
        if( pth < 0 || pth > 100 ) {
            throw new IllegalArgumentException( "Argument pth must be between 0 and 100" );
        }
        this.percentile = pth;
        this.comparator = comparator;
        this.values = new ArrayList<Number>();
    }

    @Override
    void accumulate( Object data1, Object data2 ) {
        if( data1 instanceof Number ) {
            values.add( (Number)data1 );
        }
    }

    @Override
    Object result() {
        if( values.isEmpty() ) {
            return null;
        }

        int size = values.size();

        Collections.sort( values, comparator );

        // With four values pace is 20: p up to 20 gives v[0] and from 80 gives v[3]; p = 60 gives
        // rank 2.0 and v[2]; p = 50 gives rank 1.5 and the Double mean of v[1] and v[2].
        double pace = 100.0 / ( size + 1 );
        if( percentile <= pace ) {
            return values.get( 0 );
        }
        if( percentile >= 100 - pace ) {
            return values.get( size - 1 );
        }
        double rank = ( percentile / pace ) - 1;
        int irank = (int)rank;
        if( irank == rank ) {
            return values.get( irank );
        }

        if( irank + 1 >= size ) {
            return values.get( size - 1 );
        }
        return ( values.get( irank ).doubleValue() + ( values.get( irank + 1 ).doubleValue() ) ) / 2.0;
    }

    @Override
    void reset() {
        values.clear();
    }

}
