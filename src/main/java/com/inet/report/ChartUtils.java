/*
 * Static helpers that build and check the pieces of a report chart. They validate fields and build
 * summary and group fields for a chart dataset, and they decide whether a dataset's groups and
 * summaries still match the report engine's group layout. They also turn style settings into
 * JFreeChart objects such as strokes, numeric and date tick units, item label generators and date
 * formats. Validators return an empty string for acceptable input, or a localised message looked
 * up through formatMessage in the chart's resource bundle. Date formats are cloned in
 * applyLocaleSettings before time zone and week settings are applied. The class keeps no mutable
 * state of its own: its only fields are int constants.
 */
package com.inet.report;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import com.inet.jfree.data.xy.XYZSeries;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.supplier.SortableCellValue;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.format.FixedNumberFormat;
import com.inet.report.format.FormatProperties;
import com.inet.report.format.NumberAbbreviation;
import com.inet.report.format.ReportFormat;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.AreaStyle;
import com.inet.report.chart.style.CategoryChart;
import com.inet.report.chart.style.Chart3DPlot;
import com.inet.report.chart.style.PiePlotStyle;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.CombinedPlot;
import com.inet.report.chart.style.GanttPlot;
import com.inet.report.chart.style.LineStyle;
import com.inet.report.chart.style.StockChart;
import com.inet.report.chart.style.XYChart;
import com.inet.report.chart.ChartLegend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.error.Messages;
import com.inet.report.rows.NullMarker;
import com.inet.report.rows.OriginalSortItem;
import com.inet.report.rows.SummaryValue;
import com.inet.report.rows.DateValue;
import com.inet.report.rows.StringValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jfree.ui.RectangleEdge;
import org.jfree.util.PaintUtilities;

/**
 * All members are static, so callers use the class name directly.
 */
public final class ChartUtils {

    /**
     * Alignment codes; validateAlignment accepts exactly these three values and throws for any
     * other int.
     */
    public static final int ALIGN_LEFT = 0;

    public static final int ALIGN_CENTER = 1;

    public static final int ALIGN_RIGHT = 2;

    /**
     * Converts a position in a sequence of maxlength steps into degrees around a full circle, e.g.
     * index 3 of 12 gives 3 * 360 / 12 = 90.0. This is plain double division, so a maxlength of 0
     * yields Infinity, or NaN when index is also 0, instead of an exception.
     */
    static Double getAngle( int index, double maxlength ) {
        return new Double( ( index * 360.0 ) / maxlength );
    }

