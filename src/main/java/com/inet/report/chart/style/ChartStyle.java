package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;

import java.io.Serializable;
import java.util.List;

/**
 * This is a general chart style that will define the plot object to use. It
 * creates the item and connects it to the right drawing code.
 * 
 */
public abstract class ChartStyle implements Serializable
{
    /**
     * The name is the only state. It drives toString and hashCode and the name check in every
     * subclass equals.
     */
    private final String name; //internal name of the style

    /**
     * Constructor for the style.
     * 
     * @param name internal name of the style type
     */
    protected ChartStyle( String name )
    {
        this.name = name;
    }

    /**
     * Returns the internal name of this object.
     * 
     * @return Returns a string of the object.
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Returns <code>true</code> if the given object is the same object or any
     * chart style otherwise <code>false</code>. Subclasses compare the
     * internal name.
     * 
     * @param obj the object to compare with
     * @return True if the object is a chart style otherwise false.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof ChartStyle ) )
        {
            return false;
        }

        // Any two ChartStyle objects pass this check. Subclasses call this first and then compare
        // their own type and name.
        return true;
    }

    /**
     * Calculates the hash code.
     * 
     * @return The hash code.
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * Creates the plot of this style type.
     * 
     * @return The so far generated plot
     */
    public abstract AbstractCategoryPlot createPlot();

    public abstract List createRenderers( JFreeChartElement chart );

    /**
     * This creates the style attribute with the internal name of this style
     * followed by a space.
     * 
     * @return the generated attributes
     */
    StringBuilder toAttributeString()
    {
        // For the name "Chart3DStyle.BAR" the result is style="Chart3DStyle.BAR" followed by one
        // space, so it can be joined directly to further attributes.
        StringBuilder sb = new StringBuilder( "style".length() + toString().length() + 2 );
        sb.append( "style" );
        sb.append( '=' );
        sb.append( '"' );
        sb.append( toString() );
        sb.append( '"' );
        sb.append( ' ' );
        return sb;
    }
}
