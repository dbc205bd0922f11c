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
 * This is a line chart including a continuous axis that is used for the
 * definite continuous values.
 * 
 */
public class ContinuousLineStyle extends ContinuousStyle
{
    /**
     * Sizes the list for the four datasets that createRenderers always adds.
     */
    private static final int RENDERER_COUNT = 4;

    /**
     * special line chart type with continuous number axis
     */
    public static final ContinuousLineStyle LINE_NUMBER = new ContinuousLineStyle(
                                                    "ContinuousLineStyle.LINE_NUMBER" );

    /**
     * special line chart type with continuous date axis
     */
    public static final ContinuousLineStyle LINE_DATE   = new ContinuousLineStyle(
                                                    "ContinuousLineStyle.LINE_DATE" );

    /**
     * Constructor.
     * 
     * @param name internal name of the style
     */
    private ContinuousLineStyle( String name )
    {
        // The constructor is private, so LINE_NUMBER and LINE_DATE are the only instances created
        // here. Their name suffix selects the axis type.
        super( name );
    }

    /**
     * Returns <code>true</code> if the given object is a continuous line style
     * with the same internal name otherwise <code>false</code>.
     * 
     * @param obj the object to compare with
     * @return True if the internal name is equal otherwise false.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Requires a ContinuousLineStyle with the same name, so area and bar styles never compare
        // equal.
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( !( obj instanceof ContinuousLineStyle ) )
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
        return new ContinuousLinePlot( this );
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
        ContinuousLineStyle item = null;
        if( equals( LINE_DATE ) )
        {
            item = LINE_DATE;
        }
        else if( equals( LINE_NUMBER ) )
        {
            item = LINE_NUMBER;
        }
        return item;
    }
}
