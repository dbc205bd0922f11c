package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.axis.AxisItem;
import com.inet.report.chart.axis.DateAxis2;
import com.inet.report.chart.axis.ValueAxis2;

import java.util.List;

/**
 * Style for continuous data that defines the axis type by the suffix of its
 * internal name.
 */
public abstract class ContinuousStyle extends ChartStyle 
{
	/**
	 * Constructor.
	 *
	 * @param name internal name of the axis type
	 */
	protected ContinuousStyle(String name) {
		super(name);
	}

	/**
	 * @see com.inet.report.chart.style.ChartStyle#createRenderers(com.inet.report.JFreeChartElement)
	 */
	@Override
	public abstract List createRenderers(JFreeChartElement chart);
	
	/**
	 * @see com.inet.report.chart.style.ChartStyle#createPlot()
	 */
	@Override
	public abstract AbstractCategoryPlot createPlot();
	
	/**
	 * Creates the axis needed for this style. This can be only date or number axis.
	 *
	 * @return Returns the generated axis, or <code>null</code> for any other style.
	 */
	public AxisItem createAxis() {
		// The axis type comes from the end of the internal name. "ContinuousBarStyle.BAR_DATE"
		// gives a DateAxis2 and "ContinuousBarStyle.BAR_NUMBER" gives a ValueAxis2. Any other name
		// gives null.
		if (toString().endsWith("_DATE")) {
			return new DateAxis2();
		}
		if (toString().endsWith("_NUMBER")) {
			return new ValueAxis2();
		}
		return null;
	}
	
	/**
	 * Checks if the value type is a number. This does not require getting the datset axis.
	 *
	 * @return answer if it is a number
	 */
	public boolean isNumber() {
		// Uses the same suffixes as createAxis, so isNumber and isDate always agree with the axis
		// that createAxis returns.
		return toString().endsWith("_NUMBER");
	}

	/**
	 * Checks if the value type is a continuous date. This does not require getting the datset axis.
	 *
	 * @return answer if it is a continuous date
	 */
	public boolean isDate() {
		return toString().endsWith("_DATE");
	}
}
