package com.inet.report;

import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import com.inet.jfree.data.category.StockCategoryDataset;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.chart.PaintList;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.ContinuousAreaPlot;
import com.inet.report.chart.style.ContinuousBarPlot;
import com.inet.report.chart.style.ContinuousLinePlot;
import com.inet.report.chart.style.GanttPlot;
import com.inet.report.chart.style.PiePlotStyle;
import com.inet.report.chart.style.PieStyle;
import com.inet.report.chart.style.PolarChart;
import com.inet.report.chart.style.StockChart;
import com.inet.report.chart.style.XYChart;
import com.inet.report.chart.style.XYStyle;

import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.DefaultTableXYDataset;

/**
 * Loads the chart library dataset of a plot from the plot's Dataset2: one series per summary field
 * with the field's current value, the colors of the plot's color formula and the group names of the
 * items.
 */
public class ChartDataLoader {

    private final Dataset dataset;

    private final PaintList dataInfo = new PaintList();

    private final GroupNameValuesContainer groupNameValues = new GroupNameValuesContainer();

    /**
     * Loads the data of the plot.
     *
     * @param plot the plot of the report definition
     * @throws ReportException if a value can not be evaluated
     */
    public ChartDataLoader( AbstractCategoryPlot plot ) throws ReportException {
        Dataset2 legend = plot.getLegend();
        String category = ChartUtils.nullToEmpty( legend.getLabels().getText( DatasetLabels.SECOND_LABEL_INDEX ) );
        List fields = legend.getFieldList();
        if( plot instanceof GanttPlot ) {
            dataset = new TaskSeriesCollection();
        } else if( plot instanceof StockChart ) {
            dataset = new StockCategoryDataset();
        } else if( plot instanceof XYChart ) {
            dataset = plot.getStyle().equals( XYStyle.BUBBLE ) ? new BubbleXYZDataset() : new ScatterXYDataset();
        } else if( plot instanceof ContinuousAreaPlot || plot instanceof ContinuousBarPlot || plot instanceof ContinuousLinePlot
                        || plot instanceof PolarChart ) {
            dataset = new DefaultTableXYDataset();
        } else if( plot instanceof PiePlotStyle && !plot.getStyle().equals( PieStyle.PIE3D_MULTIPLE ) ) {
            DefaultPieDataset pie = new DefaultPieDataset();
            for( int i = 0; i < fields.size(); i++ ) {
                SummaryField field = (SummaryField)fields.get( i );
                if( field != null ) {
                    pie.setValue( field.getName(), toNumber( field.getValue() ) );
                    addItem( plot, field, i, 0, category );
                }
            }
            dataset = pie;
        } else {
            DefaultCategoryDataset categories = new DefaultCategoryDataset();
            for( int i = 0; i < fields.size(); i++ ) {
                SummaryField field = (SummaryField)fields.get( i );
                if( field != null ) {
                    categories.addValue( toNumber( field.getValue() ), field.getName(), category );
                    addItem( plot, field, i, 0, category );
                }
            }
            dataset = categories;
        }
    }

    /**
     * Records the group name of an item and, if the plot has a color formula, the item's color.
     */
    private void addItem( AbstractCategoryPlot plot, SummaryField field, int series, int item, String groupName ) {
        groupNameValues.setGroupName( series, item, groupName );
        PropertyFormula colorFormula = plot.getColorFormula();
        if( colorFormula != null ) {
            Object color = colorFormula.evaluate( field, null );
            if( color instanceof Number ) {
                dataInfo.addPaint( (Comparable)Integer.valueOf( series ), ColorUtils.fromPacked( ( (Number)color ).intValue() ) );
            }
        }
    }

    /**
     * Returns the value as a number, or null if it is none.
     */
    private static Number toNumber( Object value ) {
        return value instanceof Number ? (Number)value : null;
    }

    /**
     * @return the dataset for the chart library
     */
    public Dataset getDataset() {
        return dataset;
    }

    /**
     * @return the colors of the items by series index
     */
    public PaintList getDataInfo() {
        return dataInfo;
    }

    /**
     * @return the group names by series and item
     */
    public GroupNameValuesContainer getGroupNameValues() {
        return groupNameValues;
    }
}