    /**
     * True only for the codes 268 and 271; every other code, including 0 and negatives, gives
     * false.
     */
    public static boolean isTypeGroupA( int type ) {
        switch( type ) {
            case 268:
            case 271:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for the codes 2 and 5.
     */
    public static boolean isTypeGroupB( int type ) {
        switch( type ) {
            case 2:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for the codes 533 and 535.
     */
    public static boolean isTypeGroupC( int type ) {
        switch( type ) {
            case 533:
            case 535:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether a x value is available in the {@link XYSeries}.
     * 
     * @return true if the value is in the series, otherwize false
     */
    @SuppressWarnings("rawtypes")
    static boolean containsX( XYSeries series, Double value ) {
        // Scans the series from the first item and stops at the first equal x value, so the cost
        // grows linearly with the item count; an empty series gives false.
        boolean found = false;
        for( int i = 0; i < series.getItemCount(); i++ ) {
            // Number.equals compares type as well as value, so an Integer x of 1 does not match a
            // Double 1.0. Double.equals also treats 0.0 and -0.0 as different and NaN as equal to
            // NaN.
            if( series.getX( i ).equals( value ) ) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only styles 0, 1, 3 and 4 get their own stroke, matching what validateLineStyle accepts; any
     * other style falls back to a solid 1-pixel stroke. All strokes use round caps and joins.
     */
    public static Stroke createStroke( int lineStyle, int lineSize ) {
        // lineSize is clamped to 10..90, cut down to a multiple of 10 and divided by 20. For
        // example 35 becomes 30 and gives width 1.5, 5 is raised to 10 and gives 0.5, and 200 is
        // cut to 90 and gives 4.5.
        lineSize = Math.min( Math.max( lineSize, 10 ), 90 );
        int lineFactor = ( lineSize - ( lineSize % 10 ) );
        float lineWidth = lineFactor / 20f;

        Stroke stroke;

        switch( lineStyle ) {
            case 0:
                // Style 0 ignores lineSize; in Java2D a width of 0 draws the thinnest line the
                // output device can render.
                stroke = new BasicStroke( 0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
                break;
            case 1:
                stroke = new BasicStroke( lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
                break;
            case 4:
                // A one-element dash array makes the dash and the gap equal, both one line width
                // long, so the pattern scales with the line width.
                float[] dashes1 = { lineWidth };
                stroke = new BasicStroke( lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dashes1, 0f );
                break;
            case 3:
                // Dashes and gaps are five line widths long, e.g. 7.5 each for width 1.5.
                float[] dashes2 = { 5 * lineWidth, 5 * lineWidth };
                stroke = new BasicStroke( lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dashes2, 0f );
                break;
            default:
                stroke = new BasicStroke( 1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
                break;
        }
        return stroke;
    }

    /**
     * Each cast truncates toward zero (2.9 gives 2, -2.9 gives -2). NaN becomes 0, and values
     * outside the int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE.
     */
    public static int[] toIntArray3( double d, double e, double f ) {
        return new int[] { (int)d, (int)e, (int)f };
    }
    
    public static int[] toIntArray4( double d, double e, double f, double g ) {
        return new int[] { (int)d, (int)e, (int)f, (int)g };
    }

    /**
     * Only builds the exception; the caller must throw it, as formatMessage does.
     */
    public static IllegalArgumentException nullParameterException( String name ) {
        StringBuilder message = new StringBuilder();
        message.append( "Parameter '" ).append( name ).append( "' is null." );
        return new IllegalArgumentException( message.toString() );
    }

    /**
     * Built for the caller to throw when a colour parameter carries no colour.
     */
    public static IllegalArgumentException noColorException( String name ) {
        return new IllegalArgumentException( "No color is not permitted as parameter '" + name + "'." );
    }

    /**
     * Accepts ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT and returns silently; any other value
     * raises IllegalArgumentException with the value in the message.
     */
    public static void validateAlignment( int alignment ) {
        switch( alignment ) {
            case ALIGN_CENTER:
            case ALIGN_LEFT:
            case ALIGN_RIGHT:
                break;

            default:
                throw new IllegalArgumentException( "Alignment is not supported: " + alignment );
        }
    }

    /**
     * Only the codes 10 through 13 pass; everything else throws.
     */
    public static void validatePosition( int value ) {
        switch( value ) {
            case 13:
            case 12:
            case 11:
            case 10:
                break;

            default:
                throw new IllegalArgumentException( "Position not supported: " + value );
        }
    }
    
    /**
     * Builds a summary field bound to the dataset's chart and its owner after checking the fields.
     * Each check throws IllegalArgumentException with the localised message, so no half-configured
     * field reaches the caller.
     */
    public static SummaryField buildSummaryField( Dataset2 translator, int operation, ReportField field,
            ReportField field2, int summaryNth, boolean isDataField ) {

        // SummaryChartUtil.describeSummary gives an empty string when the field fits the
        // operation; any text is used directly as the exception message.
        String message = SummaryChartUtil.describeSummary( field, operation, true, translator.getChart(),
                isDataField );
        if( message.length() > 0 ) {
            throw new IllegalArgumentException( message );
        }

        // The field is created before the nth check, so a failing check simply discards it.
        final SummaryField result = new SumField( translator.getChart().owner, translator.getChart() );
        result.setParent( field );
        result.setGroupNumberType( 3 );
        result.setOperation( operation );
        // summaryNth is only read for operations that take an int argument; for all other
        // operations any value, even negative, is ignored.
        if( SummaryChartUtil.takesIntArgument( operation ) ) {
            if( summaryNth >= 0 ) {
                result.setSummaryNth( summaryNth );
            } else {
                // The failure is logged through ReportHelper before the exception is thrown.
                ReportHelper.error( "This summary field needs nth." );
                throw new IllegalArgumentException( "The nth value is less than zero." );
            }
        }
        // Only date-interval operations use field2. It is validated as a second field (isFirst
        // false) before being stored; other operations ignore it, even when it is null.
        if( SummaryChartUtil.isDateIntervalType( operation ) ) {
            message = SummaryChartUtil.describeSummary( field2, operation, false, translator.getChart(), isDataField );
            if( message.length() > 0 ) {
                throw new IllegalArgumentException( message );
            }
            result.setSecondField( field2 );
        }
        return result;
    }

    /**
     * Creates a new summary field in the given engine and container with the same parent,
     * operation, nth, second field and format as sumField. The name is namePrefix plus the source
     * name, and the copy's group number type is fixed at 3.
     */
    public static SummaryField copyFieldWithPrefix( ReportEngine2 engine, SectionContainer container,
            SummaryField sumField, String namePrefix ) {
        if( sumField == null ) {
            throw new IllegalArgumentException( "Parameter 'sumField' is null" );
        }
        if( namePrefix == null || namePrefix.length() == 0 ) {
            throw new IllegalArgumentException( "Empty 'namePrefix' is not permitted" );
        }
        final SummaryField result = new SumField( engine, container );
        try {
            result.setName( namePrefix + sumField.getName() );
        } catch( IllegalArgumentException ex ) {
            // When setName rejects the name, the method retries with the prefix doubled, so "x"
            // becomes "xx" and then "xxxx", until a name is accepted. Each retry starts again with
            // a fresh field.
            return copyFieldWithPrefix( engine, container, sumField, namePrefix + namePrefix );
        }
        // Change tracking is switched off before the setters run, once the name is accepted.
        result.setChangeActive( false );
        result.setGroupNumberType( 3 );
        result.setParent( sumField.getParent2() );
        result.setOperation( sumField.getOperation() );
        result.setSummaryNth( sumField.getSummaryNth() );
        result.setSecondField( sumField.getSecondField() );
        result.setFormat( sumField.getFormat() );
        return result;
    }

    /**
     * Returns an empty string when the field is acceptable for the operation, otherwise one
     * localised message. Messages come from the chart's resource bundle through getMessage and
     * getMessageWithArg.
     */
    static String checkSummaryFieldType( ReportField field, int operation, boolean isFirst, JFreeChartElement chart ) {
        final StringBuilder result = new StringBuilder();

        // A null field is reported with a message that depends on whether it is the first or the
        // second field of the summary.
        if( field == null ) {
            if( isFirst ) {
                result.append( getMessage( "FieldIsNull", chart.getResourceBundle() ) );
            } else {
                result.append( getMessage( "SecondFieldIsNull", chart.getResourceBundle() ) );
            }
            return result.toString();
        }

        // Only database, property formula, SQL and summary fields are accepted; any other field
        // kind stops the check here.
        if( !( field instanceof DbField || field instanceof PropertyFormula || field instanceof SqlField
                || field instanceof SummaryField ) ) {
            result.append( getMessage( "UnsupportedFieldType", chart.getResourceBundle() ) );
            return result.toString();
        }

        if( isFirst ) {
            switch( operation ) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 19: {
                    // Both operation groups require value type 6 or 7 and differ only in the
                    // message. This first group names the operation in the text; operations
                    // outside both groups skip the type check.
                    int type = field.getValueType();
                    if( type != 6 && type != 7 ) {
                        result.append( getMessageWithArg( "OnlyNumberFieldSupported",
                                                          SummaryField.getOperationName( operation ),
                                                          chart.getResourceBundle() ) );
                    }
                    break;
                }
                case 4:
                case 5:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20: {
                    int type = field.getValueType();
                    if( type != 6 && type != 7 ) {
                        result.append( getMessage( "ChartSupportsNumberOnly", chart.getResourceBundle() ) );
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // The second field must have value type 6 or 7 for every operation; the message names
            // the operation.
            int type = field.getValueType();
            if( type != 6 && type != 7 ) {
                result.append( getMessageWithArg( "OnlyNumberSecondFieldSupported",
                                                  SummaryField.getOperationName( operation ),
                                                  chart.getResourceBundle() ) );
            }
        }
        return result.toString();
    }

    /**
     * Same return convention as checkSummaryFieldType. Null and unsupported field kinds are
     * rejected first, then the operation decides whether the field's value type matters.
     */
    static String checkDateFieldSupport( ReportField df, int operation, JFreeChartElement jFreeChartElement ) {
        final StringBuilder result = new StringBuilder();

        if( df == null ) {
            result.append( getMessage( "FieldIsNull", jFreeChartElement.getResourceBundle() ) );
            return result.toString();
        }

        if( !( df instanceof DbField || df instanceof PropertyFormula || df instanceof SqlField
                || df instanceof SummaryField ) ) {
            result.append( getMessage( "UnsupportedFieldType", jFreeChartElement.getResourceBundle() ) );
            return result.toString();
        }

        // For these operations the message is always added, whatever the field's value type.
        // Operations 6 and 9 are listed here although checkSummaryFieldType leaves them unchecked.
        switch( operation ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 19:
                result.append( getMessage( "ChartSupportsDateOnly", jFreeChartElement.getResourceBundle() ) );
                break;
            case 4:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
                // Only value types 9, 10 and 15 pass for this group; operations outside both
                // groups add no message.
                int type = df.getValueType();
                if( type != 9 && type != 15 && type != 10 ) {
                    result.append( getMessage( "ChartSupportsDateOnly", jFreeChartElement.getResourceBundle() ) );
                }
                break;
            default:
                break;
        }
        return result.toString();

    }

    /**
     * Builds a group on the chart for the given field. It throws with a localised message for a
     * null field or for summary, special and group number fields.
     */
    public static AreaPairRenderer createGroupField( ReportField field, JFreeChartElement chart ) {
        if( field == null ) {
            throw new IllegalArgumentException( getMessage( "GroupFieldIsNull", chart.getResourceBundle() ) );
        }

        AreaPairRenderer result = null;

        if( !( field instanceof SummaryField || field instanceof SpecialField || field instanceof GroupNumberField ) ) {
            result = new AreaPairRenderer( chart.owner, chart );
            // Value type 10 sets print section 10, and types 9 and 15 set print section 0; any
            // other type keeps the section the new group starts with. Update level 1 is set after
            // the field.
            if( field.getValueType() == 10 ) {
                result.setPrintSection( 10 );
            } else if( field.getValueType() == 9
                    || field.getValueType() == 15 ) {
                result.setPrintSection( 0 );
            }
            result.setField( field );
            result.setUpdateLevel( 1 );
        } else {
            throw new IllegalArgumentException( getMessage( "NotSupportedGroupFieldType", chart.getResourceBundle() ) );
        }
        return result;
    }

    /**
     * Computes a unique name for the given summary field within the given dataset.
     */
    public static void assignUniqueName( Dataset2 translator, SummaryField field ) {
        // Tries counter values 0, 1, 2 and so on until the dataset has no field with the built
        // label. For example, if the labels for 0 and 1 are already taken, the loop runs three
        // times and keeps the label built with 2.
        int nth = 0;
        String label = null;
        do {
            label = SummaryChartUtil.buildSummaryLabel( translator.getChart(), field.getParent2(),
                                                        field.getOperation(), field.getSummaryNth(), nth++,
                                                        field.isShowAsPercentValue() );
        } while( translator.findField( label ) != null );
        // The label is written to the name field directly rather than through setName, unlike
        // copyFieldWithPrefix.
        field.name = label;
    }

    /**
     * Returns the series name or an empty string if it is null.
     * 
     * @param seriesName the series name.
     * @return The name or an empty string in case that <code>seriesName</code> is null.
     */
    public static String nullToEmpty( String seriesName ) {
        // Null is the only value replaced; an empty or blank name is returned unchanged.
        if( seriesName == null ) {
            seriesName = ""; //$NON-NLS-1$
        }
        return seriesName;
    }

    /**
     * Computes the range of a group or the whole report. Internal function.
     * 
     * @return return 2 int values of the first and last group row
     */
    public static int[] computeRowRange( ReportElement element ) {
        // The returned pair is inclusive: result[0] is the first row and result[1] the last. The
        // whole report gives 0 and rowCount - 1, so a report without rows gives {0, -1}.
        final int[] result = new int[2];

        final ReportContainer container = (ReportContainer)element.getParent();
        final ReportEngine2 reportEngine = element.owner;

        boolean takeAllRows;

        // select all rows unless we are within a group header or footer
        takeAllRows = container.type != 31 && container.type != 32;

        // The report's data cursor is read here; in the group case its group level is also set
        // again at the end.
        final SortedReportData cursor = reportEngine.getDataCursor();
        if( takeAllRows ) {
            // we will take the whole report
            result[0] = 0;
            result[1] = cursor.getRowCount() - 1;
        } else {
            // the chart is within a group
            final int groupLevelSorting = cursor.getColumnCount();
            int begin = 0;
            int end = 0;
            final Area2 area = (Area2)container.getParent();
            final AreaPairRenderer group = area.findContainer();
            // The header case searches forward from the start row to the row before the next flag
            // that is non-zero and at most this group's level. For example, with start row 5,
            // level 2 and flags 0, 3, 0, 2 on rows 6 to 9, rows 6 to 8 belong to the group and end
            // is 8.
            if( container.type == 31 ) {
                begin = cursor.getSortInfo().getColumnCount();
                end = begin;
                final int grougLevel = ChartUtils.indexOfGroup( group, reportEngine.getGroups() );
                // If the start row is the last row or beyond it, the loop never runs and the range
                // is that single row.
                for( int i = begin + 1; i < cursor.getRowCount(); i++ ) {
                    if( cursor.getSortInfo().getFlag( i ) != 0
                            && cursor.getSortInfo().getFlag( i ) <= grougLevel ) {
                        // we are at the next group and so we have the last row
                        end = i - 1;
                        break;
                    } else if( i == cursor.getRowCount() - 1 ) {
                        end = cursor.getRowCount() - 1;
                    }
                }

            } else {
                // In the footer case the range ends at the current row and begin is found
                // backward. A non-zero flag at most this group's level on the current row itself
                // means the group starts there; otherwise the search walks back to the nearest
                // such row, or to row 0.
                end = cursor.getSortInfo().getColumnCount();
                begin = end;
                final int groupLevel = ChartUtils.indexOfGroup( group, reportEngine.getGroups() );
                final byte level = cursor.getSortInfo().getFlag( cursor.getSortInfo().getColumnCount() );
                if( level == 0 || level > groupLevel ) {
                    for( int i = end - 1; i >= 0; i-- ) {
                        final byte level2 = cursor.getSortInfo().getFlag( i );
                        if( level2 != 0 && level2 <= groupLevel ) {
                            begin = i;
                            break;
                        } else if( i == 0 ) {
                            begin = 0;
                        }
                    }
                }
            }
            result[0] = begin;
            result[1] = end;
            reportEngine.getDataCursor().setGroupLevel( groupLevelSorting );
        }
        return result;
    }

    /**
     * Returns the plot orientation of the chart.
     * 
     * @return PlotOrientaion
     */
    public static PlotOrientation getPlotOrientation( JFreeChartElement chart ) {
        PlotOrientation result;
        // Only the exact string "PlotOrientation.HORIZONTAL" gives a horizontal plot; any other
        // text gives VERTICAL.
        if( chart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" ) ) {
            result = PlotOrientation.HORIZONTAL;
        } else {
            result = PlotOrientation.VERTICAL;
        }
        return result;
    }

    public static RectangleEdge getLegendPosition( ChartLegend legend ) {
        // Only BOTTOM, LEFT and RIGHT are mapped; any other placement returns null, so callers
        // must handle that case.
        final LegendPlacement placement = legend.getPlacement();
        RectangleEdge result = null;
        if( placement.equals( LegendPlacement.BOTTOM ) ) {
            result = RectangleEdge.BOTTOM;
        } else if( placement.equals( LegendPlacement.LEFT ) ) {
            result = RectangleEdge.LEFT;
        } else if( placement.equals( LegendPlacement.RIGHT ) ) {
            result = RectangleEdge.RIGHT;
        }
        return result;
    }

    /**
     * Copies font, colour and display text from the report title onto the JFreeChart title. The
     * colour is stored as a packed int and unpacked by ColorUtils.
     */
    public static void applyTextStyle( com.inet.report.chart.ChartTitle title, TextTitle jFreeTitle ) {
        jFreeTitle.setFont( title.getFont() );
        jFreeTitle.setPaint( ColorUtils.fromPacked( title.getColor() ) );
        jFreeTitle.setText( com.inet.report.chart.ChartDrawer.getDisplayTitle( title ) );
    }

    /**
     * dataItemType 0 asks for the category axis, 1 for the series axis and 2 for the data axis.
     * Any other value, a null plot or an unlisted plot type gives null.
     */
    public static Axis2 getSeriesDataOf( final AbstractCategoryPlot plot, int dataItemType ) {
        if( plot != null ) {
            // The instanceof tests run in this order and the first match wins, so a plot that is
            // several of these types is handled by the earliest branch.
            if( plot instanceof GanttPlot ) {
                switch( dataItemType ) {
                    case 0:
                        return ( (GanttPlot)plot ).getCategoryAxis();
                    case 1:
                        return null;
                    case 2:
                        return ( (GanttPlot)plot ).getDataAxis();
                    default:
                        break;
                }
            } else if( plot instanceof CategoryChart ) {
                switch( dataItemType ) {
                    case 0:
                        return ( (CategoryChart)plot ).getCategoryAxis();
                    case 1:
                        // Among these plot types, only a Chart3DPlot reached through the
                        // CategoryChart branch returns a series axis.
                        if( plot instanceof Chart3DPlot ) {
                            return ( (Chart3DPlot)plot ).getSeriesAxis();
                        }
                        return null;
                    case 2:
                        return ( (CategoryChart)plot ).getDataAxis();
                    default:
                        break;
                }
            } else if( plot instanceof PiePlotStyle ) {
                // Pie plots have no axes, so every item type gives null.
                switch( dataItemType ) {
                    case 0:
                    case 1:
                    case 2:
                        return null;
                    default:
                        break;
                }
            } else if( plot instanceof StockChart ) {
                switch( dataItemType ) {
                    case 0:
                        return ( (StockChart)plot ).getCategoryAxis();
                    case 1:
                        return null;
                    case 2:
                        return ( (StockChart)plot ).getDataAxis();
                    default:
                        break;
                }
            } else if( plot instanceof XYChart ) {
                switch( dataItemType ) {
                    case 0:
                        return ( (XYChart)plot ).getCategoryAxis();
                    case 1:
                        return null;
                    case 2:
                        return ( (XYChart)plot ).getDataAxis();
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Walks the engine's groups in order, skipping groups without a field, and returns the last
     * field-bearing group seen before the given one. For groups [A, B(no field), C], asking for C
     * gives A and asking for A gives null. A group that is not found yields the last field-bearing
     * group.
     */
    public static AreaPairRenderer getPreviousGroup( final AreaPairRenderer group, ReportEngine engine ) {
        if( group == null ) {
            throw new IllegalArgumentException( "The SummaryField has no group" );
        }
        AreaPairRenderer result = null;
        for( int i = 0; i < engine.reportData.getGroups().length; i++ ) {
            if( engine.reportData.getGroups()[i].getField() != null ) {
                if( group.equals( engine.reportData.getGroups()[i] ) ) {
                    return result;
                }
                result = engine.reportData.getGroups()[i];
            }
        }
        return result;
    }

    /**
     * Returns the bundle text unformatted; with no arguments, apostrophes and braces stay as
     * written.
     */
    public static String getMessage( String msgID, ResourceBundle resource ) {
        return formatMessage( resource, msgID, null );
    }

    /**
     * Wraps the single argument so the text is run through MessageFormat, where {0} is replaced
     * and single quotes act as quoting characters.
     */
    public static String getMessageWithArg( String msgID, Object arg, ResourceBundle resource ) {
        return formatMessage( resource, msgID, new Object[] { arg } );
    }

    /**
     * Looks up msgID in the bundle, falling back to a marked placeholder. When arguments exist the
     * text is then formatted with MessageFormat. A null msgID throws; a missing key or a
     * formatting error still returns a string.
     */
    private static String formatMessage( ResourceBundle resources, String msgID, Object[] arguments ) {
        if( msgID == null ) {
            throw nullParameterException( "msgID" ); //$NON-NLS-1$
        }
        String result = null;
        try {
            result = resources.getString( msgID );
        } catch( MissingResourceException ex ) {
            if( arguments != null ) {
                StringBuilder disp = new StringBuilder();
                disp.append( msgID );
                disp.append( '(' );
                for( int i = 0; i < arguments.length; i++ ) {
                    if( i > 0 ) {
                        disp.append( ',' );
                    }
                    disp.append( '{' );
                    disp.append( i );
                    disp.append( '}' );
                }
                disp.append( ')' );
                // The placeholder has already been formatted once, and the step below runs
                // MessageFormat on it again because arguments is non-null.
                result = '$' + MessageFormat.format( disp.toString(), arguments ) + '$';
            } else {
                result = '$' + msgID + '$';
            }
        }
        if( arguments != null ) {
            try {
                result = MessageFormat.format( result, arguments );
            } catch( RuntimeException ex ) {
                StringBuilder disp = new StringBuilder();
                disp.append( '$' ).append( ex.toString() ).append( '_' ).append( msgID ).append( '(' );
                for( int i = 0; i < arguments.length; i++ ) {
                    if( i > 0 ) {
                        disp.append( ',' );
                    }
                    disp.append( arguments[i] );
                }
                disp.append( ')' ).append( '$' );
                result = disp.toString();
            }
        }
        return result;
    }

    /**
     * Returns the plot's axes in category, data order. Gantt, stock and XY charts give two
     * entries, a Chart3DPlot gives only its series axis, and any other plot type gives an empty
     * list.
     */
    public static List getAxes( final AbstractCategoryPlot plot ) {
        final List<Axis2> result = new ArrayList<Axis2>( 2 );
        if( plot instanceof GanttPlot ) {
            result.add( ( (GanttPlot)plot ).getCategoryAxis() );
            result.add( ( (GanttPlot)plot ).getDataAxis() );
        } else if( plot instanceof StockChart ) {
            result.add( ( (StockChart)plot ).getCategoryAxis() );
            result.add( ( (StockChart)plot ).getDataAxis() );
        } else if( plot instanceof XYChart ) {
            result.add( ( (XYChart)plot ).getCategoryAxis() );
            result.add( ( (XYChart)plot ).getDataAxis() );
        } else if( plot instanceof CategoryChart ) {
            // A 3D category chart is tested before the general category case so that only its
            // series axis is added.
            if( plot instanceof Chart3DPlot ) {
                result.add( ( (Chart3DPlot)plot ).getSeriesAxis() );
            } else {
                result.add( ( (CategoryChart)plot ).getCategoryAxis() );
                result.add( ( (CategoryChart)plot ).getDataAxis() );
            }
        }
        return result;
    }

    /**
     * Removes the alpha value from the paints of the markers.
     */
    public static void fixMarkerAlpha( Collection markers ) {
        // Every element must be a Marker whose paint is a Color; any other paint type makes the
        // cast throw ClassCastException. The marker's own alpha is raised to 1.0 when below it.
        for( Iterator it = markers.iterator(); it.hasNext(); ) {
            Marker mark = (Marker)it.next();
            if( mark.getAlpha() < 1.0f ) {
                mark.setAlpha( 1.0f );
            }
            Color p = (Color)mark.getPaint();
            // The fill loses its alpha only when it equals exactly 80% gray at alpha 0.5; any
            // other translucent fill is kept unchanged.
            if( p.getAlpha() < 255 // only apply workaround if alpha
                    && PaintUtilities.equal( p, new Color( 0.80f, 0.80f, 0.80f, 0.5f ) ) ) // is set to 0.50 and
            // paint is standard
            {
                mark.setPaint( new Color( p.getRed(), p.getGreen(), p.getBlue() ) ); // then take out alpha value
            }
            // The outline is made opaque whenever it is translucent, keeping its red, green and
            // blue values; a null outline is skipped.
            Color p2 = (Color)mark.getOutlinePaint(); // take out alpha valaue in any case
            if( p2 != null && p2.getAlpha() < 255 ) {
                mark.setOutlinePaint( new Color( p2.getRed(), p2.getGreen(), p2.getBlue() ) );
            }
        }
    }

    /**
     * Null maps to 0.0; any non-null value that is not a Number throws ClassCastException.
     */
    static double toDouble( Object value ) {
        if( value == null ) {
            return 0d;
        }

        return ( (Number)value ).doubleValue();
    }

    /**
     * The result has the same length as the input. Each entry must be a Color or null, otherwise
     * the cast throws ClassCastException.
     */
    public static Color[] toColors( Paint[] paints ) {
        Color[] result = new Color[paints.length];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = (Color)paints[i];
        }
        return result;
    }

    /**
     * True only for a FixedNumberFormat that is also a NumberFormat and has type 1, the same type
     * getNumberScale scales by 0.01.
     */
    public static boolean isPercentFormat( ReportFormat format ) {
        if( format instanceof NumberFormat && format instanceof FixedNumberFormat ) {
            return ( (FixedNumberFormat)format ).getType() == 1;
        }
        return false;
    }

    /**
     * Returns null when the plot shows neither values nor labels, so no item labels are drawn.
     * Otherwise it builds a standard JFreeChart generator whose pattern uses {0} for the series
     * name, {2} for the value and {3} for the percentage.
     */
    public static CategoryItemLabelGenerator createItemLabelGenerator( AbstractCategoryPlot plot, Locale locale ) {
        CategoryItemLabelGenerator gen = null;
        NumberFormat labelFormat = NumberFormat.getInstance( locale );
        // The plot's own format object gets its locale set and is then used directly. This changes
        // the plot's format, and a non-number format falls back to the locale's default
        // NumberFormat.
        if( plot.getFormat() instanceof NumberFormat ) {
            ReportFormat format = plot.getFormat();
            format.setLocale( locale );
            labelFormat = (NumberFormat)format;
        }
        StringBuilder labeltext = new StringBuilder();
        // Percent formats show {3}, the item's share of the total, rather than the raw value {2}.
        if( ChartUtils.isPercentFormat( plot.getFormat() ) ) {
            labeltext.append( "{3}" );
        } else {
            labeltext.append( "{2}" );
        }
        if( plot.isShowValue() ) {
            if( plot.isShowLabel() ) {
                // Labels and values are joined with three spaces, giving "{0}   {2}" or "{0}
                // {3}".
                labeltext = new StringBuilder( "{0}   " ).append( labeltext );
            }
            // The same format is passed for both the value and the percentage parts.
            gen = new StandardCategoryItemLabelGenerator( labeltext.toString(), labelFormat, labelFormat );
        } else if( plot.isShowLabel() ) {
            gen = new StandardCategoryItemLabelGenerator( "{0}", labelFormat, labelFormat );
        }
        return gen;
    }

    /**
     * Uses the same format selection and null result as createItemLabelGenerator. The pattern
     * always uses {2}, and the choice among the FormattedLabelGenerator factories carries the
     * percent and cumulative behaviour.
     */
    public static CategoryItemLabelGenerator createFormattedLabelGenerator( AbstractCategoryPlot plot,
            boolean showSteps, boolean showPercent, Locale locale ) {
        CategoryItemLabelGenerator gen = null;
        NumberFormat labelFormat = NumberFormat.getInstance( locale );
        if( plot.getFormat() instanceof NumberFormat ) {
            ReportFormat format = plot.getFormat();
            format.setLocale( locale );
            labelFormat = (NumberFormat)format;
        }
        boolean percent = ChartUtils.isPercentFormat( plot.getFormat() );

        if( plot.isShowValue() ) {
            StringBuilder labeltext = new StringBuilder();
            if( plot.isShowLabel() ) {
                labeltext.append( "{0}   " );
            }
            // showPercent chooses the cumulative factories; whether the plot's format is a percent
            // format chooses the percent variants, so four combinations are possible.
            boolean cumulative = showPercent;

            if( cumulative ) {
                if( percent ) {
                    gen = FormattedLabelGenerator.getPercentCumulativeInstance(
                                                                                labeltext.append( "{2}" ).toString(),
                                                                                labelFormat );
                } else {
                    gen = FormattedLabelGenerator.getCumulativeInstance( labeltext.append( "{2}" ).toString(),
                                                                         labelFormat );
                }
            } else {
                if( percent ) {
                    gen = FormattedLabelGenerator.getPercentInstance( labeltext.append( "{2}" ).toString(), labelFormat );
                } else {
                    gen = FormattedLabelGenerator.getInstance( labeltext.append( "{2}" ).toString(), labelFormat );
                }
            }
        } else if( plot.isShowLabel() ) {
            // With labels only, the plain factory gets the "{0}" pattern.
            gen = FormattedLabelGenerator.getInstance( "{0}", labelFormat );
        }
        return gen;
    }

    /**
     * Builds 57 numeric tick units in three series: 1, 2.5 and 5 times powers of ten. The 1 series
     * runs from 1e-7 to 1e11, and the 2.5 and 5 series from 2.5e-7 and 5e-7 up to 2.5e11 and 5e11.
     * Each unit carries a locale format with enough decimals to show its step.
     */
    public static TickUnitSource createStandardTickUnits( Locale locale ) {
        if( locale == null ) {
            throw new IllegalArgumentException( "Parameter 'locale' is null." );
        }

        TickUnits result = new TickUnits();
        // The fixed-decimal patterns range from eight decimals down to one; the last three
        // patterns print whole numbers with grouping separators.
        DecimalFormat formatLargest = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        formatLargest.applyPattern( "0.00000000" );
        DecimalFormat formatHighest = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        formatHighest.applyPattern( "0.0000000" );
        DecimalFormat formatHigher = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        formatHigher.applyPattern( "0.000000" );
        DecimalFormat formatHigh = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        formatHigh.applyPattern( "0.00000" );
        DecimalFormat formatNormal = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        formatNormal.applyPattern( "0.0000" );
        DecimalFormat formatLow = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        formatLow.applyPattern( "0.000" );
        DecimalFormat format0 = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        format0.applyPattern( "0.00" );
        DecimalFormat format00 = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        format00.applyPattern( "0.0" );
        DecimalFormat format000 = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        format000.applyPattern( "#,##0" );
        DecimalFormat format0000 = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        format0000.applyPattern( "#,###,##0" );
        DecimalFormat format00000 = (DecimalFormat)NumberFormat.getNumberInstance( locale );
        format00000.applyPattern( "#,###,###,##0" );
        // Units below 1 get one decimal per power of ten, e.g. 0.001 uses "0.000". From 1 upward
        // the units use grouped whole-number formats.
        result.add( new NumberTickUnit( 0.0000001, formatHighest ) );
        result.add( new NumberTickUnit( 0.000001, formatHigher ) );
        result.add( new NumberTickUnit( 0.00001, formatHigh ) );
        result.add( new NumberTickUnit( 0.0001, formatNormal ) );
        result.add( new NumberTickUnit( 0.001, formatLow ) );
        result.add( new NumberTickUnit( 0.01, format0 ) );
        result.add( new NumberTickUnit( 0.1, format00 ) );
        result.add( new NumberTickUnit( 1, format000 ) );
        result.add( new NumberTickUnit( 10, format000 ) );
        result.add( new NumberTickUnit( 100, format000 ) );
        result.add( new NumberTickUnit( 1000, format000 ) );
        result.add( new NumberTickUnit( 10000, format000 ) );
        result.add( new NumberTickUnit( 100000, format000 ) );
        result.add( new NumberTickUnit( 1000000, format0000 ) );
        result.add( new NumberTickUnit( 10000000, format0000 ) );
        result.add( new NumberTickUnit( 100000000, format0000 ) );
        result.add( new NumberTickUnit( 1000000000, format00000 ) );
        result.add( new NumberTickUnit( 10000000000.0d, format00000 ) );
        result.add( new NumberTickUnit( 100000000000.0d, format00000 ) );

        // A 2.5 step needs one decimal more than the 1 step of the same power, e.g. 0.25 uses
        // "0.00" while 0.1 uses "0.0", so this series uses the next finer format.
        result.add( new NumberTickUnit( 0.00000025, formatLargest ) );
        result.add( new NumberTickUnit( 0.0000025, formatHighest ) );
        result.add( new NumberTickUnit( 0.000025, formatHigher ) );
        result.add( new NumberTickUnit( 0.00025, formatHigh ) );
        result.add( new NumberTickUnit( 0.0025, formatNormal ) );
        result.add( new NumberTickUnit( 0.025, formatLow ) );
        result.add( new NumberTickUnit( 0.25, format0 ) );
        result.add( new NumberTickUnit( 2.5, format00 ) );
        result.add( new NumberTickUnit( 25, format000 ) );
        result.add( new NumberTickUnit( 250, format000 ) );
        result.add( new NumberTickUnit( 2500, format000 ) );
        result.add( new NumberTickUnit( 25000, format000 ) );
        result.add( new NumberTickUnit( 250000, format000 ) );
        result.add( new NumberTickUnit( 2500000, format0000 ) );
        result.add( new NumberTickUnit( 25000000, format0000 ) );
        result.add( new NumberTickUnit( 250000000, format0000 ) );
        result.add( new NumberTickUnit( 2500000000.0d, format00000 ) );
        result.add( new NumberTickUnit( 25000000000.0d, format00000 ) );
        result.add( new NumberTickUnit( 250000000000.0d, format00000 ) );

        // The 5 series has as many decimals as the 1 series, e.g. 0.05 and 0.01 both use "0.00".
        result.add( new NumberTickUnit( 0.0000005, formatHighest ) );
        result.add( new NumberTickUnit( 0.000005, formatHigher ) );
        result.add( new NumberTickUnit( 0.00005, formatHigh ) );
        result.add( new NumberTickUnit( 0.0005, formatNormal ) );
        result.add( new NumberTickUnit( 0.005, formatLow ) );
        result.add( new NumberTickUnit( 0.05, format0 ) );
        result.add( new NumberTickUnit( 0.5, format00 ) );
        result.add( new NumberTickUnit( 5, format000 ) );
        result.add( new NumberTickUnit( 50, format000 ) );
        result.add( new NumberTickUnit( 500, format000 ) );
        result.add( new NumberTickUnit( 5000, format000 ) );
        result.add( new NumberTickUnit( 50000, format000 ) );
        result.add( new NumberTickUnit( 500000, format000 ) );
        result.add( new NumberTickUnit( 5000000, format0000 ) );
        result.add( new NumberTickUnit( 50000000, format0000 ) );
        result.add( new NumberTickUnit( 500000000, format0000 ) );
        result.add( new NumberTickUnit( 5000000000.0d, format00000 ) );
        result.add( new NumberTickUnit( 50000000000.0d, format00000 ) );
        result.add( new NumberTickUnit( 500000000000.0d, format00000 ) );

        return result;
    }

    /**
     * Creates the standard set of tick units using the specified locale and keeps only the tick units whose size is
     * at least the given range.
     * 
     * @param locale A locale, not <code>null</code>.
     * @param range The smallest tick unit size to keep.
     * @return A tick units collection. Never <code>null</code>.
     */
    public static TickUnitSource filterTickUnits( Locale locale, double range ) {
        // Copies each standard unit whose size is at least range. For range 0.5 the units 0.5, 1,
        // 2.5, 5 and larger are kept. A range above 5e11 leaves the collection empty, and a range
        // of 0 or less keeps all of them.
        if( locale == null ) {
            throw new IllegalArgumentException( "Parameter 'locale' is null." );
        }
        TickUnits result = new TickUnits();

        TickUnits standardUnits = (TickUnits)ChartUtils.createStandardTickUnits( locale );
        for( int i = 0; i < standardUnits.size(); i++ ) {
            // The standard set is rebuilt on every call, so each result has its own unit objects.
            if( standardUnits.get( i ).getSize() >= range ) {
                result.add( standardUnits.get( i ) );

            }
        }
        return result;

    }

    /**
     * Gives the value of one step in the last shown digit, in data units. For example, a type-1
     * format with thousand abbreviation and 2 decimals gives 0.01 * 1000 / 100 = 0.1, and a plain
     * format with 3 decimals gives 0.001.
     */
    public static double getNumberScale( ReportFormat format ) {
        if( format instanceof FixedNumberFormat ) {
            FixedNumberFormat numberFormat = (FixedNumberFormat)format;
            NumberAbbreviation abb = numberFormat.getAbbreviation();
            double base = 1;
            // Type 1 starts from 0.01 instead of 1, the same type isPercentFormat looks for.
            if( numberFormat.getType() == 1 ) {
                base = 0.01;
            }
            if( abb.equals( NumberAbbreviation.BILLION ) ) {
                base = base * 1000000000;
            } else if( abb.equals( NumberAbbreviation.MILLION ) ) {
                base = base * 1000000;
            } else if( abb.equals( NumberAbbreviation.THOUSAND ) ) {
                base = base * 1000;
            }
            // One division by 10 per decimal place; zero decimals leave the base unchanged.
            int decimal = numberFormat.getDecimalPlaces();
            for( int i = 0; i < decimal; i++ ) {
                base = base / 10.0d;
            }
            return base;
        } else {
            return 0; // the default scale value (0) is used when no fixed format i used
        }
    }

    /**
     * Builds date tick units from milliseconds up to centuries. Each unit's format is a clone
     * carrying the report's time zone and first day of week. Each unit is given as time unit,
     * count, roll unit, roll count and formatter, with the levels numbered as the comments below
     * state.
     */
    public static TickUnitSource createDateTickUnits( FormatProperties props ) {
        TickUnits result = new TickUnits();
        Locale locale = props.getLocale();

        SimpleDateFormat millis = new SimpleDateFormat( "HH:mm:ss.SSS", locale ); //$NON-NLS-1$
        SimpleDateFormat formatSec = new SimpleDateFormat( "HH:mm:ss", locale ); //$NON-NLS-1$
        SimpleDateFormat formatMinutes = new SimpleDateFormat( "HH:mm", locale ); //$NON-NLS-1$
        SimpleDateFormat formatDays = new SimpleDateFormat( "d-MMM, HH:mm", locale ); //$NON-NLS-1$
        SimpleDateFormat formatMonth = new SimpleDateFormat( "d-MMM", locale ); //$NON-NLS-1$
        SimpleDateFormat formatYears = new SimpleDateFormat( "MMM-yyyy", locale ); //$NON-NLS-1$
        SimpleDateFormat formatCenturies = new SimpleDateFormat( "yyyy", locale ); //$NON-NLS-1$

        // applyLocaleSettings returns clones, so the results must be assigned back for the
        // settings to take effect.
        millis = (SimpleDateFormat)applyLocaleSettings( millis, props );
        formatSec = (SimpleDateFormat)applyLocaleSettings( formatSec, props );
        formatMinutes = (SimpleDateFormat)applyLocaleSettings( formatMinutes, props );
        formatDays = (SimpleDateFormat)applyLocaleSettings( formatDays, props );
        formatMonth = (SimpleDateFormat)applyLocaleSettings( formatMonth, props );
        formatYears = (SimpleDateFormat)applyLocaleSettings( formatYears, props );
        formatCenturies = (SimpleDateFormat)applyLocaleSettings( formatCenturies, props );

        // milliseconds = level 6
        result.add( new DateTickUnit( 6, 1, millis ) );
        // Larger steps use a roll of a smaller count or unit, e.g. 25 ms rolls by 5 ms. The first
        // unit uses the three-argument constructor, which takes the roll from the unit and count
        // themselves.
        result.add( new DateTickUnit( 6, 5, 6, 1, millis ) );
        result.add( new DateTickUnit( 6, 10, 6, 1, millis ) );
        result.add( new DateTickUnit( 6, 25, 6, 5, millis ) );
        result.add( new DateTickUnit( 6, 50, 6, 10, millis ) );
        result.add( new DateTickUnit( 6, 100, 6, 10, millis ) );
        result.add( new DateTickUnit( 6, 250, 6, 10, millis ) );
        result.add( new DateTickUnit( 6, 500, 6, 50, millis ) );

        // seconds = level 5
        result.add( new DateTickUnit( 5, 1, 6, 50, formatSec ) );
        result.add( new DateTickUnit( 5, 5, 5, 1, formatSec ) );
        result.add( new DateTickUnit( 5, 10, 5, 1, formatSec ) );
        result.add( new DateTickUnit( 5, 30, 5, 5, formatSec ) );

        // minutes = level 4
        result.add( new DateTickUnit( 4, 1, 5, 5, formatMinutes ) );
        result.add( new DateTickUnit( 4, 2, 5, 10, formatMinutes ) );
        result.add( new DateTickUnit( 4, 5, 4, 1, formatMinutes ) );
        result.add( new DateTickUnit( 4, 10, 4, 1, formatMinutes ) );
        result.add( new DateTickUnit( 4, 15, 4, 5, formatMinutes ) );
        result.add( new DateTickUnit( 4, 20, 4, 5, formatMinutes ) );
        result.add( new DateTickUnit( 4, 30, 4, 5, formatMinutes ) );

        // hours = level 3
        result.add( new DateTickUnit( 3, 1, 4, 5, formatMinutes ) );
        result.add( new DateTickUnit( 3, 2, 4, 10, formatMinutes ) );
        result.add( new DateTickUnit( 3, 4, 4, 30, formatMinutes ) );
        result.add( new DateTickUnit( 3, 6, 3, 1, formatMinutes ) );
        // The 12-hour step is the only time step whose labels include the day, so ticks spanning
        // days stay distinct.
        result.add( new DateTickUnit( 3, 12, 3, 1, formatDays ) );

        // days = level 2
        result.add( new DateTickUnit( 2, 1, 3, 1, formatMonth ) );
        result.add( new DateTickUnit( 2, 2, 3, 1, formatMonth ) );
        result.add( new DateTickUnit( 2, 7, 2, 1, formatMonth ) );
        result.add( new DateTickUnit( 2, 15, 2, 1, formatMonth ) );

        // months = level 1
        result.add( new DateTickUnit( 1, 1, 2, 1, formatYears ) );
        result.add( new DateTickUnit( 1, 2, 2, 1, formatYears ) );
        result.add( new DateTickUnit( 1, 3, 1, 1, formatYears ) );
        result.add( new DateTickUnit( 1, 4, 1, 1, formatYears ) );
        result.add( new DateTickUnit( 1, 6, 1, 1, formatYears ) );

        // years = level 0
        result.add( new DateTickUnit( 0, 1, 1, 1, formatCenturies ) );
        result.add( new DateTickUnit( 0, 2, 1, 3, formatCenturies ) );
        result.add( new DateTickUnit( 0, 5, 0, 1, formatCenturies ) );
        result.add( new DateTickUnit( 0, 10, 0, 1, formatCenturies ) );
        result.add( new DateTickUnit( 0, 25, 0, 5, formatCenturies ) );
        result.add( new DateTickUnit( 0, 50, 0, 10, formatCenturies ) );
        result.add( new DateTickUnit( 0, 100, 0, 20, formatCenturies ) );

        return result;
    }

    /**
     * Check if a ChartStyle has at least one value that can be displayed. This is the case if percent values are
     * visible
     */
    public static boolean hasVisibleValue( ChartStyle style ) {
        // Only bar, line and area styles can report a visible value, and only when their percent
        // flag is set. Every other style gives false.
        if( style instanceof BarStyle ) {
            return ( (BarStyle)style ).isPercent();
        } else if( style instanceof LineStyle ) {
            return ( (LineStyle)style ).isPercent();
        } else if( style instanceof AreaStyle ) {
            return ( (AreaStyle)style ).isPercent();
        }
        return false;
    }

    /**
     * Maps date field codes to the level numbers used in createDateTickUnits: 1 to 6, 2 to 5, 3 to
     * 4, 4 to 3, 5 to 2, 7 to 1 and 9 to 0. Any other code, including 6 and 8, falls back to 1.
     */
    public static int mapDateLevel( int dateField ) {
        int result = 1;
        switch( dateField ) {
            case 1:
                result = 6;
                break;
            case 2:
                result = 5;
                break;
            case 3:
                result = 4;
                break;
            case 4:
                result = 3;
                break;
            case 5:
                result = 2;
                break;
            case 7:
                result = 1;
                break;
            case 9:
                result = 0;
                break;
            default:
                result = 1;
        }
        return result;
    }

    /**
     * Codes 0, 1 and 2 give a short date-only format; any other code gives short date and time.
     * Both use the properties' locale.
     */
    public static DateFormat createDateFormat( int dateField, FormatProperties props ) {
        DateFormat format = null;
        switch( dateField ) {
            case 0:
            case 1:
            case 2:
                format = DateFormat.getDateInstance( DateFormat.SHORT, props.getLocale() );
                break;
            default:
                format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, props.getLocale() );
        }

        // The library format is cloned by applyLocaleSettings before the time zone and first day
        // of week are set.
        return applyLocaleSettings( format, props );
    }

    /**
     * Matches the groups and summary fields of the chart's dataset with the current group layout of the
     * {@link ReportEngine2}.
     * 
     * @param jFreeChartElement the current chart
     * @param engine the report engine
     * @return <code>true</code> if the series structure of the dataset is the same as the group structure of the engine
     */
    static boolean matchesGroupStructure( JFreeChartElement jFreeChartElement, ReportEngine2 engine ) {
        // Returns false as soon as any check fails, so reaching the end means every check passed.
        // The dataset's groups must continue the report's group order from the chart's position,
        // and every dataset summary must have an equal summary among the engine's used pictures.
        boolean result = true;
        // combined plots never match
        if( jFreeChartElement.getPlot() instanceof CombinedPlot ) {
            return false;
        }
        // Groups and summary fields are read from the dataset the plot returns from getLegend.
        Dataset2 ds = jFreeChartElement.getPlot().getLegend();
        AreaPairRenderer[] groupsInDataset = DatasetFactory.getGroups( ds );
        SummaryField[] summaryFields = DatasetFactory.getSums( ds );
        int groupCount = engine.getGroupCount();
        if( groupsInDataset.length > groupCount ) {
            // wrong if more dataset groups than report groups:
            return false;
        }

        // first check if dataseries and report groups fit together:
        int newGroupIndex = 0;
        ReportContainer parentContainer = (ReportContainer)jFreeChartElement.getParent();
        Area2 parentArea = (Area2)parentContainer.getParent();
        // A chart whose area has type 5 or 6 lies inside a group, so dataset groups are compared
        // starting with the report group after the one containing it. In any other area the
        // comparison starts at group 0.
        boolean reallyWithinGroup = parentArea.getType() == 5
                || parentArea.getType() == 6;
        if( reallyWithinGroup ) {
            // find the group of the parent area and start searching after this group
            final AreaPairRenderer containingGroup = parentArea.findContainer();
            for( int i = 0; i < engine.getGroupCount(); i++ ) {
                if( ChartUtils.isSameGroup( containingGroup, engine.getGroup( i ) ) ) {
                    newGroupIndex = i + 1;
                    break;
                }
            }
        }
        // For report groups [Country, City, Street] and a chart inside the Country group, the
        // start index is 1. Dataset groups [City] or [City, Street] match, while [Street] fails
        // because index 1 is City.
        if( groupsInDataset.length > 0 ) {
            if( newGroupIndex >= groupCount ) {
                return false;
            }
            if( !ChartUtils.isSameGroup( groupsInDataset[0], engine.getGroup( newGroupIndex ) ) ) {
                return false;
            }
            // Only the first two dataset groups are compared; the count check above already
            // ensures there are no more dataset groups than report groups.
            if( groupsInDataset.length > 1 ) {
                newGroupIndex++;
                if( newGroupIndex >= groupCount ) {
                    return false;
                }
                if( !ChartUtils.isSameGroup( groupsInDataset[1], engine.getGroup( newGroupIndex ) ) ) {
                    return false;
                }
            }
        }

        // check if real summaryfield had been changed
        SummaryField[] pictureFields = engine.pictures;
        // Without pictures on the engine nothing can match, even a dataset with no summaries.
        if( pictureFields == null ) {
            return false;
        }
        if( summaryFields.length > pictureFields.length ) {
            return false;
        }

        // Picture fields that are not used are skipped. A picture may match more than one dataset
        // summary, since matches are not removed.
        for( int i = 0; i < summaryFields.length; i++ ) {
            boolean matchFound = false;
            for( int p = 0; p < pictureFields.length; p++ ) {
                if( !pictureFields[p].isUsed() ) {
                    continue;
                }
                if( ChartUtils.isSameSummaryField( summaryFields[i], pictureFields[p] ) ) {
                    matchFound = true;
                    break;
                }
            }
            if( !matchFound ) {
                return false;
            }
        }

        return result;
    }

    /**
     * Two groups match only if both exist, have fields with equal names, are not hierarchical and
     * have no sort direction formula. Sort mode and print section must also be equal.
     */
    static boolean isSameGroup( AreaPairRenderer g1, AreaPairRenderer g2 ) {
        if( g1 == null || g2 == null ) {
            return false;
        }
        if( g1.getField() == null || g2.getField() == null ) {
            return false;
        }
        // Both names null counts as no match.
        if( g1.getField().getName() == null && g2.getField().getName() == null ) {
            return false;
        }
        if( g1.isHierarchical() || g2.isHierarchical() ) {
            return false;
        }
        if( g1.getSortDirectionFormula() != null || g2.getSortDirectionFormula() != null ) {
            return false;
        }
        if( !g1.getField().getName().equals( g2.getField().getName() ) ) {
            return false;
        }
        if( g1.getSort() != g2.getSort() ) {
            return false;
        }
        if( g1.getPrintSection() != g2.getPrintSection() ) {
            return false;
        }
        // Sort mode 3 also needs equal value ranges and sort mode 4 equal group-by summaries; a
        // null on either side gives false.
        if( g1.getSort() == 3 ) {
            if( g1.getValueRanges() == null || g2.getValueRanges() == null ) {
                return false;
            }
            if( !g1.getValueRanges().equals( g2.getValueRanges() ) ) {
                return false;
            }
        }
        if( g1.getSort() == 4 ) {
            if( g1.getGroupBySummary() == null || g2.getGroupBySummary() == null ) {
                return false;
            }
            if( !g1.getGroupBySummary().equals( g2.getGroupBySummary() ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a format comparison to matchesSummaryField.
     */
    static boolean isSameSummaryField( SummaryField f1, SummaryField f2 ) {
        if( !matchesSummaryField( f1, f2 ) ) {
            return false;
        }
        // Two missing formats count as equal; otherwise the formats are passed to isSameGroup,
        // which gives false if either one is null.
        if( f1.getFormat() == null && f2.getFormat() == null ) {
            return true;
        }
        return ChartUtils.isSameGroup( f1.getFormat(), f2.getFormat() );
    }

    /**
     * Compares two summary fields by parent name, operation, nth for int-argument operations,
     * second field name for date-interval operations and the percent flag.
     */
    static boolean matchesSummaryField( SummaryField f1, SummaryField f2 ) {
        if( f1 == null || f2 == null ) {
            return false;
        }
        if( f1.getParent2() == null && f2.getParent2() == null ) {
            return false;
        }
        SummaryField f1v = f1;
        // A field with operation 20 whose parent is itself a summary is replaced by that parent,
        // so the checks below compare the inner summaries.
        if( f1.getOperation() == 20 && ( f1.getParent2() instanceof SummaryField ) ) {
            f1v = (SummaryField)f1.getParent2();
        }
        SummaryField f2v = f2;
        if( f2.getOperation() == 20 && ( f2.getParent2() instanceof SummaryField ) ) {
            f2v = (SummaryField)f2.getParent2();
        }
        if( f1v.getParent2().getName() == null && f2v.getParent2().getName() == null ) {
            return false;
        }
        if( !f1v.getParent2().getName().equals( f2v.getParent2().getName() ) ) {
            return false;
        }
        if( f1v.getOperation() != f2v.getOperation() ) {
            return false;
        }
        // For date-interval operations both second fields must exist and have equal names.
        if( SummaryChartUtil.isDateIntervalType( f1v.getOperation() ) ) {
            if( f1v.getSecondField() == null || f2v.getSecondField() == null ) {
                return false;
            }
            if( !f1v.getSecondField().getName().equals( f2v.getSecondField().getName() ) ) {
                return false;
            }
        }
        if( SummaryChartUtil.takesIntArgument( f1v.getOperation() ) ) {
            if( f1v.getSummaryNth() != f2v.getSummaryNth() ) {
                return false;
            }
        }
        // The percent flag is compared on the unwrapped fields, not on the operation-20 wrappers.
        if( f1v.isShowAsPercentValue() != f2v.isShowAsPercentValue() ) {
            return false;
        }
        return true;
    }

    /**
     * Checks if a line style is supported.
     * 
     * @param style line style.
     * @throws IllegalArgumentException if the line style is not supported
     */
    public static void validateLineStyle( int style ) {
        // Accepts exactly the styles createStroke draws itself: 0, 1, 3 and 4.
        switch( style ) {
            case 0:
            case 3:
            case 4:
            case 1:
                break;
            default:
                throw new IllegalArgumentException( "This line style " + style + " is not supported." );
        }
    }

    /**
     * Initializes the format properties with all settings from the report options.
     */
    public static FormatProperties createLocaleSettings( JFreeChartElement jFreeChartElement ) {
        // Takes the time zone, data locale and page index from the chart's owning engine.
        ReportEngine2 engine = jFreeChartElement.owner;
        return new FormatProperties( engine.getTimeZone(), engine.dataLocale, engine.getPageIndex() );
    }

    /**
     * Applies the settings in the <code>props</code> to a copy of the date format.
     */
    public static DateFormat applyLocaleSettings( DateFormat format, FormatProperties props ) {
        // The clone keeps the caller's format unchanged, so shared or cached formats can be passed
        // in.
        DateFormat result = (DateFormat)format.clone();
        // Report formats take the whole property set. Plain library formats only get the time zone
        // and the first day of the week on their calendar.
        if( result instanceof ReportFormat ) {
            ( (ReportFormat)result ).setProperties( props );
        } else {
            result.setTimeZone( props.getTimeZone() );
            result.getCalendar().setFirstDayOfWeek( props.getFirstDayOfWeek() );
        }
        return result;
    }

    /**
     * Turns a cell value into a Comparable for sorting chart items. Sortable cell values and null
     * markers are returned as they are; everything else becomes a display string.
     */
    public static Comparable toComparableValue( Object value, int row, ReportDataTable rt ) {
        if( value instanceof SortableCellValue ) {
            return (SortableCellValue)value;
        } else if( value instanceof SummaryValue ) {
            SummaryValue sumValue = (SummaryValue)value;
            // The "other" summary entry contributes its label; a normal summary contributes its
            // value, which the checks below may unwrap further.
            if( sumValue.isOther() ) {
                value = sumValue.getLabel();
            } else {
                value = sumValue.getValue();
            }
        }
        // Runs after the summary unwrapping, so an original-sort item held inside a summary value
        // is unwrapped too.
        if( value instanceof OriginalSortItem ) {
            value = ( (OriginalSortItem)value ).getValue();
        }
        if( value instanceof NullMarker ) {
            return (NullMarker)value;
        }
        // The engine reached through the data table supplies the locale for the string form.
        return formatValue( value, rt.getEngine() );
    }

    /**
     * Converts a value to display text with the engine's locale. Null and empty arrays give "",
     * and an array contributes only its first element.
     */
    private static String formatValue( Object value, ReportEngine2 engine ) {
        if( value instanceof Object[] ) {
            // the sort value is an array but only the first element is relevant:
            if( ( (Object[])value ).length <= 0 ) {
                return ""; //$NON-NLS-1$
            }
            value = ( (Object[])value )[0];
        }
        if( value == null ) {
            return ""; //$NON-NLS-1$
        } else if( value instanceof Number ) {
            // Integer and Long skip locale formatting, so 1234 stays "1234". Other numbers use the
            // locale's grouping and decimals, e.g. a Double 1234.5 gives "1,234.5" in an English
            // locale.
            if( value instanceof Integer || value instanceof Long ) {
                return value.toString();
            }
            return NumberFormat.getNumberInstance( engine.locale ).format( value );
        } else if( value instanceof java.sql.Time ) {
            // java.sql.Time and java.sql.Date extend java.util.Date, so they must be tested before
            // the general Date branch, or they would get the date-time format.
            return DateFormat.getTimeInstance( DateFormat.SHORT, engine.locale ).format( value );
        } else if( value instanceof java.sql.Date ) {
            return DateFormat.getDateInstance( DateFormat.SHORT, engine.locale ).format( value );
        } else if( value instanceof java.util.Date ) {
            return DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, engine.locale ).format( value );
        } else if( value instanceof byte[] ) {
            // Bytes are decoded with the platform's default charset.
            return new String( (byte[])value );
        } else if( value instanceof Boolean ) {
            // Booleans are shown as the localised True and False messages.
            return ( (Boolean)value ).booleanValue() ? Messages.getMsg( engine.locale, "True" ) //$NON-NLS-1$
                    : Messages.getMsg( engine.locale, "False" ); //$NON-NLS-1$
        } else if( value instanceof DateValue ) {
            // A DateValue is shown through its extra value, which goes through the same rules
            // again.
            return formatValue( ( (DateValue)value ).getExtra(), engine );
        } else if( value instanceof StringValue ) {
            return ( (StringValue)value ).toString();
        }
        return String.valueOf( value );
    }

    /**
     * Compute the group level from a group object and a list with all groups. All groups without field are ignored. The
     * first group has the level 1.
     * 
     * @param group the group to search in the list.
     * @param groups the list groups.
     * @return The group level of the desired group. The first group has the level 1.
     */
    private static int indexOfGroup( AreaPairRenderer group, AreaPairRenderer[] groups ) {
        // Groups without a field are not counted. For groups [A, B(no field), C], C is found at
        // index 2 after one skipped group and gets level 2. A group that is not found also gives
        // level 1.
        int count = 0;
        for( int i = 0; i < groups.length; i++ ) {
            if( groups[i].getField() == null ) {
                count++;
            } else if( group.equals( groups[i] ) ) {
                return i - count + 1;
            }
        }
        return 1;
    }

    /**
     * Creates a {@link XYSeries} or, if <code>isXY</code> is false, a {@link XYZSeries}.
     * 
     * @return A new series.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static XYSeries createSeries( boolean isXY, Comparable key ) {
        // Both kinds are created with only a key; XYZSeries is assigned to an XYSeries variable.
        XYSeries result;
        if( isXY ) {
            result = new XYSeries( key );
        } else {
            result = new XYZSeries( key );
        }
        return result;
    }

    /**
     * Returns the factor for the line size for the different line style.
     */
    public static double getLineWidthFactor( int lineSize ) {
        // Sizes 0 to 4 map to 0.1 through 0.5; any other size gives 0.3, the same as size 2.
        double lineFactor = 0.3d;
        switch( lineSize ) {
            case 0:
                lineFactor = 0.1D;
                break;
            case 1:
                lineFactor = 0.2D;
                break;
            case 2:
                lineFactor = 0.3D;
                break;
            case 3:
                lineFactor = 0.4D;
                break;
            case 4:
                lineFactor = 0.5D;
                break;
        }
        return lineFactor;
    }

    /**
     * Returns the factor for the marker size.
     */
    public static double getMarkerSizeFactor( int markerSize ) {
        // Sizes 0, 1, 3 and 4 give 0.5, 0.75, 1.5 and 2; size 2 and any other value give 1.0.
        double lineFactor = 1.0d;
        switch( markerSize ) {
            case 0:
                lineFactor = 0.5D;
                break;
            case 1:
                lineFactor = 0.75D;
                break;
            case 3:
                lineFactor = 1.5D;
                break;
            case 4:
                lineFactor = 2D;
                break;
        }
        return lineFactor;
    }
}
