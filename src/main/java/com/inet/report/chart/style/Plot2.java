package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.chart.dataset.Dataset2;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The plot interface is a generic definition of the complete plot object.
 */
public interface Plot2 extends Serializable
{

    /**
     * Applies the data labels of the dataset to the chart. Therefor the data
     * labels must be set in the dataset before this method is called.
     * 
     * @param chart the chart to apply the labels to
     */
    public void applyLabels( JFreeChartElement chart );

    /**
     * This stores the style definition into a XML. Another part is to ask for
     * all axes of the plot and do the same export for only them. This is done
     * by the axis itself.
     * 
     * @param out stream to export to
     * @param indent number of indent tabs
     */
    public void writeXml( PrintWriter out, int indent );

    /**
     * This reads the style definition from a XML document. In addition all axes
     * are read in another step.
     * 
     * @param tag XML node with stored definition
     * @param chart the chart the plot belongs to
     */
    public void readXml( Element tag, JFreeChartElement chart );

    /**
     * <b>Warning:</b> This method should get a better code location.<br>
     * This methods returns the series.
     * 
     * @return List with the series.
     */
    public List getSeries();

    /**
     * <b>Warning:</b> This method should get a better code location.<br>
     * This methods returns the legend dataset.
     * 
     * @return The legend dataset, may be <code>null</code>.
     */
    public Dataset2 getLegend();

}
