package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the style definition for a 3D report chart.
 * 
 */
public class Chart3DStyle extends ChartStyle
{
    /**
     * Sizes the list for the four datasets that createRenderers always adds.
     */
    private static final int          RENDERER_COUNT          = 4;

    /**
     * Bar drawing style
     */
    public static final Chart3DStyle  BAR                     = new Chart3DStyle(
                                                                  "Chart3DStyle.BAR" );

    /**
     * 3D bar drawing style
     */
    public static final Chart3DStyle  PYRAMID                 = new Chart3DStyle(
                                                                  "Chart3DStyle.PYRAMID" );

    /**
     * 3D bar drawing style
     */
    public static final Chart3DStyle  CONE                    = new Chart3DStyle(
                                                                  "Chart3DStyle.CONE" );

    /**
     * 3D bar drawing style
     */
    public static final Chart3DStyle  CYLINDER                = new Chart3DStyle(
                                                                  "Chart3DStyle.CYLINDER" );

    /**
     * 3D bar drawing style
     */
    public static final Chart3DStyle  OCTAGON                 = new Chart3DStyle(
                                                                  "Chart3DStyle.OCTAGON" );

    /**
     * 3D bar drawing style
     */
    public static final Chart3DStyle  CUTCORNER               = new Chart3DStyle(
                                                                  "Chart3DStyle.CUTCORNER" );

    /**
     * 3D chart drawing style as a surface
     */
    public static final Chart3DStyle  SURFACE                 = new Chart3DStyle(
                                                                  "Chart3DStyle.SURFACE" );

    /**
     * 3D chart drawing style as a surface
     */
    public static final Chart3DStyle  SURFACE_SOLID           = new Chart3DStyle(
                                                                  "Chart3DStyle.SURFACE_SOLID" );

    /**
     * 3D chart drawing style as a surface
     */
    public static final Chart3DStyle  SURFACE_HONEYCOMB       = new Chart3DStyle(
                                                                  "Chart3DStyle.SURFACE_HONEYCOMB" );

    /**
     * 3D area chart style with areas of one series connected
     */
    public static final Chart3DStyle  AREA_CONNECTED_SERIES   =
        new Chart3DStyle( "Chart3DStyle.AREA_CONNECTED_SERIES" );

    /**
     * 3D area chart style with areas of records of one group connected
     */
    public static final Chart3DStyle  AREA_CONNECTED_GROUPS   =
        new Chart3DStyle( "Chart3DStyle.AREA_CONNECTED_GROUPS" );

    /**
     * 3D chart drawing style as a floating cubes
     */
    public static final Chart3DStyle FLOATING_CUBES             = new Chart3DStyle(
                                                                    "Chart3DStyle.FLOATING_CUBES" );

    /**
     * Constructor.
     * 
     * @param name internal name of the drawing style
     */
    private Chart3DStyle( String name )
    {
        // The constructor is private, so the public constants are the only styles created here.
        // Their names are what equals, hashCode and readResolve compare.
        super( name );
    }

    /**
     * Returns <code>true</code> if the given object is a 3D style with the
     * same internal name otherwise <code>false</code>.
     * 
     * @param obj the object to compare with
     * @return True if the internal name is equal otherwise false.
     */
    @Override
    public boolean equals( Object obj )
    {
        // The superclass accepts any ChartStyle. This method additionally requires a Chart3DStyle
        // with the same name, so BAR never equals PYRAMID.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !( obj instanceof Chart3DStyle ) )
        {
            return false;
        }
        if( !toString().equals( obj.toString() ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Creates the 3D chart plot of this style type.
     * 
     * @return new 3D chart plot
     * @see com.inet.report.chart.style.ChartStyle#createPlot()
     */
    @Override
    public AbstractCategoryPlot createPlot()
    {
        // The new plot holds this style instance, and its getStyle returns it.
        return new Chart3DPlot( this );
    }

    /**
     * Returns a new list on every call, in a fixed order: all records, each record, one group, two
     * groups.
     */
    @Override
    public List createRenderers( JFreeChartElement chart )
    {
        ArrayList renderers = new ArrayList( RENDERER_COUNT );
        renderers.add( new ForAllRecordsDataset( chart ) );
        renderers.add( new ForEachRecordDataset( chart ) );
        renderers.add( new OneGroupDataset( chart ) );
        renderers.add( new TwoGroupsDataset( chart ) );
        return renderers;
    }

    /**
     * Returns if this style is any surface or connected area chart drawing style.
     * 
     * @return If surface drawing style returns <code>true</code> otherwise
     *         <code>false</code>.
     */
    public boolean isSurface()
    {
        // True for the three surface styles and both connected area styles. It is false for BAR,
        // PYRAMID, CONE, CYLINDER, OCTAGON, CUTCORNER and FLOATING_CUBES.
        if( equals( SURFACE ) || equals( SURFACE_SOLID ) || equals( SURFACE_HONEYCOMB ) || equals( AREA_CONNECTED_SERIES ) || equals( AREA_CONNECTED_GROUPS ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Handles the serialization.
     * 
     * @return The replacer object.
     * @throws ObjectStreamException if replacement failed
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps a deserialized copy back to the constant with the same name, so identity and equals
        // agree after reading. A name that matches no constant deserializes as null. A new
        // constant must be added both here and to isSurface if it applies.
        Chart3DStyle item = null;
        if( equals( BAR ) )
        {
            item = BAR;
        }
        else if( equals( PYRAMID ) )
        {
            item = PYRAMID;
        }
        else if( equals( CONE ) )
        {
            item = CONE;
        }
        else if( equals( CYLINDER ) )
        {
            item = CYLINDER;
        }
        else if( equals( OCTAGON ) )
        {
            item = OCTAGON;
        }
        else if( equals( CUTCORNER ) )
        {
            item = CUTCORNER;
        }
        else if( equals( SURFACE ) )
        {
            item = SURFACE;
        }
        else if( equals( SURFACE_SOLID ) )
        {
            item = SURFACE_SOLID;
        }
        else if( equals( SURFACE_HONEYCOMB ) )
        {
            item = SURFACE_HONEYCOMB;
        }
        else if( equals( AREA_CONNECTED_SERIES ) )
        {
            item = AREA_CONNECTED_SERIES;
        }
        else if( equals( AREA_CONNECTED_GROUPS ) )
        {
            item = AREA_CONNECTED_GROUPS;
        }
        else if( equals( FLOATING_CUBES ) )
        {
            item = FLOATING_CUBES;
        }
        return item;
    }
}
