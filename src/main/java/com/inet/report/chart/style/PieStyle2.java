/*
 * Defines four shared pie and ring style constants that are told apart by their name text. Each
 * creates a PiePlotStyle plot bound to itself and offers three dataset kinds. Equality combines
 * superclass equality with the toString text, and readResolve uses it to swap a deserialized copy
 * for the matching constant.
 */
package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pie style object.
 */
public class PieStyle2 extends ChartStyle {

    /**
     * 2D pie style.
     */
    public static final PieStyle2   PIE2D     = new PieStyle2("PieStyle.PIE2D");

    /**
     * 3D pie style.
     */
    public static final PieStyle2   PIE3D     = new PieStyle2("PieStyle.PIE3D");

    /**
     * 2D ring style.
     */
    public static final PieStyle2   RING2D    = new PieStyle2("PieStyle.RING2D");

    /**
     * 3D ring style.
     */
    public static final PieStyle2   RING3D    = new PieStyle2("PieStyle.RING3D");

    /**
     * Matches the three datasets that createRenderers adds.
     */
    private static final int ITEM_COUNT = 3;

    /**
     * Constructor.
     * 
     * @param name Name of the style.
     */
    protected PieStyle2( String name ) {
        super( name );
    }

    @Override
    public boolean equals( Object o ) {

        // Superclass equality, then type, then the toString names must all agree.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof PieStyle2 ) ) {
            return false;
        }
        PieStyle2 other = (PieStyle2)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractCategoryPlot createPlot() {
        // The plot receives this style so it can tell which of the four variants to draw.
        return new PiePlotStyle( this );
    }

    @Override
    public List createRenderers( JFreeChartElement obj ) {
        // Dataset choices in order: for all records, for each record, and one group.
        ArrayList list = new ArrayList( ITEM_COUNT );
        list.add( new ForAllRecordsDataset( obj ) );
        list.add( new ForEachRecordDataset( obj ) );
        list.add( new OneGroupDataset( obj ) );
        return list;
    }
    
    /**
     * Deserialization yields the matching constant, so identity comparisons with the constants
     * keep working; an instance equal to none of the four resolves to null.
     */
    private Object readResolve() throws ObjectStreamException {
        PieStyle2 result = null;
        
        if (equals(PIE2D)) {
            result = PIE2D;
        } else if (equals(PIE3D)) {
            result = PIE3D;
        } else if (equals(RING2D)) {
            result = RING2D;
        } else if (equals(RING3D)) {
            result = RING3D;
        }
        
        return result;
    }
}
