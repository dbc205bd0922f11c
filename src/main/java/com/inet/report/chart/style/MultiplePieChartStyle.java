/*
 * Pie plot with a fixed, non-null PieStyle and an optional grouped dataset. Setting the dataset
 * stores it and notifies it of the change. From then on it also serves as the legend, and until
 * then the legend comes from the superclass.
 */
package com.inet.report.chart.style;

import com.inet.report.ChartUtils;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.GroupedDataset;

/**
 * The plot of a chart with one 3D pie for each group.
 */
public class MultiplePieChartStyle extends PiePlotStyle {

    private final PieStyle style;

    private GroupedDataset groups;

    /**
     * Creates a plot.
     * @param style the style
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public MultiplePieChartStyle( PieStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the grouped data of the pies.
     * @param dataset the data
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public void setDataset( GroupedDataset dataset ) {
        if( dataset == null ) {
            throw ChartUtils.nullParameterException( "dataset" );
        }
        this.groups = dataset;
        // The notification runs after the assignment, so this plot already holds the new dataset
        // when it runs.
        dataset.notifyChanged();
    }

    @Override
    public Dataset2 getLegend() {
        // The legend falls back to the superclass only while no dataset has been set; once set,
        // the dataset cannot be cleared through setDataset.
        return groups != null ? groups : super.getLegend();
    }
}
