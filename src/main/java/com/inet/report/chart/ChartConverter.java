/*
 * Turns a ChartOptions element into a configured JFreeChartElement. replaceWithChart adds a chart
 * at the same position and size in the parent container, lets configureChart copy the element,
 * legend and title settings, and then removes the options element. configureChart picks a plot
 * from the numeric style code and hands it to one of the configure…Chart methods. Each of these
 * runs configureBasePlot, then the category-axis setup where the plot has axes, then one
 * populate…Dataset method, and ends with chart.setPlot. copyFieldSettings and applyGroupFilter
 * carry group settings into the dataset's groups, and buildNumberPattern supplies the
 * DecimalFormat pattern for label format code 8. All methods are static, and the only shared state
 * is the constant gapRatio.
 */
package com.inet.report.chart;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartOptions;
import com.inet.report.ChartUtils;
import com.inet.report.PropertyFormula;
import com.inet.report.AreaPairRenderer;
import com.inet.report.GroupBySummary;
import com.inet.report.JFreeChartElement;
import com.inet.report.FormatPropertyAccess;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.ReportContainer;
import com.inet.report.SummaryChartUtil;
import com.inet.report.SummaryField;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.DateAxis2;
import com.inet.report.chart.axis.NumberAxis2;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.axis.ValueAxis2;
import com.inet.report.chart.axis.ValueMarker2;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.GroupedDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.RecordDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.dataset.XYSizedDataset;
import com.inet.report.format.FixedNumberFormat;
import com.inet.report.format.NumberAbbreviation;
import com.inet.report.format.PatternNumberFormat;
import com.inet.report.format.ReportFormat;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.AreaPlot;
import com.inet.report.chart.style.AreaStyle;
import com.inet.report.chart.style.BarPlot;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.CategoryChart;
import com.inet.report.chart.style.Chart3DPlot;
import com.inet.report.chart.style.Chart3DStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.DrawOutOfScale;
import com.inet.report.chart.style.GanttPlot;
import com.inet.report.chart.style.GanttStyle;
import com.inet.report.chart.style.ItemShape;
import com.inet.report.chart.style.LineChartStyle;
import com.inet.report.chart.style.LineStyle;
import com.inet.report.chart.style.MultiplePieChartStyle;
import com.inet.report.chart.style.PieLegendLayout;
import com.inet.report.chart.style.PiePlotStyle;
import com.inet.report.chart.style.PieStyle;
import com.inet.report.chart.style.PieStyle2;
import com.inet.report.chart.style.PolarChart;
import com.inet.report.chart.style.PolarStyle;
import com.inet.report.chart.style.StockChart;
import com.inet.report.chart.style.StockStyle;
import com.inet.report.chart.style.XYChart;
import com.inet.report.chart.style.XYStyle;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Converts chart options into a configured chart element.
 */
public class ChartConverter {

    /**
     * gap ratio for standard charts
     */
    private static final double gapRatio = 0.1d;

    /**
     * Replaces the chart options element with a chart element.
     */
    public static void replaceWithChart( ChartOptions options ) {
        // The parent is cast to ReportContainer, so a parent of any other type makes this line
        // throw ClassCastException before anything is created.
        ReportContainer chartParent = (ReportContainer)options.getParent();
        // An options element with no parent is left as it is: no chart is added and nothing is
        // removed.
        if( chartParent == null ) {
            return;
        }
        // create chart element
        JFreeChartElement chart = chartParent.addPicture( BarStyle.BAR2D, options.getX(), options.getY(), options
                .getWidth(), options.getHeight() );
        // The chart is configured while the options element is still in its container, and the
        // options are removed only afterwards. Every setting read by configureChart, including the
        // report context used for label formats, therefore comes from an attached element.
        configureChart( options, chart );

        // remove the options element
        chartParent.removeElement( options );
    }

