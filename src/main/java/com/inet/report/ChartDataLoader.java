/*
 * Builds, in the constructor, the one dataset that a chart plot is drawn from. For grouped
 * datasets, summarize reads the report's rows in group order and folds each summary field over
 * each combination of group values; ungrouped datasets take each field's current value. The plot's
 * class picks the dataset type. Pie and category datasets are filled while addItem records each
 * item's group name and formula color in the two side containers. All three results are fixed
 * after construction and are only read through the getters.
 */
package com.inet.report;

import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import com.inet.jfree.data.category.StockCategoryDataset;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.chart.PaintList;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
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
import com.inet.report.rows.GroupRowSource;
import com.inet.report.summary.SummaryFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.DefaultTableXYDataset;

/**
 * Loads the chart library dataset of a plot from the plot's Dataset2: one series per summary field
 * with the field's current value, or with its summary per value of the category group (and per
 * value of the series group as the series), the colors of the plot's color formula and the group
 * names of the items.
 */
public class ChartDataLoader {

    /**
     * Assigned exactly once in the constructor. Gantt, stock, XY and continuous plots get a new
     * dataset that this loader leaves empty.
     */
    private final Dataset dataset;

    /**
     * Colors keyed by series index, filled only when the plot has a color formula that evaluates
     * to a number.
     */
    private final PaintList dataInfo = new PaintList();

    /**
     * Group names by series and item index, recorded for every item added to the pie or category
     * dataset.
     */
    private final GroupNameValuesContainer groupNameValues = new GroupNameValuesContainer();

