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
 * This is a bar chart including a continuous axis that is used for the definite continuous values.
 *
 */
public class ContinuousBarStyle extends ContinuousStyle 
{
	/**
	 * Sizes the list for the four datasets that createRenderers always adds.
	 */
	private static final int RENDERER_COUNT = 4;

	/**
	 * special bar chart type with continuous number axis
	 */
	public static final ContinuousBarStyle BAR_NUMBER = new ContinuousBarStyle(
	"ContinuousBarStyle.BAR_NUMBER");
	/**
	 * special bar chart type with continuous date axis
	 */
	public static final ContinuousBarStyle BAR_DATE = new ContinuousBarStyle(
	"ContinuousBarStyle.BAR_DATE");
	
    /**
     * Constructor.
     *
     * @param name internal name of the style
     */
    private ContinuousBarStyle(String name) {
        // The constructor is private, so BAR_NUMBER and BAR_DATE are the only instances created
        // here. Their name suffix selects the axis type.
        super(name);
    }
    
	/**
	 * Returns <code>true</code> if the given object is a continuous bar style with the same internal name
	 * otherwise <code>false</code>.
	 * 
	 * @param obj1 the object to compare with
	 *
	 * @return True if the internal name is equal otherwise false.
	 */
    @Override
    public boolean equals(Object obj1) {
		// Requires a ContinuousBarStyle with the same name, so area and line styles never compare
		// equal.
		if (!super.equals(obj1)) {
			return false;
		}
		if (!(obj1 instanceof ContinuousBarStyle)) {
			return false;
		}
		ContinuousBarStyle obj2 =
			(ContinuousBarStyle) obj1;
		
		if (!toString().equals(obj2.toString())) {
			return false;
		}
		return true;
	}
	/**
	 * Creates the chart plot of this style type.
	 * 
	 * @return new chart plot
	 * 
	 * @see com.inet.report.chart.style.ChartStyle#createPlot()
	 */
	@Override
    public AbstractCategoryPlot createPlot() {
		return new ContinuousBarPlot(this);
	}
	
	/**
	 * Returns a new list on every call, in the order all records, each record, one group, two
	 * groups.
	 */
	@Override
    public List createRenderers(JFreeChartElement chart)
    {
        ArrayList renderers = new ArrayList(RENDERER_COUNT);
        renderers.add(new ForAllRecordsDataset(chart));
        renderers.add(new ForEachRecordDataset(chart));
        renderers.add(new OneGroupDataset(chart));
        renderers.add(new TwoGroupsDataset(chart));
        return renderers;
    }

	/**
	 * Handles the serialization.
	 *
	 * @return The replacer object.
	 *
	 * @throws ObjectStreamException if replacement failed
	 */
	private Object readResolve()
	throws ObjectStreamException {
		// Maps a deserialized copy back to its constant. An unmatched name deserializes as null.
		ContinuousBarStyle item = null;
		if (equals(BAR_DATE)) {
			item = BAR_DATE;
		} else if (equals(BAR_NUMBER)) {
			item = BAR_NUMBER;
		}
		return item;
	}
}