    /**
     * Configure the JFreeChart with the ChartOptions
     */
    public static void configureChart( ChartOptions options, JFreeChartElement chart ) {
        // The element-level properties below are copied one to one from the options to the chart.
        // None of them depends on the chart type chosen further down.
        chart.setAutoSize( options.isAutoSize() );
        chart.setSortFormula( options.getSortFormula() );
        chart.setHidden( options.isHidden() );
        chart.setFormulaValue( options.getFormulaValue() );
        chart.setLabel( options.getLabel() );
        chart.setHelpFormula( options.getHelpFormula() );

        chart.setShadowStyle( options.getShadowStyle() );
        chart.setFillColor( options.getFillColor() );
        chart.setDiagonalStyle( options.getDiagonalStyle() );
        chart.setShadowColor( options.getShadowColor() );
        chart.setFillStyle( options.getFillStyle() );
        chart.setPatternColor( options.getPatternColor() );
        chart.setLeftLineStyle( options.getLeftLineStyle() );
        chart.setDiagonalColor( options.getDiagonalColor() );
        chart.setCornerRadius( options.getRotation() );
        chart.setBottomLineColor( options.getBottomLineColor() );
        chart.setTopLineStyle( options.getTopLineStyle() );
        chart.setTopLineColor( options.getTopLineColor() );
        chart.setRightLineVisible( options.isRightLineVisible() );
        chart.setRightLineColor( options.getRightLineColor() );
        chart.setText2( options.getText2() );

        // The chart's style comes from getStyle3, while the plot type chosen in the switch below
        // comes from getStyle, a separate value.
        chart.setStyle( options.getStyle3() );

        // The orientation is passed as a string constant. Configuring the axis positions later
        // also reads isHorizontal, so both places must agree on the same flag.
        if( options.isHorizontal() ) {
            chart.setPlotOrientation( "PlotOrientation.HORIZONTAL" );
        } else {
            chart.setPlotOrientation( "PlotOrientation.VERTICAL" );
        }

        // Configure Legend
        ChartLegend legend = new ChartLegend();
        // The legend defaults to NONE, and placement, font and color are only read when
        // isAutoScale is true. Without that flag the legend gets none of the option values.
        LegendPlacement placement = LegendPlacement.NONE;
        if( options.isAutoScale() ) {
            // The placement codes map as follows: 0 and 3 give LEFT, 1 and 2 give RIGHT, 4 gives
            // BOTTOM, and any other code also gives LEFT. For example, code 2 places the legend on
            // the right.
            switch( options.getLegendPlacement() ) {
                case 0:
                case 3:
                    placement = LegendPlacement.LEFT;
                    break;
                case 1:
                case 2:
                    placement = LegendPlacement.RIGHT;
                    break;
                case 4:
                    placement = LegendPlacement.BOTTOM;
                    break;
                default:
                    placement = LegendPlacement.LEFT;
                    break;
            }
            // A null legend font keeps the legend's own default font rather than clearing it.
            Font legendTemp = options.getFontLegend();
            if( legendTemp != null ) {
                legend.setLegendFont( legendTemp );
            }
            
            // getColor returns -1 when no color is stored under the given key, and in that case
            // the legend keeps its default color. The same -1 check is repeated for every title
            // and axis color below.
            int styleColor = options.getColor( 10447 );
            if( styleColor != -1 ) {
                legend.setLegendColor( styleColor );
            }
        }
        legend.setPlacement( placement );
        chart.setLegend( legend );

        // Configure Header
        ChartTitle header = chart.getHeader();
        // The header text is always copied. The auto-title flag comes from isDataAxisLeftShown,
        // and the auto-title text is set to the same title only when that flag is on.
        header.setTitle( options.getTitle() );
        header.setShowAutoTitle( options.isDataAxisLeftShown() );
        if( options.isDataAxisLeftShown() ) {
            header.setAutoTitle( options.getTitle() );
        }
        // As with the legend, a null title font leaves the header's current font in place.
        Font headerTemp = options.getFontTitle();
        if( headerTemp != null ) {
            header.setFont( headerTemp );
        }
        
        int styleHeaderColor = options.getColor( 10440 );
        if( styleHeaderColor != -1 ) {
            header.setColor( styleHeaderColor );
        }
        
        // The edited header is written back with setHeader, so the changes do not depend on
        // getHeader returning the chart's live title object.
        chart.setHeader( header );

        // Configure Sub Title
        ChartTitle subTitle = chart.getSubtitle();
        // Unlike the header, the subtitle text is only assigned when the auto-title flag (from
        // isDataAxisRightShown) is off. With the flag on, the subtitle keeps whatever text the
        // chart already had.
        subTitle.setShowAutoTitle( options.isDataAxisRightShown() );
        if( !options.isDataAxisRightShown() ) {
            subTitle.setTitle( options.getSubTitle() );
        }
        // A null subtitle font keeps the existing font, and the -1 color check below works as for
        // the legend.
        Font subTitleTemp = options.getFontSubTitle();
        if( subTitleTemp != null ) {
            subTitle.setFont( subTitleTemp );
        }
        
        int styleSubTitleColor = options.getColor( 10441 );
        if( styleSubTitleColor != -1 ) {
            subTitle.setColor( styleSubTitleColor );
        }
        
        chart.setSubtitle( subTitle );

        // Configure Footnote
        ChartTitle footnote = chart.getFootnote();
        // The footnote follows the header pattern: the text is always set, and the auto-title flag
        // and auto text come from isDescendingDataAxis.
        footnote.setTitle( options.getFootNote() );
        footnote.setShowAutoTitle( options.isDescendingDataAxis() );
        if( options.isDescendingDataAxis() ) {
            footnote.setAutoTitle( options.getFootNote() );
        }
        // A null footnote font leaves the current font, and a -1 color leaves the current color.
        Font footnoteTemp = options.getFontFootNote();
        if( footnoteTemp != null ) {
            footnote.setFont( footnoteTemp );
        }
        
        int styleFootNoteColor = options.getColor( 10442 );
        if( styleFootNoteColor != -1 ) {
            footnote.setColor( styleFootNoteColor );
        }
        
        chart.setFootnote( footnote );

        // Configure plot
        switch( options.getStyle() ) {
            // Each case creates a new plot from a style constant's createPlot and casts it to the
            // type that the chosen configure method expects. Codes 0 to 5 select the six bar
            // variants, and any code without a case falls through to the plain 2D bar at the end.
            case 0:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR2D.createPlot() );
                break;
            case 1:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR2D_STACKED.createPlot() );
                break;
            case 2:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR2D_PERCENT.createPlot() );
                break;
            case 3:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR3D.createPlot() );
                break;
            case 4:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR3D_STACKED.createPlot() );
                break;
            case 5:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR3D_PERCENT.createPlot() );
                break;
            // Codes 532 to 535 build area plots. They go to configurePieChart, whose parameter is
            // an AreaPlot and which adds an outline to the area plot.
            case 532:
                configurePieChart( options, chart, (AreaPlot)AreaStyle.AREA2D_STACKED.createPlot() );
                break;
            case 533:
                configurePieChart( options, chart, (AreaPlot)AreaStyle.AREA2D_PERCENT.createPlot() );
                break;
            case 534:
                configurePieChart( options, chart, (AreaPlot)AreaStyle.AREA3D_STACKED.createPlot() );
                break;
            case 535:
                configurePieChart( options, chart, (AreaPlot)AreaStyle.AREA3D_PERCENT.createPlot() );
                break;
            // Codes 40 and 799 share the 2D pie, and 1063, 1065 and 1066 share the 3D pie.
            // configureCategoryChart handles these without any category or data axis setup.
            case 40:
            case 799:
                configureCategoryChart( options, chart, (PiePlotStyle)PieStyle2.PIE2D.createPlot() );
                break;
            case 1063:
            case 1065:
            case 1066:
                configureCategoryChart( options, chart, (PiePlotStyle)PieStyle2.PIE3D.createPlot() );
                break;
            // Rings use the same pie configuration path as pies; only the style constant differs.
            case 798:
                configureCategoryChart( options, chart, (PiePlotStyle)PieStyle2.RING2D.createPlot() );
                break;
            case 1064:
                configureCategoryChart( options, chart, (PiePlotStyle)PieStyle2.RING3D.createPlot() );
                break;
            // Codes 800 and 801 both yield the multiple-pie plot. populateDataset gives it a
            // grouped dataset instead of the single-record dataset used by ordinary pies.
            case 800:
            case 801:
                configureCategoryChart( options, chart, (MultiplePieChartStyle)PieStyle.PIE3D_MULTIPLE.createPlot() );
                break;
            // Codes 160 and 1330 both map to the 3D BAR style. All 3D styles go through
            // configureXYChart, which adds a series axis on top of the category-axis setup.
            case 160:
            case 1330:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.BAR.createPlot() );
                break;
            case 1331:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.PYRAMID.createPlot() );
                break;
            case 1332:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.OCTAGON.createPlot() );
                break;
            case 1333:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.CUTCORNER.createPlot() );
                break;
            case 1596:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.SURFACE.createPlot() );
                break;
            case 1597:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.SURFACE_SOLID.createPlot() );
                break;
            case 1598:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.SURFACE_HONEYCOMB.createPlot() );
                break;
            // Codes 266 to 271 cover plain, stacked and percent lines, with and without markers.
            // configureLineChart adds the out-of-scale and connected-line flags.
            case 266:
                configureLineChart( options, chart, (LineChartStyle)LineStyle.LINE.createPlot() );
                break;
            case 267:
                configureLineChart( options, chart, (LineChartStyle)LineStyle.LINE_STACKED.createPlot() );
                break;
            case 268:
                configureLineChart( options, chart, (LineChartStyle)LineStyle.LINE_PERCENT.createPlot() );
                break;
            case 269:
                configureLineChart( options, chart, (LineChartStyle)LineStyle.LINE_MARKER.createPlot() );
                break;
            case 270:
                configureLineChart( options, chart, (LineChartStyle)LineStyle.LINE_MARKER_STACKED.createPlot() );
                break;
            case 271:
                configureLineChart( options, chart, (LineChartStyle)LineStyle.LINE_MARKER_PERCENT.createPlot() );
                break;
            // Polar plots use the category configuration and then recolor their axes in
            // configureOutlineChart.
            case 2128:
                configureOutlineChart( options, chart, (PolarChart)PolarStyle.POLAR.createPlot() );
                break;
            case 2129:
                configureOutlineChart( options, chart, (PolarChart)PolarStyle.POLAR_STACKED.createPlot() );
                break;
            // Scatter and bubble plots use populateRangeDataset, which fills x, y and size fields
            // instead of category series.
            case 1862:
                configureRangeChart( options, chart, (XYChart)XYStyle.SCATTER.createPlot() );
                break;
            case 2394:
                configureRangeChart( options, chart, (XYChart)XYStyle.BUBBLE.createPlot() );
                break;
            // Code 2660 always uses the high-low style, whatever the number of sources.
            case 2660:
                configureIntervalChart( options, chart, (StockChart)StockStyle.STOCK_HIGH_LOW.createPlot() );
                break;
            case 2661:
                // Code 2661 only uses the open-close variant when at least four X sources exist,
                // because populateIntervalDataset assigns sources to the first, second, third and
                // fourth fields in that order. For example, three sources give a high-low chart,
                // while four give high-low-open-close.
                if( options.getXSourceCount() < 4 ) {
                    configureIntervalChart( options, chart, (StockChart)StockStyle.STOCK_HIGH_LOW.createPlot() );
                } else {
                    configureIntervalChart( options, chart, (StockChart)StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE.createPlot() );
                } 
                break;
            // Gantt plots get a date data axis from configureSimpleAxis instead of a number axis.
            case 3458:
                configureStatChart( options, chart, (GanttPlot)GanttStyle.GANTT.createPlot() );
                break;
            // Codes 5000 to 5002 are further 3D styles and share configureXYChart with the other
            // 3D codes.
            case 5000:                
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_SERIES.createPlot() );                
                break;
            case 5001:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.AREA_CONNECTED_GROUPS.createPlot() );
                break;
            case 5002:
                configureXYChart( options, chart, (Chart3DPlot)Chart3DStyle.FLOATING_CUBES.createPlot() );
                break;
            // Any unlisted style code is drawn as a 2D bar chart, so an unknown code still yields
            // a usable plot.
            default:
                configureBarChart( options, chart, (BarPlot)BarStyle.BAR2D.createPlot() ); //use bar
                break;
        }
    }

    /**
     * Configures the properties shared by all charts.
     */
    private static void configureBasePlot( ChartOptions options, AbstractCategoryPlot plot ) {
        // set colors
        if( options.isCustomizeColors() ) {
            // Custom colors are only applied when customization is switched on. A null or empty
            // array keeps the plot's default color sequence.
            int[] colors = options.getCustomColors();
            if( colors != null && colors.length != 0 ) {
                // Each packed int becomes a Color in the same position, so the i-th custom color
                // is the i-th color of the plot's sequence.
                Color[] colorUsed = new Color[ colors.length ];
                for( int i = 0; i < colors.length; i++ ) {
                    colorUsed[i] = ColorUtils.fromPacked( colors[i] );
                }
                plot.setColorSequence( colorUsed );
            }
        }

        // This check runs after the custom colors, so with both options set the gray palette
        // replaces the custom sequence.
        if( options.isUseBlackWhite() ) {
            plot.setColorSequence( (Color[])SummaryChartUtil.getGrayPalette() );
        }
        // The color formula comes from getDataAxisFormat and is set whether or not colors were
        // customized.
        plot.setColorFormula( options.getDataAxisFormat() );

        plot.setSameColors( options.isUseSameXColors() );
        
        // The transparency is 0.5 by default, 0.75 for bar styles and 0.65 for XY styles. Without
        // the option the plot's own alpha stays, and configureStatChart later forces 1 for Gantt
        // plots.
        if( options.isUseTransparency() ) {
            float alpha = 0.5f;

            ChartStyle style = plot.getStyle();
            if( style instanceof BarStyle ) {
                alpha = 0.75f;
            } else if( style instanceof XYStyle ) {
                alpha = 0.65f;
            }
            plot.setForegroundAlpha( alpha );
        }
        
        // The data-points code 1 shows labels only, and codes 2 and 3 show values only. Any other
        // code shows neither. configureCategoryPlot additionally treats 2 as cumulative, and
        // configureCategoryChart turns 3 into label plus value for pies.
        plot.setShowLabel( options.getDataPoints() == 1 );
        plot.setShowValue( options.getDataPoints() == 2
            || options.getDataPoints() == 3 );

        // set the altered item shape            
        ItemShape shape = new ItemShape();
        // Marker codes 1, 4, 5 and 8 map to shape types 1, 2, 3 and 4. Any other marker code keeps
        // the default type of the new ItemShape.
        switch( options.getMarkerShape() ) {
            case 1:
                shape.setShapeType( 1 );
                break;
            case 4:
                shape.setShapeType( 2 );
                break;
            case 5:
                shape.setShapeType( 3 );
                break;
            case 8:
                shape.setShapeType( 4 );
                break;
        }
        
        // The marker size code is turned into a size factor by ChartUtils, and the shape is
        // attached even when its type was not changed.
        shape.setSize( ChartUtils.getMarkerSizeFactor( options.getMarkerSize() ) );
        plot.setItemShape( shape );            

        //format values
        ReportFormat format = createLabelFormat( options.getDataPointsFormat(), options.getSecondXSource(), options );
        // This label format comes from the data-points format code and the second X source. Code
        // 13 yields null, which is passed on as the plot format unchanged.
        plot.setFormat( format );
    }

    /**
     * Configures the properties shared by category charts.
     */
    private static void configureCategoryPlot( ChartOptions options, CategoryChart plot ) {

        // show label in chart
        plot.setShowCumulativeValues( options.getDataPoints() == 2 );

        // configure axis
        // group axis
        Axis2 axis = plot.getCategoryAxis();
        // Cumulative values are shown only for data-points code 2. The category axis is then fully
        // set up by configureNumberAxis, which includes the title, fonts, order, position,
        // gridlines and tick rotation.
        configureNumberAxis( options, axis );
        // The axis is written back after editing, so the plot does not have to return a live
        // reference.
        plot.setCategoryAxis( axis );

        // data axis
        NumberAxis2 dataAxis = plot.getDataAxis();
        // configureRangeAxis sets the title, format, position, range, divisions and markers of the
        // data axis before the style check below.
        configureRangeAxis( options, dataAxis );
        int style = options.getStyle();
        // For styles that ChartUtils puts in group A, B or C, the data range is replaced by 0.0 to
        // 1.0. This runs after configureRangeAxis, so it overrides any manual bounds the options
        // set; reversing the order would lose the fixed range.
        if( ChartUtils.isTypeGroupA( style ) || ChartUtils.isTypeGroupB( style ) || ChartUtils.isTypeGroupC( style ) ) {
            dataAxis.setNumberRange( new NumberRange( 0.0, 1.0 ) );
        }
        plot.setDataAxis( dataAxis );

        // configure pos
        switch( options.getDataPointsPosition() ) {
            // Label position codes 0 to 3 map to item label positions 10 to 13, and any other code
            // falls back to 10, the same as code 0.
            case 0:
                plot.setItemLabelPosition( 10 );
                break;
            case 1:
                plot.setItemLabelPosition( 11 );
                break;
            case 2:
                plot.setItemLabelPosition( 12 );
                break;
            case 3:
                plot.setItemLabelPosition( 13 );
                break;
            default:
                plot.setItemLabelPosition( 10 );
        }
    }

    /**
     * Creates the label format for the given format type.
     */
    private static ReportFormat createLabelFormat( int type, ChartOptions.ChartDataSet xSource, ChartOptions options ) {
        // The starting format is a FixedNumberFormat(0), which stays in place for codes the first
        // switch does not list, such as 0, 1, 2, 9 and 10.
        ReportFormat format = new FixedNumberFormat( 0 );

        // The first switch picks the kind of format object, and the second switch below adjusts
        // its decimals and abbreviation.
        switch( type ) {
            case 3:
            case 4:
            case 11:
            case 12:
                format = new FixedNumberFormat( 2 );
                break;
            case 5:
            case 6:
            case 7:
                format = new FixedNumberFormat( 1 );
                break;
            case 8:
                // Code 8 builds a DecimalFormat pattern from the X source and the report locale. A
                // null X source keeps the FixedNumberFormat(0). Any exception from building or
                // setting the pattern is swallowed, leaving a PatternNumberFormat on which
                // setPattern was not applied.
                if( xSource != null ) {
                    format = new PatternNumberFormat();
                    try {
                        String pattern = buildNumberPattern( xSource, options.getReportContext().getLocale() );
                        ( (PatternNumberFormat)format ).setPattern( pattern );
                    } catch( Exception ex ) {
                        // ignore
                    }
                }
                break;
            // Code 13 returns null, and callers pass that straight to setFormat.
            case 13:
                format = null;
                break;
        }

        // decimal places and abbreviation
        switch( type ) {
            // Every code handled here got a FixedNumberFormat from the first switch, so the casts
            // match. The decimals set here override the constructor argument. For example, code 5
            // starts as FixedNumberFormat(1) and ends with 0 decimals, and code 11 starts with 2
            // and ends with thousands abbreviation and 0 decimals.
            case 0:
            case 3:
            case 5:
                ( (FixedNumberFormat)format ).setDecimalPlaces( 0 );
                break;
            case 1:
            case 6:
                ( (FixedNumberFormat)format ).setDecimalPlaces( 1 );
                break;
            case 2:
            case 4:
            case 7:
                ( (FixedNumberFormat)format ).setDecimalPlaces( 2 );
                break;
            case 9:
            case 11:
                ( (FixedNumberFormat)format ).setAbbreviation( NumberAbbreviation.THOUSAND );
                ( (FixedNumberFormat)format ).setDecimalPlaces( 0 );
                break;
            case 10:
            case 12:
                ( (FixedNumberFormat)format ).setAbbreviation( NumberAbbreviation.MILLION );
                ( (FixedNumberFormat)format ).setDecimalPlaces( 0 );
                break;
        }
        // Codes 8 and 13 bypass the second switch, so a pattern format or null is returned
        // unchanged.
        return format;
    }

    /**
     * Configures the group axis.
     */
    private static void configureNumberAxis( ChartOptions options, Axis2 axis ) {
        // Each call builds a new title with a bold 14-point SansSerif default. Its text comes from
        // the groups title, and its auto flag from isGroupAxisTopShown, with the auto text set
        // only when that flag is on.
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( options.getGroupsTitle() );
        title.setShowAutoTitle( options.isGroupAxisTopShown() );
        if( options.isGroupAxisTopShown() ) {
            title.setAutoTitle( options.getGroupsTitle() );
        }
        // A group-title font from the options replaces the default. A null font keeps bold
        // SansSerif 14.
        Font titleTemp = options.getFontGroupsTitle();
        if( titleTemp != null ) {
            title.setFont( titleTemp );
        }
        // A -1 color leaves the title color as constructed.
        int colorTemp = options.getColor( 10443 );
        if( colorTemp != -1 ) {
            title.setColor( colorTemp );
        }
        axis.setTitle( title );
        // The tick labels default to plain SansSerif 12, and the options' X-axis font replaces
        // this when present.
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( options.getFontXAxis() != null ) {
            labelFont = options.getFontXAxis();
        }
        axis.setTickLabelFont( labelFont );
        int labelColor = options.getColor( 10445 );
        if( labelColor != -1 ) {
            axis.setTickLabelColor( labelColor );
        }

        // The group order is reversed when isGroupInReverseOrder is set.
        axis.setInverseOrder( options.isGroupInReverseOrder() );

        // The position is NONE unless a flag is set. The top flag is checked last, so when both
        // bottom and top are set the axis goes ON_MAX.
        AxisPosition position = AxisPosition.NONE;
        if( options.isGroupAxisBottom() ) {
            position = AxisPosition.ON_MIN;
        }
        if( options.isGroupAxisTop() ) {
            position = AxisPosition.ON_MAX;
        }
        axis.setPosition( position );
        
        // The group gridlines follow isShowGroupGridlines for every axis type.
        axis.setGridlinesVisible( options.isShowGroupGridlines() );

        // Only TickLabelAxis instances get rotation and width. Because && binds tighter than ||,
        // manual layout applies when the rotation is non-zero or when the width percent is neither
        // 100 nor 0. For example, rotation 0 with 50% gives angle 0 and width 0.5 on one line;
        // rotation 45 with 100% gives angle π/4 and width 1.0. Rotation 0 with 0% or 100% keeps
        // auto-adjust.
        if( axis instanceof TickLabelAxis ) {
            if( options.getTextRotationXAxis() != 0 || options.getPercentOfChartWidthForXLabel() != 100
                && options.getPercentOfChartWidthForXLabel() != 0 ) {
                ((TickLabelAxis)axis).setAutoAdjust( false );
                ((TickLabelAxis)axis).setAngle( Math.PI * options.getTextRotationXAxis() / 180 );
                ((TickLabelAxis)axis).setWidth( new Float( options.getPercentOfChartWidthForXLabel() / 100.0f ) );
                ((TickLabelAxis)axis).setLines( 1 );
            } else {
                ((TickLabelAxis)axis).setAutoAdjust( true );
            }
        }
    }

    /**
     * Configures the data axis, used for category charts and the xy chart.
     */
    private static void configureRangeAxis( ChartOptions options, NumberAxis2 dataAxis ) {
        // The title is built in the same way as for the group axis, but from the Y-axis title, the
        // isDataTitleAuto flag and the Y-axis font.
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( options.getYAxisTitle() );
        title.setShowAutoTitle( options.isDataTitleAuto() );
        if( options.isDataTitleAuto() ) {
            title.setAutoTitle( options.getYAxisTitle() );
        }
        Font titleTemp = options.getFontYAxis();
        if( titleTemp != null ) {
            title.setFont( titleTemp );
        }

        // A -1 color keeps the constructed title color.
        int colorTemp = options.getColor( 10444 );
        if( colorTemp != -1 ) {
            title.setColor( colorTemp );
        }

        dataAxis.setTitle( title );

        // The tick-label font defaults to plain SansSerif 12 and is replaced by the Y-axis label
        // font when one is set.
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( options.getFontYAxisLabel() != null ) {
            labelFont = options.getFontYAxisLabel();
        }
        dataAxis.setTickLabelFont( labelFont );
        int labelColor = options.getColor( 10446 );
        if( labelColor != -1 ) {
            dataAxis.setTickLabelColor( labelColor );
        }

        // The axis number format uses the number format code and the primary X source, while
        // configureBasePlot formats item labels from the data-points code and the second X source.
        ReportFormat format = createLabelFormat( options.getNumberFormat(), options.getXSource(), options );
        dataAxis.setFormat( format );

        // isDataAxisRight controls the inverse order of the data axis, not its position.
        dataAxis.setInverseOrder( options.isDataAxisRight() );

        // The position flags mean opposite sides depending on orientation. When horizontal, the
        // legend flag gives ON_MAX and the left flag ON_MIN, and when vertical it is the other way
        // round. The left flag is checked last and wins when both are set, and with neither set
        // the axis gets NONE.
        AxisPosition position = AxisPosition.NONE;
        if( options.isHorizontal() ) {
            if( options.isShowLegend() ) {
                position = AxisPosition.ON_MAX;
            }
            if( options.isDataAxisLeft() ) {
                position = AxisPosition.ON_MIN;
            }
        } else {
            if( options.isShowLegend() ) {
                position = AxisPosition.ON_MIN;
            }
            if( options.isDataAxisLeft() ) {
                position = AxisPosition.ON_MAX;
            }
        }
        dataAxis.setPosition( position );
        
        // The data gridlines are shown according to isShowDataGridlines.
        dataAxis.setGridlinesVisible( options.isShowDataGridlines() );

        // The step width is only set when drawing out of scale is enabled; otherwise the axis
        // keeps its own step width.
        if( options.isDrawOutOfScale() ) {
            dataAxis.setStepWidth( new Double( options.getAdaptedLineAt() ) );
        }

        // With manual divisions, a positive count is passed as an Integer and zero or a negative
        // count passes null. For example, 5 gives 5 and 0 gives null. Without the manual flag the
        // divisions are left untouched.
        if( options.isNumberOfDivisionsManual() ) {
            Integer divisions = null;
            if( options.getNumberOfDivisions() > 0 ) {
                divisions = Integer.valueOf( options.getNumberOfDivisions() );
            }
            dataAxis.setNumberOfDivisions( divisions );
        }

        // Auto range ignores the stored bounds. Otherwise both bounds come from the options, and
        // configureCategoryPlot may still replace the range afterwards for some styles.
        if( options.isAutoRange() ) {
            dataAxis.getNumberRange().setAutoRange( true );
        } else {
            dataAxis.getNumberRange().setAutoRange( false );
            dataAxis.getNumberRange().setUpperBound( new Double( options.getDataValuesMax() ) );
            dataAxis.getNumberRange().setLowerBound( new Double( options.getDataValuesMin() ) );
        }

        // Only ValueAxis2 instances get the automatic-scale flag and the marker. The flag comes
        // from isNodManual, and configureRangeChart sets it to true again afterwards.
        if( dataAxis instanceof ValueAxis2 ) {
            ( (ValueAxis2)dataAxis ).setAutomaticScale(options.isNodManual() );
        
            // The marker is added each time this runs. The configure methods call
            // configureRangeAxis once per data axis, so one marker results at the adapted line
            // value.
            if( options.isDrawAdaptedLine() ) {
                ValueMarker2 marker = new ValueMarker2();
                marker.setValue( options.getAdaptedLineAtValue() );
                ( (ValueAxis2)dataAxis ).add( marker );
            }
        }
    }

    /**
     * Configures the date axis of gantt charts.
     */
    private static void configureSimpleAxis( ChartOptions options, DateAxis2 dataAxis ) {
        // The date axis of Gantt charts gets the same title, color and font handling as
        // configureRangeAxis, using the same option keys.
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( options.getYAxisTitle() );
        title.setShowAutoTitle( options.isDataTitleAuto() );
        if( options.isDataTitleAuto() ) {
            title.setAutoTitle( options.getYAxisTitle() );
        }
        Font titleTemp = options.getFontYAxis();
        if( titleTemp != null ) {
            title.setFont( titleTemp );
        }

        int colorTemp = options.getColor( 10444 );
        if( colorTemp != -1 ) {
            title.setColor( colorTemp );
        }

        dataAxis.setTitle( title );

        // The same default and override for the tick-label font as on the number axis.
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( options.getFontYAxisLabel() != null ) {
            labelFont = options.getFontYAxisLabel();
        }
        dataAxis.setTickLabelFont( labelFont );
        int labelColor = options.getColor( 10446 );
        if( labelColor != -1 ) {
            dataAxis.setTickLabelColor( labelColor );
        }

        // The format is explicitly cleared, because the number label formats of createLabelFormat
        // do not apply to dates.
        dataAxis.setFormat( null );

        // The inverse order comes from isDataAxisRight, as on the number axis.
        dataAxis.setInverseOrder( options.isDataAxisRight() );

        // The position follows the vertical rule of configureRangeAxis whatever the orientation:
        // the legend flag gives ON_MIN, and the left flag, checked last, gives ON_MAX.
        AxisPosition position = AxisPosition.NONE;
        if( options.isShowLegend() ) {
            position = AxisPosition.ON_MIN;
        }
        if( options.isDataAxisLeft() ) {
            position = AxisPosition.ON_MAX;
        }
        dataAxis.setPosition( position );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void populateDataset( ChartOptions options, JFreeChartElement chart, AbstractCategoryPlot plot ) {
        // The dataset stays null when no branch below builds one, and null is then still passed to
        // the plot.
        Dataset2 dataset = null;

        // populate dataset
        try {
            // The group count starts as the number of sources, and the field count starts at -1.
            // That -1 stops dataset building for data types other than 43 and 44.
            int groups = options.getSourceCount();
            int fields = -1;
            // Data type 43 reads one summary field from the sources and forces one group, or two
            // with isDoubleGroup. Data type 44 takes its field count from the X sources.
            boolean summaryChart = options.getDataType() == 43;
            if( options.getDataType() == 44 ) {
                fields = options.getXSourceCount();
            } else if( summaryChart ) {
                fields = 1;
                if( options.isDoubleGroup() ) {
                    groups = 2;
                } else {
                    groups = 1;
                }
            }
            // The branch starts at 2. Data type 44 replaces it with the chart id, but any group
            // count above zero forces 2 again. For example, chart id 1 with no groups builds a
            // ForEachRecordDataset, while chart id 1 with one group builds a OneGroupDataset.
            if( fields > 0 ) {
                int style = 2;
                if( options.getDataType() == 44 ) {
                    style = options.getChartId();
                }
                if( groups > 0 ) {
                    style = 2;
                }
                switch( style ) {
                    // getField(i) assumes that addField appends fields in call order, so field i
                    // receives the percent flag of X source i.
                    case 0:
                        dataset = new ForAllRecordsDataset( chart );
                        for( int i = 0; i < fields; i++ ) {
                            SummaryField source = options.getXSource( i );
                            ((ForAllRecordsDataset)dataset).addField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                            ((ForAllRecordsDataset)dataset).getField( i ).setShowAsPercentValue( source.isShowAsPercentValue() );
                        }
                        break;
                    case 1:
                        dataset = new ForEachRecordDataset( chart );
                        for( int i = 0; i < fields; i++ ) {
                            SummaryField source = options.getXSource( i );
                            ((ForEachRecordDataset)dataset).addField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                            ((ForEachRecordDataset)dataset).getField( i ).setShowAsPercentValue( source.isShowAsPercentValue() );
                        }

                        // A bar plot with a single field has color-by-series switched off, both
                        // here and in the one-group case below.
                        if( plot.getStyle() instanceof BarStyle && fields == 1 ) {
                            plot.setColorBySeries( false );
                        }
                        break;
                    case 2:
                        // Only one or two groups build a dataset here. Zero groups with chart id
                        // 2, or more than two groups, leave the dataset null.
                        switch( groups ) {
                            case 1:
                                dataset = new OneGroupDataset( chart );
                                for( int i = 0; i < fields; i++ ) {
                                    SummaryField source;
                                    // Summary charts read each field from the sources, cast to
                                    // SummaryField, and other charts read from the X sources. For
                                    // summary charts the field count is 1, so only source 0 is
                                    // used.
                                    if( summaryChart ) {
                                        source = (SummaryField)options.getSource( i );
                                    } else {
                                        source = options.getXSource( i );
                                    }
                                    ((OneGroupDataset)dataset).addField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                                    ((OneGroupDataset)dataset).getField( i ).setShowAsPercentValue( source.isShowAsPercentValue() );
                                }

                                // A summary chart takes its category group from the renderer
                                // returned by the summary field's getFormat. Other charts use
                                // source 0 with the settings of group 0. copyFieldSettings runs
                                // after the fields are added, so applyGroupFilter can match the
                                // dataset's fields.
                                if( summaryChart ) {
                                    AreaPairRenderer group = ((SummaryField)options.getSource( 0 )).getFormat();
                                    ((OneGroupDataset)dataset).setCategoryGroup( group.getField() );
                                    copyFieldSettings( group, ((OneGroupDataset)dataset).getCategoryGroup(), chart.getReportContext(),dataset );
                                } else {
                                    ((OneGroupDataset)dataset).setCategoryGroup( options.getSource( 0 ) );                                
                                    AreaPairRenderer group = ((OneGroupDataset)dataset).getCategoryGroup();                             
                                    copyFieldSettings( options.getGroup( 0 ), group, chart.getReportContext(),dataset );
                                }

                                // Same rule as for the record-based dataset: a bar plot with one
                                // field has color-by-series switched off.
                                if( plot.getStyle() instanceof BarStyle && fields == 1 ) {
                                    plot.setColorBySeries( false );
                                }
                                break;
                            case 2:
                                // A plain pie plot cannot show two groups, so it gets a
                                // OneGroupDataset and only the inner group is used. The
                                // multiple-pie plot and category plots get a TwoGroupsDataset.
                                if( plot instanceof PiePlotStyle && !( plot instanceof MultiplePieChartStyle ) ) {
                                    // pie plot need a pie dataset
                                    dataset = new OneGroupDataset( chart );
                                } else {
                                    dataset = new TwoGroupsDataset( chart );
                                }
                                // With two groups only the first source supplies the data field;
                                // any further X sources are ignored.
                                SummaryField source;
                                if( summaryChart ) {
                                    source = (SummaryField)options.getSource( 0 );
                                } else {
                                    source = options.getXSource( 0 );
                                }

                                if( dataset instanceof OneGroupDataset ) {
                                    ((OneGroupDataset)dataset).addField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                                    ((OneGroupDataset)dataset).getField( 0 ).setShowAsPercentValue( source.isShowAsPercentValue() );

                                    // In the pie case a summary chart uses the summary's own
                                    // group. Other charts use source 1 and group 1 as the single
                                    // category group.
                                    if( summaryChart ) {
                                        AreaPairRenderer group = ((SummaryField)options.getSource( 0 )).getFormat();
                                        ((OneGroupDataset)dataset).setCategoryGroup( group.getField() );
                                        copyFieldSettings( group, ((OneGroupDataset)dataset).getCategoryGroup(), chart.getReportContext(),dataset );
                                    } else {
                                        ((OneGroupDataset)dataset).setCategoryGroup( options.getSource( 1 ) );
                                        AreaPairRenderer group = ((OneGroupDataset)dataset).getCategoryGroup(); 
                                        copyFieldSettings( options.getGroup(1), group, chart.getReportContext(),dataset );  //inner group
                                    }
                                } else {
                                    ((TwoGroupsDataset)dataset).setDataField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                                    ((TwoGroupsDataset)dataset).getDataField().setShowAsPercentValue( source.isShowAsPercentValue() );

                                    // For summary charts the outer group is the group before the
                                    // summary's group, as found by ChartUtils.getPreviousGroup.
                                    // Any exception in this block rebuilds the dataset as a
                                    // OneGroupDataset with the same field and the summary's group,
                                    // so the chart still gets data.
                                    if( summaryChart ) {
                                        AreaPairRenderer group = ((SummaryField)options.getSource( 0 )).getFormat();

                                        try {
                                            AreaPairRenderer groupTemp = ChartUtils.getPreviousGroup( group,options.getReportContext() );
                                            ((TwoGroupsDataset)dataset).setFirstGroup( groupTemp.getField() );
                                            copyFieldSettings( groupTemp, ((TwoGroupsDataset)dataset).getFirstGroup(), chart.getReportContext(),dataset );
                                            ((TwoGroupsDataset)dataset).setSecondGroup( group.getField() );
                                            copyFieldSettings( group, ((TwoGroupsDataset)dataset).getSecondGroup(), chart.getReportContext(),dataset );
                                        } catch( Exception ex ) {
                                            // no previous group, fall back to a one group dataset

                                            dataset = new OneGroupDataset( chart );

                                            // dataset
                                            ((OneGroupDataset)dataset).addField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                                            ((OneGroupDataset)dataset).getField( 0 ).setShowAsPercentValue( source.isShowAsPercentValue() );

                                            ((OneGroupDataset)dataset).setCategoryGroup( group.getField() );
                                            copyFieldSettings( group, ((OneGroupDataset)dataset).getCategoryGroup(), chart.getReportContext(),dataset );
                                        }
                                    } else {
                                        ((TwoGroupsDataset)dataset).setFirstGroup( options.getSource( 0 ) );                                        
                                        // Non-summary charts map source 0 and group 0 to the outer
                                        // group, and source 1 and group 1 to the inner group.
                                        AreaPairRenderer group = ((TwoGroupsDataset)dataset).getFirstGroup(); 
                                        copyFieldSettings( options.getGroup(0), group, chart.getReportContext(),dataset );   //outer group
                                        ((TwoGroupsDataset)dataset).setSecondGroup( options.getSource( 1 ) );                                        
                                        AreaPairRenderer group2 = ((TwoGroupsDataset)dataset).getSecondGroup();
                                        copyFieldSettings( options.getGroup(1), group2, chart.getReportContext(),dataset );  //inner group
                                    }
                                }
                                break;
                        }
                        break;
                }
            }
            // The dataset is attached according to the plot type, checked in this order: category
            // charts and the multiple-pie plot take it as a GroupedDataset, and single pies as a
            // RecordDataset. A plot of none of these types gets no dataset.
            if( plot instanceof CategoryChart ) {
                ((CategoryChart)plot).setDataset( (GroupedDataset)dataset );
            } else if( plot instanceof MultiplePieChartStyle ) {
                ((MultiplePieChartStyle)plot).setDataset( (GroupedDataset)dataset );
            } else if( plot instanceof PiePlotStyle ) {
                ((PiePlotStyle)plot).setDataset( (RecordDataset)dataset );
            }
        } catch( IllegalArgumentException e ) {
            // maybe implicit fields are broken or deleted.
            ReportHelper.error(ChartUtils.getMessage( "DatasetCorrupt", chart.getResourceBundle() ));
            // An IllegalArgumentException while building skips setDataset and is reported twice,
            // first as a localized message and then as the exception itself. Other exceptions
            // propagate to the caller.
            ReportHelper.error(e);
        }
    }

    /**
     * @param chart
     * @param plot
     */
    private static void populateRangeDataset( ChartOptions options, JFreeChartElement chart, XYChart plot ) {
        // For XY plots the chart id alone chooses the dataset type; ids other than 0, 1 and 2
        // leave it null, and the loop guard then skips field filling.
        XYSizedDataset dataset = null;

        // populate dataset
        try {
            int groups = options.getSourceCount();
            // Unlike populateDataset, the field count always comes from the X sources, whatever
            // the data type.
            int fields = options.getXSourceCount();
            if( fields > 0 ) {
                switch( options.getChartId() ) {
                    case 0:
                        dataset = new XYForAllRecordsDataset( chart );
                        break;
                    case 1:
                        dataset = new XYForEachRecordDataset( chart );
                        break;
                    case 2:
                        dataset = new XYOneGroupDataset( chart );
                        break;
                }
                // the fields fill the x, y and size field in this order
                for( int i = 0; dataset != null && i < fields; i++ ) {
                    // Each X source fills the first empty slot, in the order x, then y, then size.
                    // For example, two sources fill x and y and leave size empty, and a fourth
                    // source is ignored. Every dataset type is accessed through the
                    // XYForAllRecordsDataset cast.
                    SummaryField source = options.getXSource( i );
                    if( ((XYForAllRecordsDataset)dataset).getXField() == null ) {
                        ((XYForAllRecordsDataset)dataset).setXField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((XYForAllRecordsDataset)dataset).getXField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( ((XYForAllRecordsDataset)dataset).getYField() == null ) {
                        ((XYForAllRecordsDataset)dataset).setYField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((XYForAllRecordsDataset)dataset).getYField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( ((XYForAllRecordsDataset)dataset).getSizeField() == null ) {
                        ((XYForAllRecordsDataset)dataset).setSizeField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((XYForAllRecordsDataset)dataset).getSizeField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    }
                }

                // Only the one-group XY dataset gets a category group: with one group from source
                // 0 and group 0, and with two groups from the inner source 1 and group 1. Any
                // other count leaves it unset.
                if( dataset instanceof XYOneGroupDataset ) {
                    switch( groups ) {
                        case 1:
                            ((XYOneGroupDataset)dataset).setCategoryGroup( options.getSource( 0 ) );
                            AreaPairRenderer group = ((XYOneGroupDataset)dataset).getCategoryGroup();                         
                            copyFieldSettings( options.getGroup(0), group, chart.getReportContext(),dataset );  //outer group
                            break;
                        case 2:
                            ((XYOneGroupDataset)dataset).setCategoryGroup( options.getSource( 1 ) ); //inner group
                            AreaPairRenderer group2 = ((XYOneGroupDataset)dataset).getCategoryGroup();
                            copyFieldSettings( options.getGroup(1), group2, chart.getReportContext(),dataset );  //inner group
                            break;
                    }
                }
            }
            // The fallback runs when y is still empty, or when a bubble plot has no size field.
            // Bubble plots need both y and size, while scatter plots only need y.
            if( dataset != null && ( dataset.getYField() == null || ( plot.getStyle().equals( XYStyle.BUBBLE ) && dataset.getSizeField() == null ) ) ) {
                ReportField xField = null;
                int style = 0;
                // The fallback field is the first group field when there is a group, and otherwise
                // the parent field of the first X source.
                if( groups > 0 && options.getSource( 0 ) != null ) {
                    xField = options.getSource( 0 );
                } else if( fields > 0 && options.getXSource( 0 ) != null ) {
                    xField = options.getXSource( 0 ).getParent2();
                }
                
                // value types other than 6 and 7 use the summary operation 6
                if( xField != null && xField.getValueType() != 6 && xField.getValueType() != 7 ) {
                    style = 6;
                }
                
                // Without a fallback field the dataset stays incomplete, but it is still handed to
                // the plot below.
                if( xField != null ) {
                    // field for y axis
                    if( dataset.getYField() == null ) {
                        // The fallback fields use no second field and nth 0, with operation 6 or 0
                        // as chosen above.
                        dataset.setYField( style, xField, null, 0 );
                    }
                    if( plot.getStyle().equals( XYStyle.BUBBLE ) && dataset.getSizeField() == null ) {
                        // field for size
                        dataset.setSizeField( style, xField, null, 0 );
                    }
                }
            }
            // setDataset is also reached with a null dataset when the chart id is unknown or there
            // are no X sources.
            plot.setDataset( dataset );
        } catch( IllegalArgumentException e ) {
            // maybe implicit fields are broken or deleted.
            ReportHelper.error(ChartUtils.getMessage( "DatasetCorrupt", chart.getResourceBundle() ));
            // This is the same error handling as in populateDataset: the dataset is not set, and
            // the message and the exception are both logged.
            ReportHelper.error(e);
        }
    }

    /**
     * @param chart
     * @param plot
     */
    private static void populateIntervalDataset( ChartOptions options, JFreeChartElement chart, StockChart plot ) {
        // Stock charts choose their dataset type from the chart id in the same way as XY charts;
        // unknown ids leave it null.
        StockDataset dataset = null;

        // populate dataset
        try {
            int groups = options.getSourceCount();
            int fields = options.getXSourceCount();
            if( fields > 0 ) {
                switch( options.getChartId() ) {
                    case 0:
                        dataset = new StockForAllRecordsDataset( chart );
                        break;
                    case 1:
                        dataset = new StockForEachRecordDataset( chart );
                        break;
                    case 2:
                        dataset = new StockOneGroupDataset( chart );
                        break;
                }

                // X sources fill four slots in order: first, second, third and fourth. For
                // example, five sources use the first four and ignore the fifth. All dataset types
                // are accessed through the StockForAllRecordsDataset cast.
                for( int i = 0; dataset != null && i < fields; i++ ) {
                    SummaryField source = options.getXSource( i );

                    if( ((StockForAllRecordsDataset)dataset).getFirstField() == null ) {
                        ((StockForAllRecordsDataset)dataset).addFirstField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getFirstField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( ((StockForAllRecordsDataset)dataset).getSecondField() == null ) {
                        ((StockForAllRecordsDataset)dataset).addSecondField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getSecondField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( ((StockForAllRecordsDataset)dataset).getThirdField() == null ) {
                        ((StockForAllRecordsDataset)dataset).addThirdField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getThirdField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( ((StockForAllRecordsDataset)dataset).getFourthField() == null ) {
                        ((StockForAllRecordsDataset)dataset).addFourthField( source.getOperation(), source.getParent2(), source.getSecondField(), source.getSummaryNth() );
                        ((StockForAllRecordsDataset)dataset).getFourthField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    }
                }

                // The one-group stock dataset takes source 0 and group 0 for one group, or the
                // inner source 1 and group 1 for two groups.
                if( dataset instanceof StockOneGroupDataset ) {
                    switch( groups ) {
                        case 1:
                            ((StockOneGroupDataset)dataset).setCategoryGroup( options.getSource( 0 ) );
                            AreaPairRenderer group = ((StockOneGroupDataset)dataset).getCategoryGroup();                         
                            copyFieldSettings( options.getGroup(0), group, chart.getReportContext(),dataset ); //outer group
                            break;
                        case 2:
                            ((StockOneGroupDataset)dataset).setCategoryGroup( options.getSource( 1 ) ); //inner group
                            AreaPairRenderer group2 = ((StockOneGroupDataset)dataset).getCategoryGroup();
                            copyFieldSettings( options.getGroup(1), group2, chart.getReportContext(),dataset );  //inner group
                            break;
                    }
                }
            }
            // The fallback runs when the second field is missing, or when an open-close plot lacks
            // its third or fourth field; a high-low plot only needs two fields.
            if( dataset != null && ( dataset.getSecondField() == null || ( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) && ( dataset.getThirdField() == null
                || dataset.getFourthField() == null ) ) ) ) {
                // The fallback field is found as in populateRangeDataset: the first group field if
                // there is a group, else the parent of the first X source.
                ReportField ftry = null;
                int style = 0;
                if( groups > 0 && options.getSource( 0 ) != null ) {
                    ftry = options.getSource( 0 );
                } else if( fields > 0 && options.getXSource( 0 ) != null ) {
                    ftry = options.getXSource( 0 ).getParent2();
                }

                // value types other than 6 and 7 use the summary operation 6
                if( ftry != null && ftry.getValueType() != 6 && ftry.getValueType() != 7 ) {
                    style = 6;
                }
                if( ftry != null ) {
                    // Once the fallback runs, addSecondField is called even if a second field
                    // already exists. The third and fourth fields are only added when empty, and
                    // only for the open-close style.
                    dataset.addSecondField( style, ftry, null, 0 );
                    if( plot.getStyle().equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) {
                        if( dataset.getThirdField() == null ) {
                            dataset.addThirdField( style, ftry, null, 0 );
                        }
                        if( dataset.getFourthField() == null ) {
                            dataset.addFourthField( style, ftry, null, 0 );
                        }
                    }
                }
            }
            // The dataset is attached here even when it is null or incomplete.
            plot.setDataset( dataset );
        } catch( IllegalArgumentException e ) {
            // maybe implicit fields are broken or deleted.
            ReportHelper.error(ChartUtils.getMessage( "DatasetCorrupt", chart.getResourceBundle() ));
            // An IllegalArgumentException is logged as a message plus the exception, and
            // setDataset is skipped.
            ReportHelper.error(e);
        }
    }

    /**
     * @param chart
     * @param plot
     */
    private static void populateStatDataset( ChartOptions options, JFreeChartElement chart, GanttPlot plot ) {
        GanttForEachRecordDataset dataset = null;

        // populate dataset
        try {
            // Chart ids 0 and 1 both build a GanttForEachRecordDataset. Id 2 builds a one-group or
            // two-group dataset depending on whether there are one or two sources.
            int groups = options.getSourceCount();
            int fields = options.getXSourceCount();
            if( fields > 0 ) {
                switch( options.getChartId() ) {
                    case 0:
                    case 1:
                        dataset = new GanttForEachRecordDataset( chart );
                        break;
                    case 2:
                        switch( groups ) {
                            case 1: //one group
                                dataset = new GanttOneGroupDataset( chart );
                                break;
                            case 2: //two groups
                                dataset = new GanttTwoGroupsDataset( chart );
                                break;
                        }
                        break;
                }

                // Two X sources give start and end only, and a third also fills the third field,
                // keeping its own summary operation. A fourth or later source is ignored.
                for( int i = 0; i < fields; i++ ) {
                    SummaryField source = options.getXSource( i );

                    // start and end field use no summary operation
                    if( dataset.getStartField() == null ) {
                        dataset.addStartField( SummaryField.SUMMARY_NO_OPERATION, source.getParent2(), source.getSecondField(),
                                source.getSummaryNth() );
                        dataset.getStartField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( dataset.getEndField() == null ) {
                        dataset.addEndField( SummaryField.SUMMARY_NO_OPERATION, source.getParent2(), source.getSecondField(),
                                source.getSummaryNth() );
                        dataset.getEndField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    } else if( dataset.getThirdField() == null ) {
                        dataset.addThirdField( source.getOperation(), source.getParent2(), source.getSecondField(),
                                source.getSummaryNth() );
                        dataset.getThirdField().setShowAsPercentValue( source.isShowAsPercentValue() );
                    }
                }

                // Group settings are only applied to GanttOneGroupDataset instances with at least
                // one group; the category group comes from source 0 and group 0.
                if( dataset instanceof GanttOneGroupDataset ) {
                    if( groups > 0 ) {
                        ((GanttOneGroupDataset)dataset).setCategoryGroup( options.getSource( 0 ) );
                        AreaPairRenderer group = ((GanttOneGroupDataset)dataset).getCategoryGroup();                       
                        copyFieldSettings( options.getGroup(0), group, chart.getReportContext(),dataset );    //outer group
                        // With two groups the dataset is cast to GanttTwoGroupsDataset so that
                        // source 1 and group 1 become the series group.
                        if( groups == 2 ) {
                            ((GanttTwoGroupsDataset)dataset).setSeriesGroup( options.getSource( 1 ) ); //inner group
                            AreaPairRenderer group2 = ((GanttTwoGroupsDataset)dataset).getSeriesGroup();
                            copyFieldSettings( options.getGroup(1), group2, chart.getReportContext(),dataset );  //inner group
                        }
                    }
                }
            }
            // The dataset is attached to the Gantt plot after all fields and groups are set.
            plot.setDataset( dataset );
        } catch( IllegalArgumentException e ) {
            // maybe implicit fields are broken or deleted.
            ReportHelper.error(ChartUtils.getMessage( "DatasetCorrupt", chart.getResourceBundle() ));
            // Dataset errors are logged with the localized message and the exception, and
            // setDataset is skipped.
            ReportHelper.error(e);
        }
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureBarChart( ChartOptions options, JFreeChartElement chart, BarPlot plot ) {
        // The base and category settings come before the dataset, and the plot is only attached to
        // the chart at the end, so the chart never holds a half-configured plot.
        configureBasePlot( options, plot );
        configureCategoryPlot( options, plot );
        populateDataset( options, chart, plot );
        // The bar margin comes from gapRatio, which is 0.1.
        plot.setMarginPercent( gapRatio );
        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configurePieChart( ChartOptions options, JFreeChartElement chart, AreaPlot plot ) {
        // The order is the same as for bar charts. The area plot additionally gets an outline.
        configureBasePlot( options, plot );
        configureCategoryPlot( options, plot );
        populateDataset( options, chart, plot );
        plot.setDrawOutline( true );
        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureLineChart( ChartOptions options, JFreeChartElement chart, LineChartStyle plot ) {
        // Line charts share the base, category and dataset steps before their own flags are set.
        configureBasePlot( options, plot );
        configureCategoryPlot( options, plot );

        populateDataset( options, chart, plot );

        // Values out of scale are not drawn by default. isDrawConnectedLine switches to
        // DRAW_ON_MAX, and the connected-lines flag comes from isUseDataAxisStepWidth.
        DrawOutOfScale adaptAxis = DrawOutOfScale.DO_NOT_DRAW;
        if( options.isDrawConnectedLine() ) {
            adaptAxis = DrawOutOfScale.DRAW_ON_MAX;
        }
        plot.setDrawOutOfScale( adaptAxis );
        plot.setDrawConnectedLines( options.isUseDataAxisStepWidth() );
        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureCategoryChart( ChartOptions options, JFreeChartElement chart, PiePlotStyle plot ) {
        // Pie plots have no axes, so configureCategoryPlot is skipped; the base settings and
        // dataset come first.
        configureBasePlot( options, plot );
        populateDataset( options, chart, plot);
        // Pie legend codes 0, 1 and 2 add percentage, amount, or both to the label. Code 3 and any
        // other code keep SHOW_LABEL.
        PieLegendLayout layout = PieLegendLayout.SHOW_LABEL;
        switch( options.getPieLegend() ) {
            case 0:
                layout = PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE;
                break;
            case 1:
                layout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT;
                break;
            case 2:
                layout = PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
                break;
        }
        plot.setLegendLayout( layout );

        // Data-points code 3 turns on both label and value, overriding the value-only setting that
        // configureBasePlot made for code 3.
        if( options.getDataPoints() == 3 ) {
            plot.setShowLabel( true );
            plot.setShowValue( true );
        }

        // When neither labels nor values are shown and the legend code is not 3, the base format
        // is replaced. Both branches end with two decimal places because setDecimalPlaces(2)
        // overrides the constructor argument. For example, legend code 0 with data-points code 0
        // gives a fixed format with 2 decimals.
        if( !plot.isShowLabel() && !plot.isShowValue() && options.getPieLegend() != 3 ) {
            FixedNumberFormat format = null;
            switch( options.getPieLegend() ) {
                case 0:
                    format = new FixedNumberFormat( 1 );
                    break;
                default:
                    format = new FixedNumberFormat( 0 );
                    break;
            }
            format.setDecimalPlaces( 2 );
            plot.setFormat( format );
        }

        // The X-axis font is passed as it is, so a null font from the options reaches
        // setItemLabelFont. The -1 check keeps the default label color.
        plot.setItemLabelFont( options.getFontXAxis() );
        if( options.getColor( 10445 ) != -1 ) {
            plot.setItemLabelColor( options.getColor( 10445 ) );
        }
        // The item label gap is fixed at 0.02.
        plot.setItemLabelGap( 0.02D );

        chart.setPlot( plot );
    }

    /**
     * @param plot
     */
    private static void configureXYChart( ChartOptions options, JFreeChartElement chart, Chart3DPlot plot ) {
        // The category setup first configures the category and data axes from the options, and the
        // lines below then override parts of them for 3D plots.
        configureBasePlot( options, plot );
        configureCategoryPlot( options, plot );

        populateDataset( options, chart, plot );
        
        // series axis without title
        Axis2 sAxis = plot.getSeriesAxis();
        // The series axis position uses the same bottom and top rule as the group axis: top is
        // checked last and wins.
        AxisPosition position = AxisPosition.NONE;
        if( options.isGroupAxisBottom() ) {
            position = AxisPosition.ON_MIN;
        }
        if( options.isGroupAxisTop() ) {
            position = AxisPosition.ON_MAX;
        }
        sAxis.setPosition( position );
        // The series axis title is emptied and auto-title is switched off, so this axis shows no
        // title. Its tick font and color are fixed rather than taken from the options.
        ChartTitle title = sAxis.getTitle();
        title.setTitle( "" );
        title.setShowAutoTitle( false );
        sAxis.setTitle( title );
        sAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        sAxis.setTickLabelColor( 0 );
        plot.setSeriesAxis( sAxis );

        // data axis
        NumberAxis2 dAxis = plot.getDataAxis();
        // The data axis keeps the title text and format from configureRangeAxis, but its title
        // color, tick font and tick color are reset to fixed values.
        title = dAxis.getTitle();
        title.setColor( 0 );
        dAxis.setTitle( title );
        dAxis.setTickLabelFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
        dAxis.setTickLabelColor( 0 );
        plot.setDataAxis( dAxis );

        // category axis, the title size depends on the chart height
        Axis2 cAxis = plot.getCategoryAxis();
        title = cAxis.getTitle();
        title.setColor( 0 );
        // The title size is the height divided by 15 and then by 25 in integer arithmetic, with a
        // minimum of 10. For example, a height of 6000 gives 400, then 16, while 3000 gives 8,
        // which is raised to 10.
        int newSize = options.getHeight() / 15 / 25;
        if( newSize < 10 ) {
            newSize = 10;
        }
        // Only the size changes; the family and style of the current title font are kept.
        Font font = title.getFont();
        title.setFont( new Font( font.getName(), font.getStyle(), newSize ) );

        cAxis.setTitle( title );
        // The tick-label font keeps its family but is forced to plain 12, replacing the X-axis
        // font set by configureNumberAxis.
        font = cAxis.getTickLabelFont();
        cAxis.setTickLabelFont( new Font( font.getName(), Font.PLAIN, 12 ) );

        // A fixed packed color replaces any tick-label color that configureNumberAxis took from
        // the options.
        cAxis.setTickLabelColor( 0xFF0000 );
        plot.setCategoryAxis( cAxis );

        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureOutlineChart( ChartOptions options, JFreeChartElement chart, PolarChart plot ) {
        // Polar plots get the full category setup and dataset first; only the axis colors are
        // changed afterwards.
        configureBasePlot( options, plot );
        configureCategoryPlot( options, plot );

        populateDataset( options, chart, plot );
        
        // correct the colors of the axes/lines.
        int defaultAxisColor = ColorUtils.toPackedColor( Color.gray );
        Axis2 cat = plot.getCategoryAxis();
        cat.setAxisLineColor( defaultAxisColor );
        cat.setGridlineColor( defaultAxisColor );

        // data Axis of radar chart is now y axis of plot
        Axis2 data = plot.getDataAxis();
        data.setAxisLineColor( defaultAxisColor );
        data.setGridlineColor( defaultAxisColor );
        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureRangeChart( ChartOptions options, JFreeChartElement chart, XYChart plot ) {
        // XY plots skip configureCategoryPlot, so their group axis is configured inline here after
        // the dataset is filled.
        configureBasePlot( options, plot );

        populateRangeDataset( options, chart, plot );

        // group axis
        ValueAxis2 cAxis = plot.getCategoryAxis();
        // The group title is built as in configureNumberAxis. Unlike there, this axis gets no
        // inverse order and no tick rotation or width settings.
        ChartTitle title = new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );
        title.setTitle( options.getGroupsTitle() );
        title.setShowAutoTitle( options.isGroupAxisTopShown() );
        if( options.isGroupAxisTopShown() ) {
            title.setAutoTitle( options.getGroupsTitle() );
        }
        Font titleTemp = options.getFontGroupsTitle();
        if( titleTemp != null ) {
            title.setFont( titleTemp );
        }

        // A -1 color leaves the title color as constructed.
        int colorTemp = options.getColor( 10443 );
        if( colorTemp != -1 ) {
            title.setColor( colorTemp );
        }

        cAxis.setTitle( title );

        // The tick-label font defaults to plain SansSerif 12 unless the options provide an X-axis
        // font.
        Font labelFont = new Font( "SansSerif", Font.PLAIN, 12 );
        if( options.getFontXAxis() != null ) {
            labelFont = options.getFontXAxis();
        }
        cAxis.setTickLabelFont( labelFont );
        int labelColor = options.getColor( 10445 );
        if( labelColor != -1 ) {
            cAxis.setTickLabelColor( labelColor );
        }

        cAxis.setGridlinesVisible( options.isShowGroupGridlines() );

        // The category axis of XY plots always scales automatically.
        cAxis.setAutomaticScale( true );
        
        // Top is checked after bottom, so with both flags set the axis goes ON_MAX.
        AxisPosition position = AxisPosition.NONE;
        if( options.isGroupAxisBottom() ) {
            position = AxisPosition.ON_MIN;
        }
        if( options.isGroupAxisTop() ) {
            position = AxisPosition.ON_MAX;
        }
        cAxis.setPosition( position );

        plot.setCategoryAxis( cAxis );

        // data axis
        ValueAxis2 dAxis = plot.getDataAxis();
        // configureRangeAxis sets the automatic-scale flag from isNodManual, and the next line
        // overrides it with true.
        configureRangeAxis( options, dAxis );
        dAxis.setAutomaticScale( true );
        plot.setDataAxis( dAxis );
        // The bubble size coefficient reuses the marker size code through the line-width factor
        // from ChartUtils.
        plot.setSizeCoefficient( ChartUtils.getLineWidthFactor( options.getMarkerSize() ) );

        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureIntervalChart( ChartOptions options, JFreeChartElement chart, StockChart plot ) {
        // The dataset is filled before the axes are set up, and the plot is attached to the chart
        // last.
        configureBasePlot( options, plot );

        populateIntervalDataset( options, chart, plot );

        // group axis
        TickLabelAxis cAxis = plot.getCategoryAxis();
        // The stock category axis is a TickLabelAxis, so configureNumberAxis also applies the
        // rotation and width rules to it.
        configureNumberAxis( options, cAxis );
        plot.setCategoryAxis( cAxis );

        // data axis
        ValueAxis2 dAxis = plot.getDataAxis();
        // The data axis uses the same number-axis configuration as category charts, but without
        // the 0–1 range override of configureCategoryPlot.
        configureRangeAxis( options, dAxis );
        plot.setDataAxis( dAxis );

        chart.setPlot( plot );
    }

    /**
     * @param chart
     * @param plot
     */
    private static void configureStatChart( ChartOptions options, JFreeChartElement chart, GanttPlot plot ) {
        // Gantt plots share the base setup and use a date data axis instead of a number axis.
        configureBasePlot( options, plot );

        populateStatDataset( options, chart, plot );

        // group axis
        TickLabelAxis cAxis = plot.getCategoryAxis();
        // The category axis is a TickLabelAxis and goes through configureNumberAxis like other
        // category axes.
        configureNumberAxis( options, cAxis );
        plot.setCategoryAxis( cAxis );

        // data axis
        DateAxis2 dAxis = plot.getDataAxis();
        configureSimpleAxis( options, dAxis );
        plot.setDataAxis( dAxis );

        // The foreground alpha is forced to 1, undoing any transparency that configureBasePlot
        // set.
        plot.setForegroundAlpha( 1f );

        chart.setPlot( plot );
    }
    
    /**
     * Copies the sort, name mode, print section, value ranges and group-by summary from an options
     * group to a dataset group, and then checks the group-by summary against the dataset's fields.
     * The sort is copied first because the checks below may reset it to 0.
     */
    private static void copyFieldSettings( AreaPairRenderer source, AreaPairRenderer target, ReportEngine context, Dataset2 dataset ) {
        target.setSort( source.getSort() );
        // Name mode 1 copies the group-name field, and mode 2 handles a name formula. Any other
        // mode becomes 0 on the target.
        if( source.getCustomizeNameMode() == 1 ) {
            // group name is a field
            target.setCustomizeNameMode( 1 );
            target.setGroupNameField( source.getGroupNameField() );
        } else if( source.getCustomizeNameMode() == 2 ) {
            target.setCustomizeNameMode( 2 );
            // A custom name formula is not shared. The target gets a new formula from
            // addFormulaField, built from the source formula's identifier.
            PropertyFormula sourceFormula = source.getGroupNameFormula();
            // A null source formula clears the target's formula instead of leaving an older one in
            // place.
            if( sourceFormula == null ) {
                target.setGroupNameFormula( null );
            } else {
                // changed group name is a formula, copy it for the new group
                PropertyFormula targetFormula = ReportEnvironment.getReportRoot( context ).getReportOptions().addFormulaField(
                        "group name", sourceFormula.getIdentifier(), 3 ); 
                // The new formula is registered with the report options of the report root, named
                // "group name" and built from the source identifier with type code 3.
                target.setGroupNameFormula( targetFormula );
            }
        } else {
            target.setCustomizeNameMode( 0 );
        }
        // The print section is copied regardless of the name mode.
        target.setPrintSection( source.getPrintSection() );

        // Value ranges and the group-by summary are only transferred when the source has them, so
        // existing target values are not cleared by nulls.
        if( source.getValueRanges() != null ) {
            target.setValueRanges(source.getValueRanges());
        }
        if( source.getGroupBySummary() != null ) {
            target.setGroupBySummary(source.getGroupBySummary().copy());
        }
        // the sort orders 3 and 4 need value ranges or a group by summary
        if( ( source.getSort() == 3 || source.getSort() == 4 ) 
                && source.getValueRanges() == null && source.getGroupBySummary() == null){
             // For example, a source sorted with code 4 that has no value ranges and no group-by
             // summary ends up with sort 0 on the target.
             target.setSort( 0 );           
        }
        
        // a group by summary changes the group filter
        applyGroupFilter( target, dataset );
    }
    
    /**
     * Replaces the summary field of the group by summary with the matching field of the dataset.
     * @param group the new group for this summary
     */
    private static void applyGroupFilter( AreaPairRenderer group, Dataset2 dataset ) {
        // Only sort code 4 with a group-by summary needs the summary field replaced. Any other
        // group returns at once unchanged.
        if( group.getSort() != 4  || group.getGroupBySummary() == null ) {
            return;
        }
        GroupBySummary summary = group.getGroupBySummary();
        // A null summary field finds no match, so the group-by summary is dropped below.
        SummaryField summaryField = summary.getSummaryField2( 0 );

        SummaryField foundSummary = null;
        if( summaryField != null ) {
            // The first field of the dataset that matchesField accepts is used. Every entry in the
            // dataset's field list is cast to SummaryField. This relies on the populate methods
            // adding the dataset fields before they copy group settings.
            for( Object ob : dataset.getFieldList() ) {
                SummaryField tempField = (SummaryField)ob;
                if( matchesField( summaryField, tempField ) ) {
                    foundSummary = tempField;
                    break;
                }
            }
        }
        // A match replaces summary field 0 with the dataset's own field object. Without a match
        // the summary is removed and the sort falls back to 0.
        if( foundSummary != null ) {
            // exchange the summary field with the one of the dataset
            summary.removeSummaryField( 0 );
            summary.addSummaryField( foundSummary );
        } else {
            // no matching field, drop the group by summary
            group.setGroupBySummary( null );
            group.setSort( 0 );
        }
    }
    
    /**
     * @param field1 first SummaryField
     * @param field2 second SummaryField
     * @return true if the fields contains the same settings
     */
    public static boolean matchesField( SummaryField field1, SummaryField field2 ) {
        // Two summary fields match when their operation, parent field name, second field name and
        // percent flag are equal. The nth value is compared only when the first field has a second
        // field, so two fields that differ only in nth and have no second field still match.
        if( field1.getOperation() != field2.getOperation() ) {
            return false;
        }
        if( !sameValueName( field1.getParent2(), field2.getParent2() ) ) {
            return false;
        }
        if( !sameValueName( field1.getSecondField(), field2.getSecondField() ) ) {
            return false;
        }
        if( field1.getSecondField() != null ) {
            if( field1.getSummaryNth() != field2.getSummaryNth() ) {
                return false;
            }
        }
        if( field1.isShowAsPercentValue() != field2.isShowAsPercentValue() ) {
            return false;
        }
        return true;
    }
    
    /**
     * @return true if the fields have the same name
     */
    private static boolean sameValueName( ReportField field1, ReportField field2  ) {
        // Two null fields count as the same, and a null paired with a non-null field does not.
        // Otherwise the fields are compared only by getName.
        if( field1 != null ) {
            if( field2 == null ) {
                return false;
            }
            if( !field1.getName().equals( field2.getName() ) ) {
                return false;
            }
        } else {
            if( field2 != null ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds a DecimalFormat pattern from the number format settings.
     */
    private static String buildNumberPattern( FormatPropertyAccess nfs, Locale loc )
    {
        // Builds a java.text.DecimalFormat pattern, whose optional negative subpattern after ';'
        // supplies the prefix and suffix used for negative numbers.
        StringBuilder pattern = new StringBuilder();
        
        // System default type 2 uses the locale's own integer or currency pattern; every other
        // type builds the pattern by hand.
        if ( nfs.getSystemDefaultNumberType() == 2 )
        {
            // Without a currency symbol the locale's integer pattern gets the requested decimals
            // appended. With a currency symbol the locale's currency pattern is used as it is,
            // with no added decimals.
            if ( nfs.getCurrencySymbolType() == 0 )
            {
                pattern.append( ( (DecimalFormat)NumberFormat.getIntegerInstance( loc ) ).toPattern() );
                // For example, 2 decimal places append ".00".
                if ( nfs.getNDecimalPlaces() > 0 )
                {
                    pattern.append('.');
                    for ( int j = 0; j < nfs.getNDecimalPlaces(); j++ )
                        pattern.append('0');
                }
            } else {
                pattern.append( ( (DecimalFormat)NumberFormat.getCurrencyInstance( loc ) ).toPattern() );
            }
        } else {
            // The hand-built base pattern is one of four: "#,##0", "#,###", "###0" or "####",
            // depending on thousand separators and leading zero.
            if ( nfs.isUseThousandSeparators() )
            {
                if ( nfs.isUseLeadingZero() )
                    pattern.append("#,##0");
                else
                    pattern.append("#,###");
            } else {
                if ( nfs.isUseLeadingZero() )
                    pattern.append("###0");
                else
                    pattern.append("####");
            }
            // Decimal places add a point and one zero per place. For example, separators, leading
            // zero and 2 decimals give "#,##0.00".
            if ( nfs.getNDecimalPlaces() > 0 )
            {
                pattern.append('.');
                for ( int j = 0; j < nfs.getNDecimalPlaces(); j++ )
                    pattern.append('0');
            }
            
            // Without a currency symbol the negative type adds a negative subpattern. Type 0 gives
            // "p;p", which shows negatives without a sign; 1 gives "p;-p"; 2 gives "p;p-"; 3 gives
            // "p;(p)". Any other type keeps the single pattern.
            if ( nfs.getCurrencySymbolType() == 0 ) //simple numberfield
            {
                 switch( nfs.getNegativeType() ){
                     case 0:
                         pattern = new StringBuilder().append(pattern).append(';').append(pattern);
                         break;
                     case 1:
                         pattern = new StringBuilder().append(pattern).append(';').append('-').append(pattern);
                         break;
                     case 2:
                         pattern = new StringBuilder().append(pattern).append(';').append(pattern).append('-');
                         break;
                     case 3:
                         pattern = new StringBuilder().append(pattern).append(';').append('(').append(pattern).append(')');
                         break; 
                 }
            } else { //has to be a currency symbol
                // The currency cases combine the symbol, the separator and the base pattern
                // according to the negative type and the currency position. A negative type
                // outside 0 to 3 returns the base pattern without any currency symbol.
                switch( nfs.getNegativeType() ){
                    case 0:
                    {
                        StringBuilder currencyPattern;
                        // Positions 0 and 1 put the symbol before the number and all other
                        // positions put it after, with the same text on both sides of ';'. For
                        // example, symbol "$", separator " " and position 0 give "$ #,##0;$
                        // #,##0".
                        if ( nfs.getCurrencyPosition() != 0 && nfs.getCurrencyPosition() != 1 ){
                            currencyPattern = new StringBuilder().append( pattern ).append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                        } else{
                            currencyPattern = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( pattern );
                        }
                        pattern = new StringBuilder().append( currencyPattern ).append( ';' ).append( currencyPattern );
                        break;
                    }
                    case 1:
                    {
                        // With base "#,##0", symbol "$" and separator " ": position 0 gives "$
                        // #,##0;$ -#,##0", and position 1 gives "$ #,##0;-$ #,##0".
                        if ( nfs.getCurrencyPosition() == 0 ){
                            StringBuilder positive = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( pattern );
                            StringBuilder negative = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( '-' ).append( pattern );
                            pattern = positive;
                            pattern.append( ';' ).append( negative );
                        }
                        if ( nfs.getCurrencyPosition() == 1 ){
                            StringBuilder positive = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( pattern );
                            pattern = new StringBuilder().append( positive ).append( ';' ).append( '-' ).append( positive );
                        }
                        // Positions 0 and 1 are finished here. Positions 2 and 3 both give "#,##0
                        // $;-#,##0 $", and any other position keeps the base pattern.
                        if ( nfs.getCurrencyPosition() != 2 && nfs.getCurrencyPosition() != 3 ){
                            break;
                        }
                        pattern.append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                        pattern = new StringBuilder().append( pattern ).append( ';' ).append( '-' ).append( pattern );
                        break;
                    }
                    case 2:
                    {
                        // With the same sample values: positions 0 and 1 give "$ #,##0;$ #,##0-",
                        // position 3 gives "#,##0 $;#,##0 $-", and position 2 gives "#,##0
                        // $;#,##0- $". Any other position keeps the base pattern.
                        if( nfs.getCurrencyPosition() == 0 || nfs.getCurrencyPosition() == 1 ){
                            StringBuilder positive = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( pattern );
                            pattern = new StringBuilder().append( positive ).append( ';' ).append( positive ).append( '-' );
                        }
                        if( nfs.getCurrencyPosition() == 3 ){
                            pattern.append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                            pattern = new StringBuilder().append( pattern ).append( ';' ).append( pattern ).append( '-' );
                        }
                        if( nfs.getCurrencyPosition() == 2 ){
                            StringBuilder positive = new StringBuilder().append( pattern ).append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                            StringBuilder negative = new StringBuilder().append( pattern ).append( '-' ).append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                            pattern = positive;
                            pattern.append( ';' ).append( negative );
                        }
                        break;
                    }
                    case 3:
                    {
                        // Negatives go in parentheses. Position 1 gives "$ #,##0;($ #,##0)" and
                        // position 3 gives "#,##0 $;(#,##0 $)".
                        if ( nfs.getCurrencyPosition() == 1 )
                        {
                            StringBuilder positive = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( pattern );
                            pattern = new StringBuilder().append( positive ).append( ';' ).append( '(' ).append( positive ).append( ')' );
                        }
                        if ( nfs.getCurrencyPosition() == 3 )
                        {
                            pattern.append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                            pattern = new StringBuilder().append( pattern ).append( ';' ).append( '(' ).append( pattern ).append( ')' );
                        }
                        // Positions 0 and 2 keep the symbol outside the parentheses: "$ #,##0;$
                        // (#,##0)" and "#,##0 $;(#,##0) $". Any other position keeps the base
                        // pattern.
                        if ( nfs.getCurrencyPosition() == 0 ){
                            StringBuilder positive = new StringBuilder().append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() ).append( pattern );
                            StringBuilder negative = new StringBuilder();
                            negative.append( nfs.getCurrencySymbol() ).append( nfs.getCurrencySeparator() );
                            negative.append( '(' ).append( pattern ).append( ')' );
                            pattern = positive;
                            pattern.append( ';' );
                            pattern.append( negative );
                        }
                        if ( nfs.getCurrencyPosition() == 2 )
                        {
                            StringBuilder positive = new StringBuilder().append( pattern ).append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                            StringBuilder negative = new StringBuilder();
                            negative.append( '(' ).append( pattern ).append( ')' );
                            negative.append( nfs.getCurrencySeparator() ).append( nfs.getCurrencySymbol() );
                            pattern = positive;
                            pattern.append( ';' );
                            pattern.append( negative );
                        }
                        break;
                    }
                }
            }
        }
        // The result may be a single pattern or a positive;negative pair; createLabelFormat passes
        // it to PatternNumberFormat.setPattern.
        return pattern.toString();
    }
}
