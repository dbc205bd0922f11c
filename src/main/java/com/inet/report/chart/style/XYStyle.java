/*
 * Defines the scatter and bubble XY style constants. createPlot builds an XYChart bound to the
 * style, and createRenderers offers three XY dataset kinds. Equality goes by superclass equality
 * plus the toString name, and readResolve maps deserialized copies to the constants, which XYChart
 * relies on for its identity checks.
 */
package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * XYStyle object.
 */
public class XYStyle extends ChartStyle {

    /**
     * Scatter style.
     */
    public static final XYStyle   SCATTER     = new XYStyle("XYStyle.SCATTER");

    /**
     * Bubble style.
     */
    public static final XYStyle   BUBBLE     = new XYStyle("XYStyle.BUBBLE");

    /**
     * Matches the three datasets that createRenderers adds.
     */
    private static final int ITEM_COUNT = 3;

    /**
     * Constructor.
     * 
     * @param name Name of the style.
     */
    private XYStyle( String name ) {
        super( name );
    }

    @Override
    public boolean equals( Object o ) {

        // Superclass equality, then type, then the toString names must agree.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof XYStyle ) ) {
            return false;
        }
        XYStyle other = (XYStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractCategoryPlot createPlot() {
        return new XYChart( this );
    }

    @Override
    public List createRenderers( JFreeChartElement obj ) {
        ArrayList list = new ArrayList( ITEM_COUNT );
        // Order: for all records, for each record, one group.
        list.add( new XYForAllRecordsDataset( obj ) );
        list.add( new XYForEachRecordDataset( obj ) );
        list.add( new XYOneGroupDataset( obj ) );
        return list;
    }
    
    /**
     * Returns SCATTER or BUBBLE for an equal instance and null otherwise.
     */
    private Object readResolve() throws ObjectStreamException {
        XYStyle result = null;
        
        if (equals(SCATTER)) {
            result = SCATTER;
        } else if (equals(BUBBLE)) {
            result = BUBBLE;
        }
        
        return result;
    }
}
