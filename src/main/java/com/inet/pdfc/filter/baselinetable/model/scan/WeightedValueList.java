package com.inet.pdfc.filter.baselinetable.model.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The values are re-sorted by mean after every insertion, and the binary searches rely on that
 * order. mergeFrom and copy share the WeightedValue objects with the other list instead of copying
 * them.
 */
public class WeightedValueList implements Iterable<WeightedValue>
{
    @Nonnull
    private List<WeightedValue> values = new ArrayList<>();

    private double tolerance;

    public WeightedValueList( double tolerance )
    {
        this.tolerance = tolerance;
    }

    /**
     * @param wl the list whose values are merged into this list
     */
    public void mergeFrom( WeightedValueList wl )
    {
        WeightedValue ov;
        for( WeightedValue v : wl.values )
        {
            // Merging uses a fixed range of 4.0 rather than this list's tolerance. A value that
            // matches an existing entry only flags that entry; its weight is not added.
            int ce = indexWithin( v.getMean(), 4.0 );
            if( ce < 0 )
            {
                values.add( v );
                Collections.sort( values );
            }
            else
            {
                ov = values.get( ce );
                ov.setFlagged( true );
            }
        }
    }

    public int indexNear( double d )
    {
        return indexWithin( d, getTolerance() );
    }

    public WeightedValue findNear( double d )
    {
        int t = indexWithin( d, getTolerance() );
        return t >= 0 ? values.get( t ) : null;
    }

    /**
     * Finds the closest element below the given value
     * 
     * @param d the value to search for
     * @return the index of the closest element below the value, at least 0; -1 if the list is empty
     */
    public int floorIndex( double d )
    {
        if( size() == 0 )
        {
            return -1;
        }
        // Example with means [10, 20, 30]: d = 25 gives 1, d = 20 gives 0, and d = 5 gives 0. An
        // exact match at index 0 also ends at 0 through the max.
        int index = Collections.binarySearch( this.values, new WeightedValue( d, 1.0 ) );
        if( index > 0 )
        {
            return index - 1;
        }
        return Math.max( 0, -( index + 1 ) - 1 );
    }

    public int indexWithin( double value, double range )
    {
        if( size() == 0 )
        {
            return -1;
        }
        int index = Collections.binarySearch( this.values, new WeightedValue( value, 1.0 ) );
        if( index >= 0 )
        {
            return index;
        }
        // The value lies below the first entry. Below that entry, the accepted distance is range
        // plus the entry's full spread; the neighbour checks further down allow only half the
        // spread.
        if( index == -1 )
        {
            // if value is way below the first entry
            if( value < get( 0 ).getMean() - range - get( 0 ).getRange() )
            {
                return -1;
            }
            return 0;
        }

        int i = -( index + 1 );

        // value is possibly within the element before i
        if( value - get( i - 1 ).getMean() < range + get( i - 1 ).getRange() / 2.0 )
        {
            return i - 1;
        }
        // value is possibly within the element i
        if( i < size() && get( i ).getMean() - value < range + get( i ).getRange() / 2.0 )
        {
            return i;
        }
        return -1;
    }

    /**
     * 
     * @param d the value to search for
     * @param exact whether the lower instead of the upper neighbour is returned for a value between two entries
     * @return the index of the matching or neighbouring element, -1 if the list is empty
     */
    public int insertionIndex( double d, boolean exact )
    {
        if( size() == 0 )
        {
            return -1;
        }
        int index = Collections.binarySearch( this.values, new WeightedValue( d, 1.0 ) );
        if( index >= 0 )
        {
            return index;
        }
        if( index == -1 )
        {
            // value is below the first entry
            return 0;
        }
        int i = -( index + 1 );
        // A value above the last entry is clamped to the last index.
        if( i >= values.size() )
        {
            return values.size() - 1;
        }
        if( exact )
        {
            // the element before i
            return i - 1;
        }
        return i;
    }

    public WeightedValue add( double d, double weight )
    {
        return addOrUpdate( d, weight, false );
    }

    public WeightedValue addOrUpdate( double d, double weight, boolean flagged )
    {
        // A matching entry takes over the given flagged state, which can clear an earlier flag. It
        // absorbs the value into its mean, and that mean moves in place.
        int ce = indexNear( d );
        WeightedValue ov;
        if( ce >= 0 )
        {
            ov = get( ce );
            ov.setFlagged( flagged );
            ov.add( d, weight );
            return ov;
        }
        ov = new WeightedValue( d, weight, flagged );
        values.add( ov );
        Collections.sort( this.values );
        return ov;
    }

    public boolean contains( double d )
    {
        // Uses a fixed range of 2.2, independent of the tolerance.
        int ce = indexWithin( d, 2.2 );
        return ce >= 0;
    }

    public int size()
    {
        return values.size();
    }

    public WeightedValue get( int i )
    {
        return values.get( i );
    }

    public double getTolerance()
    {
        return tolerance;
    }

    /**
     * @return a new list with the same tolerance and values
     */
    public WeightedValueList copy()
    {
        WeightedValueList wl = new WeightedValueList( tolerance );
        wl.values.addAll( this.values );
        return wl;
    }

    /**
     * @param i the index of the value to remove
     */
    public void removeAt( int i )
    {
        values.remove( i );
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public @Nonnull Iterator<WeightedValue> iterator()
    {
        return values.iterator();
    }

}
