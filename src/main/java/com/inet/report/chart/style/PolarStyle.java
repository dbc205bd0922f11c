/*
 * Defines the normal and stacked polar style constants. createPlot builds a PolarChart bound to
 * the style. createRenderers offers four dataset kinds, including a two-group dataset. Equality
 * goes by superclass equality plus the toString name, and readResolve uses it to map a
 * deserialized copy back to the matching constant.
 */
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
 * Polar style object.
 */
public class PolarStyle extends ChartStyle {

    /**
     * Normal polar style.
     */
    public static final PolarStyle   POLAR     = new PolarStyle("PolarStyle.POLAR");

    /**
     * Stacked polar style.
     */
    public static final PolarStyle   POLAR_STACKED              = new PolarStyle("PolarStyle.POLAR_STACKED");

    /**
     * Matches the four datasets that createRenderers adds.
     */
    private static final int ITEM_COUNT = 4;

    /**
     * Constructor.
     * 
     * @param name Name of the style.
     */
    private PolarStyle( String name ) {
        super( name );
    }

    @Override
    public boolean equals( Object o ) {

        // Superclass equality, then type, then the toString names must agree.
        if( !super.equals( o ) ) {
            return false;
        }
        if( !( o instanceof PolarStyle ) ) {
            return false;
        }
        PolarStyle other = (PolarStyle)o;
        if( !toString().equals( other.toString() ) ) {
            return false;
        }

        return true;
    }

    @Override
    public AbstractCategoryPlot createPlot() {
        return new PolarChart( this );
    }

    @Override
    public List createRenderers( JFreeChartElement obj ) {
        // Order: for all records, for each record, one group, two groups.
        ArrayList list = new ArrayList( ITEM_COUNT );
        list.add( new ForAllRecordsDataset( obj ) );
        list.add( new ForEachRecordDataset( obj ) );
        list.add( new OneGroupDataset( obj ) );
        list.add( new TwoGroupsDataset( obj ) );
        return list;
    }

	/**
	 * Returns POLAR or POLAR_STACKED for an equal instance and null for anything else, so identity
	 * checks against the constants still hold after deserialization.
	 */
	private Object readResolve() throws ObjectStreamException {
		PolarStyle result = null;
		if (equals(POLAR)) {
			result = POLAR;
		} else if (equals(POLAR_STACKED)) {
			result = POLAR_STACKED;
		}
		return result;
	}
}
