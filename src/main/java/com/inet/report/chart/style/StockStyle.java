/*
 * Defines the two stock style constants: the short high-low notation and the long
 * high-low-open-close notation. createPlot builds a StockChart bound to the style, and
 * createRenderers offers three stock dataset kinds. Equality goes by superclass equality plus the
 * toString name, and readResolve maps a deserialized copy to the equal constant.
 */
package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stock style object.
 */
public class StockStyle extends ChartStyle {

    /**
     * style - short notation (normal).
     */
    public static final StockStyle   STOCK_HIGH_LOW            = new StockStyle("StockStyle.STOCK_HIGH_LOW");

    /**
     * Long notation.
     */
    public static final StockStyle   STOCK_HIGH_LOW_OPEN_CLOSE = new StockStyle("StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE");

    /**
     * Matches the three datasets that createRenderers adds.
     */
    private static final int ITEM_COUNT = 3;

    /**
     * Constructor.
     * 
     * @param name Name of the style.
     */
    private StockStyle( String name ) {
        super( name );
    }

    @Override
    public boolean equals( Object o ) {

        // Superclass equality, then type, then the toString names must agree.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof StockStyle ) ) {
            return false;
        }
        StockStyle other = (StockStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractCategoryPlot createPlot() {
        return new StockChart( this );
    }

    @Override
    public List createRenderers( com.inet.report.JFreeChartElement obj ) {
        ArrayList list = new ArrayList( ITEM_COUNT );
        // Order: for all records, for each record, one group.
        list.add( new StockForAllRecordsDataset( obj ) );
        list.add( new StockForEachRecordDataset( obj ) );
        list.add( new StockOneGroupDataset( obj ) );
        return list;
    }
    
    /**
     * Returns the equal constant, or null if neither matches, so identity comparisons survive
     * deserialization.
     */
    private Object readResolve() throws ObjectStreamException {
        StockStyle result = null;
        
        if (equals(STOCK_HIGH_LOW)) {
            result = STOCK_HIGH_LOW;
        } else if (equals(STOCK_HIGH_LOW_OPEN_CLOSE)) {
            result = STOCK_HIGH_LOW_OPEN_CLOSE;
        }
        
        return result;
    }
}