    /**
     * Loads the data of the plot.
     *
     * @param plot the plot of the report definition
     * @throws ReportException if a value can not be evaluated
     */
    public ChartDataLoader( AbstractCategoryPlot plot ) throws ReportException {
        Dataset2 legend = plot.getLegend();
        // Name of the single category that ungrouped values are filed under.
        String category = ChartUtils.nullToEmpty( legend.getLabels().getText( DatasetLabels.SECOND_LABEL_INDEX ) );
        List fields = legend.getFieldList();
        AreaPairRenderer[] groupFields = getGroups( legend );
        // The summaries are computed before the plot type is checked, so grouped data is read even
        // for the plot types whose dataset stays empty.
        Map<List<String>, Object[]> groups = groupFields == null ? null : summarize( legend.getChart(), groupFields, fields );
        // The order of the checks matters: a plot that matches an earlier type never reaches the
        // pie or category branches.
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
            // Grouped pie: one slice per combination of group values, in the sorted order that
            // summarize produced, named by the values joined with a space (for example [East,
            // 2021] gives "East 2021"). Only the first field's summary is used.
            for( Map.Entry<List<String>, Object[]> entry : groups == null ? new ArrayList<Map.Entry<List<String>, Object[]>>() : groups.entrySet() ) {
                String name = String.join( " ", entry.getKey() );
                pie.setValue( name, toNumber( entry.getValue()[0] ) );
                // Every slice is reported as series 0, with the item index taken from the
                // dataset's count after the value is set.
                addItem( plot, (SummaryField)fields.get( 0 ), 0, pie.getItemCount() - 1, name );
            }
            // Runs only when there are no groups: one slice per non-null field, named after the
            // field, each with its own series index i and item 0.
            for( int i = 0; groups == null && i < fields.size(); i++ ) {
                SummaryField field = (SummaryField)fields.get( i );
                if( field != null ) {
                    pie.setValue( field.getName(), toNumber( field.getValue() ) );
                    addItem( plot, field, i, 0, category );
                }
            }
            dataset = pie;
        } else {
            DefaultCategoryDataset categories = new DefaultCategoryDataset();
            for( Map.Entry<List<String>, Object[]> entry : groups == null ? new ArrayList<Map.Entry<List<String>, Object[]>>() : groups.entrySet() ) {
                // The first group value is the category, which is the dataset column.
                String name = entry.getKey().get( 0 );
                for( int i = 0; i < fields.size(); i++ ) {
                    SummaryField field = (SummaryField)fields.get( i );
                    // With a series group, its value names the row; otherwise each field is its
                    // own row. With two groups, every field writes the same row and column, and
                    // addValue keeps the value written last.
                    String series = entry.getKey().size() > 1 ? entry.getKey().get( 1 ) : field.getName();
                    categories.addValue( toNumber( entry.getValue()[i] ), series, name );
                    // The indexes are looked up after the value is added, so they match the
                    // dataset's real row and column, which may already have existed.
                    addItem( plot, field, categories.getRowIndex( series ), categories.getColumnIndex( name ), name );
                }
            }
            // Ungrouped: one row per non-null field, all in the single category column.
            for( int i = 0; groups == null && i < fields.size(); i++ ) {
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
     * Returns the groups of a grouped dataset: the category group, then the series group if any.
     *
     * @return the groups or null if the dataset has no groups
     */
    private static AreaPairRenderer[] getGroups( Dataset2 legend ) {
        // A one-group dataset without a category group counts as ungrouped.
        if( legend instanceof OneGroupDataset && ( (OneGroupDataset)legend ).getCategoryGroup() != null ) {
            return new AreaPairRenderer[] { ( (OneGroupDataset)legend ).getCategoryGroup() };
        }
        if( legend instanceof TwoGroupsDataset ) {
            TwoGroupsDataset two = (TwoGroupsDataset)legend;
            // Both groups must be set; a two-groups dataset with only one of them set is treated
            // as ungrouped, not as a one-group dataset.
            if( two.getFirstGroup() != null && two.getSecondGroup() != null ) {
                return new AreaPairRenderer[] { two.getFirstGroup(), two.getSecondGroup() };
            }
        }
        return null;
    }

    /**
     * Reads the rows of the chart's range sorted by the groups, as the cross-tab does, and
     * summarizes each data field over the rows of each combination of group values.
     *
     * @return the summaries of the fields by the group values, in the order of the groups
     */
    private static Map<List<String>, Object[]> summarize( JFreeChartElement chart, AreaPairRenderer[] groups, List fields ) throws ReportException {
        // The engine's shared data cursor is borrowed. The value of getColumnCount and the flag
        // are saved here and given back through selectRow and setRecordSelectionEnabled in
        // finally, even when a summary throws.
        ReportEngine2 engine = chart.owner;
        SortedReportData cursor = engine.getDataCursor();
        int row = cursor.getColumnCount();
        boolean selectable = cursor.isEndOfData();
        // Record selection is off while the chart's rows are read.
        cursor.setRecordSelectionEnabled( false );
        try {
            // Built without summary fields of its own; only its group values and its sort over the
            // chart's row range are used.
            GroupSummaryDataSource rows = new GroupSummaryDataSource( engine, groups, new SummaryField[0] ) {
            };
            int[] limits = ChartUtils.computeRowRange( chart );
            // Only the rows inside the range that computeRowRange gives for this chart are sorted
            // and read.
            rows.setSortSpec( GroupRowSource.createRange( cursor.getSortInfo(), rows, limits[0], limits[1] ) );
            // Sorting first puts equal group values next to each other. It also fixes the order in
            // which the LinkedHashMap meets the keys, which becomes the order of the categories
            // and slices.
            rows.getSortInfo().sort();
            Map<List<String>, List<Integer>> indexes = new LinkedHashMap<>();
            for( int i = 0; i < rows.getRowCount(); i++ ) {
                rows.getSortInfo().setCurrentRow( i );
                String[] key = new String[groups.length];
                for( int g = 0; g < key.length; g++ ) {
                    // String.valueOf turns the keys into text, so a null group value becomes the
                    // text "null", and values with the same text fall into one group.
                    key[g] = String.valueOf( rows.getValueAt( false, g ) );
                }
                // Keeps the sorted row numbers of each key, not values, so that every field can be
                // read again per group below.
                indexes.computeIfAbsent( Arrays.asList( key ), k -> new ArrayList<>() ).add( i );
            }
            Map<List<String>, Object[]> result = new LinkedHashMap<>();
            for( Map.Entry<List<String>, List<Integer>> entry : indexes.entrySet() ) {
                // One summary per field, at the field's index in the list, as the category loop in
                // the constructor expects.
                Object[] sums = new Object[fields.size()];
                for( int f = 0; f < sums.length; f++ ) {
                    SummaryField field = (SummaryField)fields.get( f );
                    Object[] values = new Object[entry.getValue().size()];
                    Object[] seconds = new Object[values.length];
                    for( int i = 0; i < values.length; i++ ) {
                        // Moves the sort to each row of the group and reads the field's value
                        // there, plus the second field's value for operations that have one;
                        // otherwise seconds stays all null.
                        rows.getSortInfo().setCurrentRow( entry.getValue().get( i ) );
                        values[i] = rows.getGroupValue( true, field.getParent2() );
                        if( field.getSecondField() != null ) {
                            seconds[i] = rows.getGroupValue( true, field.getSecondField() );
                        }
                    }
                    // Folds all rows of the group, from 0 to values.length, with the field's
                    // operation and its Nth parameter. For example, three rows holding 3, 5 and 7
                    // give 15 if the operation sums.
                    sums[f] = SummaryFunctions.evaluateSummary( field.getOperation(), values, seconds, 0, values.length, field.getSummaryNth() );
                }
                result.put( entry.getKey(), sums );
            }
            return result;
        } finally {
            cursor.selectRow( row );
            cursor.setRecordSelectionEnabled( selectable );
        }
    }

    /**
     * Records the group name of an item and, if the plot has a color formula, the item's color.
     */
    private void addItem( AbstractCategoryPlot plot, SummaryField field, int series, int item, String groupName ) {
        // The name is stored for every item, with or without a color formula.
        groupNameValues.setGroupName( series, item, groupName );
        PropertyFormula colorFormula = plot.getColorFormula();
        if( colorFormula != null ) {
            // The formula gets the same arguments for every item of a field, and a result that
            // isn't a number adds no color.
            Object color = colorFormula.evaluate( field, null );
            if( color instanceof Number ) {
                // The packed int color is unpacked and stored under the series index.
                dataInfo.addPaint( (Comparable)Integer.valueOf( series ), ColorUtils.fromPacked( ( (Number)color ).intValue() ) );
            }
        }
    }

    /**
     * Returns the value as a number, or null if it is none.
     */
    private static Number toNumber( Object value ) {
        // Strings, dates and null all become null.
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
