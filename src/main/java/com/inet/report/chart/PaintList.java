package com.inet.report.chart;

import com.inet.report.chart.style.AbstractCategoryPlot;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper class to generate a list of Paint with index.
 * 
 */
public class PaintList {

    /**
     * keys stays sorted, and paints runs parallel to it: paints.get(i) belongs to the i-th
     * smallest key.
     */
    private ArrayList<Comparable<Object>> keys = new ArrayList<Comparable<Object>>();

    private ArrayList<Paint> paints = new ArrayList<Paint>();

    /**
     * Map a Paint-Object to an index.
     * 
     * @param key index to be mapped to
     * @param paint paint to be used
     */
    public void addPaint( Comparable<Object> key, Color paint ) {
        // Duplicate keys are rejected. The paint is inserted at the key's sorted position: with
        // keys 1 and 3, adding key 2 puts its paint at index 1.
        if( keys.contains( key ) ) {
            throw new IllegalArgumentException( "The index already in the list." );
        }
        keys.add( key );
        Collections.sort( keys );
        paints.add( keys.indexOf( key ), paint );
    }

    /**
     * Returns true if number of Paints is greater then I. True equals this list contains a index <
     * I.
     * 
     * @param i index to look for
     * @return TRUE if the index could be found
     */
    public boolean contains( int i ) {
        // i is a position in sorted key order, not a key value.
        if( keys.size() > i ) {
            return true;
        }
        return false;
    }

    /**
     * Returns a Paint-Object to an index.
     * 
     * @param i index to look for
     * @return the Paint-Object at the index
     */
    public Paint getPaint( int i ) {
        if( !contains( i ) ) {
            throw new IllegalArgumentException( "Object with index " + i + " not found." );
        }
        return this.paints.get( i );
    }

    /**
     * use a gradient to update the paint
     * 
     * @param gs the type of gradient
     */
    public void applyBrighterDarkerGradient( AbstractCategoryPlot.GradientStyle gs ) {
        Paint[] colors = makeBrighterDarkerGradient( ( paints.toArray( new Color[paints.size()] ) ) );
        // The paints are replaced by the returned array, and keys are left as they are. gs is not
        // used.
        paints = new ArrayList<Paint>( colors.length );
        Collections.addAll( paints, colors );
    }


    /**
     * Expands colors into the colors, followed by their brighter and then by their darker variants.
     * 
     * @param colors the base colors
     * @return three paints for each base color
     */
    public static Paint[] makeBrighterDarkerGradient( Color[] colors ) {
        Paint[] result = new Paint[colors.length * 3];
        for( int i = 0; i < colors.length; i++ ) {
            result[i] = colors[i];
            result[colors.length + i] = colors[i].brighter();
            result[2 * colors.length + i] = colors[i].darker();
        }
        return result;
    }
}
