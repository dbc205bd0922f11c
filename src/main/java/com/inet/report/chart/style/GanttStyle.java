package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a class to hold all settings of a gantt diagram in the gantt plot.  A Gantt chart is a bar chart
 * that shows the timing of some tasks.
 */
public class GanttStyle extends ChartStyle {

	private static final int INITIAL_CAPACITY = 3;

	/**
	 * A gantt diagram.
	 */
	public static final GanttStyle GANTT = new GanttStyle( "GanttStyle.GANTT" );

	/**
	 * Private constructor.
	 * 
	 * @param name The style's name.
	 */
	private GanttStyle( String name ) {
		super( name );
	}

	/**
	 * Checks this style for equality with another object. Checks the super class data and the sequence of enum values.
	 * 
	 * @param obj The object to compare to.
	 * @return <code>true</code> if equal, <code>false</code> if not.
	 */
	@Override
	public boolean equals( Object obj ) {
		if( !super.equals( obj ) ) {
			return false;
		}
		if( !( obj instanceof GanttStyle ) ) {
			return false;
		}
		GanttStyle other = (GanttStyle)obj;
		// Beyond the superclass check, two styles are equal only when their toString() values
		// match.
		if( !( toString( ).equals( other.toString( ) ) ) ) { // NOSONAR assume the toString method is valid in case of stable enum values.
			return false;
		}
		return true;
	}

	/**
	 * Creates a gantt plot for this style.
	 * 
	 * @return The new plot.
	 */
	@Override
	public AbstractCategoryPlot createPlot() {
		return new GanttPlot( this );
	}

	/**
	 * Creates the dataset objects available for this style.
	 * 
	 * @param chart The chart element.
	 * @return The collection of datasets.
	 */
	@Override
	public List createRenderers( JFreeChartElement chart ) {
		// The capacity matches the three datasets added below.
		List renderers = new ArrayList( INITIAL_CAPACITY );
		renderers.add( new GanttForEachRecordDataset( chart ) );
		renderers.add( new GanttOneGroupDataset( chart ) );
		renderers.add( new GanttTwoGroupsDataset( chart ) );
		return renderers;
	}

	private Object readResolve() throws ObjectStreamException {
		GanttStyle plot;
		// Deserialization resolves to the shared GANTT instance, so identity checks against GANTT
		// and defaultStyle keep holding. Any other deserialized value resolves to null.
		if( equals( GANTT ) ) { // NOSONAR assumes that the object is valid in case of stable values.
			plot = GANTT;
		} else {
			plot = null;
		}
		return plot;
	}
}
