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
 * This is the style definition for a continuous area report chart.
 * 
 */
public class ContinuousAreaStyle extends ContinuousStyle
{
    /**
     * Sizes the list for the four datasets that createRenderers always adds.
     */
    private static final int RENDERER_COUNT = 4;

    /**
     * Area plot with axis type as number
     */
    public static final ContinuousAreaStyle AREA_NUMBER = new ContinuousAreaStyle(
                                                  "ContinuousAreaStyle.AREA_NUMBER" );

    /**
     * Area plot with axis type for date
     */
    public static final ContinuousAreaStyle AREA_DATE   = new ContinuousAreaStyle(
                                                  "ContinuousAreaStyle.AREA_DATE" );

    /**
     * Constructor.
     * 
     * @param name internal name of the style
     */
    private ContinuousAreaStyle( String name )
    {
        // The constructor is private, so AREA_NUMBER and AREA_DATE are the only instances created
        // here. Their name suffix selects the axis type in ContinuousStyle.
        super( name );
    }

    /**
     * Returns <code>true</code> if the given object is a continuous area style
     * with the same internal name otherwise <code>false</code>.
     * 
     * @param obj the object to compare with
     * @return True if the internal name is equal otherwise false.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Requires a ContinuousAreaStyle with the same name. A bar or line style with a similar
        // suffix is never equal.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !( obj instanceof ContinuousAreaStyle ) )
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
     * Creates the chart plot of this style type.
     * 
     * @return new chart plot
     * @see com.inet.report.chart.style.ChartStyle#createPlot()
     */
    @Override
    public AbstractCategoryPlot createPlot()
    {
        return new ContinuousAreaPlot( this );
    }

    /**
     * Returns a new list on every call, in the order all records, each record, one group, two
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
     * Handles the serialization.
     * 
     * @return The replacer object.
     * @throws ObjectStreamException if replacement failed
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Maps a deserialized copy back to its constant. An unmatched name deserializes as null.
        ContinuousAreaStyle item = null;
        if( equals( AREA_DATE ) )
        {
            item = AREA_DATE;
        }
        else if( equals( AREA_NUMBER ) )
        {
            item = AREA_NUMBER;
        }
        return item;
    }
}
