/*
 * Defines the four legend placements as fixed constants, each identified by a name string. That
 * name is written to XML and matched when the XML is read back. equals and hashCode use only the
 * name, and readResolve swaps a deserialized copy for the matching constant, so comparing
 * placements by identity still works after serialization. toAttributeString formats the placement
 * as the attribute that ChartLegend.writeXml puts on the Legend tag.
 */
package com.inet.report.chart;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Legend placement definitions for a chart.
 *
 */
public class LegendPlacement implements Serializable {

    /** NONE */
    public static final LegendPlacement NONE = new LegendPlacement( "LegendPlacement.NONE" );

    /** LEFT */
    public static final LegendPlacement LEFT = new LegendPlacement( "LegendPlacement.LEFT" );

    /** RIGHT */
    public static final LegendPlacement RIGHT = new LegendPlacement( "LegendPlacement.RIGHT" );

    /** BOTTOM */
    public static final LegendPlacement BOTTOM = new LegendPlacement( "LegendPlacement.BOTTOM" );

    /**
     * This is the same attribute name that ChartLegend.readXml looks for.
     */
    static final String PLACEMENT_ATTR = "placement"; //$NON-NLS-1$

    private final String name;

    /**
     * The private constructor means that, apart from deserialization, only the four constants
     * exist.
     */
    private LegendPlacement( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals( Object other ) {
        if( this == other ) {
            return true;
        }
        if( !( other instanceof LegendPlacement ) ) {
            return false;
        }

        LegendPlacement legendPlacement = (LegendPlacement)other;
        // Placements are compared by name, so a deserialized copy equals its constant even before
        // readResolve replaces it.
        if( !toString().equals( legendPlacement.toString() ) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Internal method.
     *
     * @return the attribute string containing this placement.
     */
    StringBuilder toAttributeString() {
        // The result for RIGHT is placement="LegendPlacement.RIGHT" followed by a space that
        // separates it from any attribute written after it.
        StringBuilder sb = new StringBuilder( PLACEMENT_ATTR.length() + toString().length() + 2 );
        sb.append( PLACEMENT_ATTR );
        sb.append( '=' );
        sb.append( '"' );
        sb.append( toString() );
        sb.append( '"' );
        sb.append( ' ' );
        return sb;
    }

    /**
     * Ensures that a single instance of the placements is constructed even after serialization.
     *
     * @return the placement - one of the static constants defined in this class.
     * @throws java.io.ObjectStreamException not thrown
     */
    private Object readResolve() throws ObjectStreamException {
        // A name that matches none of the four constants gives null.
        LegendPlacement legendPlacement = null;
        if( this.equals( LegendPlacement.NONE ) ) {
            legendPlacement = LegendPlacement.NONE;
        } else if( this.equals( LegendPlacement.LEFT ) ) {
            legendPlacement = LegendPlacement.LEFT;
        } else if( this.equals( LegendPlacement.RIGHT ) ) {
            legendPlacement = LegendPlacement.RIGHT;
        } else if( this.equals( LegendPlacement.BOTTOM ) ) {
            legendPlacement = LegendPlacement.BOTTOM;
        }
        return legendPlacement;
    }

}
