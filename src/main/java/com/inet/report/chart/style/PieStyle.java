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
 * PieStyle displays a multiple pie chart. Currently there is only one appearance supported.
 * 
 *
 */
public class PieStyle extends ChartStyle
{
    /**
     * Initial capacity for the four datasets added in createRenderers.
     */
    private static final int ITEM_COUNT = 4;

    /**
     * 3D multiple pie chart.
     */
    public static final PieStyle PIE3D_MULTIPLE = new PieStyle( "PieStyle.PIE3D_MULTIPLE" );

    /**
     * The constructor is private, so PIE3D_MULTIPLE is the only instance; readResolve maps
     * deserialized copies back to it.
     */
    private PieStyle( String name )
    {
        super( name );
    }

    /**
     * Checks if two Styles build on this Class are equal, in a way if they have the same export identifier value.
     * 
     * @param obj the object to compare
     * @return true if they are equal
     */
    @Override
    public boolean equals( Object obj )
    {
        // Besides the superclass check, both the type and the name must match.
        if( super.equals( obj ) == false )
        {
            return false;
        }
        if( ( obj instanceof PieStyle ) == false )
        {
            return false;
        }
        PieStyle other = (PieStyle)obj;
        if( toString().equals( other.toString() ) == false )
        {
            return false;
        }
        return true;
    }

    @Override
    public AbstractCategoryPlot createPlot()
    {
        return new MultiplePieChartStyle( this );
    }

    /**
     * Creates the datasets supported by this style.
     */
    @Override
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public List createRenderers( JFreeChartElement crossTab )
    {
        // A new list is built on each call, so callers may modify it.
        List renderers = new ArrayList<>( ITEM_COUNT );
        renderers.add( new ForAllRecordsDataset( crossTab ) );
        renderers.add( new ForEachRecordDataset( crossTab ) );
        renderers.add( new OneGroupDataset( crossTab ) );
        renderers.add( new TwoGroupsDataset( crossTab ) );

        return renderers;
    }

    /**
     * Resolves the deserialized object to the constant instance.
     * 
     * @return object to serialize
     * @throws ObjectStreamException if a problem occurs on serialization
     */
    private Object readResolve() throws ObjectStreamException
    {
        // This keeps the constant's identity after deserialization, so comparisons by == still
        // work. Any other name resolves to null.
        if( equals( PIE3D_MULTIPLE ) )
        {
            return PIE3D_MULTIPLE;
        }
        return null;
    }
}
