/*
 * Copies axis settings from a chart settings object onto live JFreeChart plots, with one entry
 * method each for category, polar and XY plots. Each entry method looks up domain and range
 * settings, then sets gridlines, axis line color, axis location and visibility. It hands the
 * remaining work to shared private helpers: text style, value-axis range and inversion, number
 * tick units, date settings, and marker creation. Tick sizing by number of divisions measures the
 * data through computeCategoryRange or computeXYRange. All methods are static, keep no state and
 * change the plot passed in. Within each axis block, applyValueAxisSettings runs before
 * applyRangeAxisSettings, and both set inversion, so the later call decides it.
 */
package com.inet.report.chart.axis;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import com.inet.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import com.inet.jfree.chart.plot.InetPolarPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import com.inet.jfree.data.category.InetCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.FormulaValueHelper;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.format.FormatProperties;
import com.inet.report.format.ReportFormat;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.AreaStyle;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.ContinuousStyle;
import com.inet.report.chart.style.LineStyle;

import java.awt.Color;
import java.awt.Stroke;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * Applies the axis configuration held in an {@link AbstractCategoryPlot} onto the live
 * JFreeChart plot objects.
 */
public class PlotAxisStyler
{

    /**
     * Applies settings of the <code>abstractCategoryPlot</code> to <code>categoryPlot</code>.
     *
     * @param categoryPlot        plot object of jfreechart.
     * @param abstractCategoryPlot the chart settings.
     * @param format              format of the report.
     * @param drawer              drawer instance.
     * @param fixedAxis           true, if the axis range is not changed.
     */
    public static void applyCategoryPlot( CategoryPlot categoryPlot, AbstractCategoryPlot abstractCategoryPlot, FormatProperties format, ChartDrawer drawer, boolean fixedAxis )
    {
        // Settings fetched with index 0 drive the domain axis and those with index 2 the range
        // axis. Either lookup may return null, and that axis is then left as the plot built it.
        Axis2 domainAxisSettings = ChartUtils.getSeriesDataOf( abstractCategoryPlot, 0 );
        Axis2 rangeAxisSettings = ChartUtils.getSeriesDataOf( abstractCategoryPlot, 2 );

        if( domainAxisSettings != null )
        {
            categoryPlot.setDomainGridlinesVisible( domainAxisSettings.isGridlinesVisible() );
            categoryPlot.setDomainGridlinePaint( ColorUtils.fromPacked( domainAxisSettings.getGridlineColor() ) );
            // The cast requires the plot's domain axis to be the CategoryAxis subclass imported
            // here; any other axis type throws a ClassCastException.
            CategoryAxis domainAxis = (CategoryAxis)categoryPlot.getDomainAxis();
            // Tick marks are always hidden on the category axis, whatever the settings say.
            domainAxis.setTickMarksVisible( false );
            // For the two 3D renderers, the axis line is hidden and its color is spread over a
            // background marker and the renderer walls below.
            if( categoryPlot.getRenderer() instanceof BarRenderer3D|| categoryPlot.getRenderer() instanceof StackedAreaRenderer3D )
            {
                // In 3D charts the axis line color is applied to the background marker and the wall instead of the axis line.
                domainAxis.setAxisLineVisible( false );
                Color color = ColorUtils.fromPacked( domainAxisSettings.getAxisLineColor() );
                // Only the first background marker gets the axis line color.
                Collection backgroundMarkers = categoryPlot.getRangeMarkers( Layer.BACKGROUND );
                // This null check guards against a plot that has no background range markers.
                if( backgroundMarkers != null )
                {
                    // Only the first element is examined. If it is not a ValueMarker, for example
                    // an interval marker, nothing is recolored and later markers are not looked
                    // at.
                    Iterator it = backgroundMarkers.iterator();
                    if( it.hasNext() )
                    {
                        Marker marker = (Marker)it.next();
                        if( marker instanceof ValueMarker )
                        {
                            ( (ValueMarker)marker ).setPaint( color );
                        }
                    }
                }
                // The bar renderer has one wall paint, and both orientations set it to the domain
                // axis line color. The range block further down sets the same paint again.
                if( categoryPlot.getRenderer() instanceof BarRenderer3D )
                {
                    if( categoryPlot.getOrientation() == PlotOrientation.VERTICAL )
                    {
                        ( (BarRenderer3D)categoryPlot.getRenderer() ).setWallPaint( color );
                    }
                    else
                    {
                        ( (BarRenderer3D)categoryPlot.getRenderer() ).setWallPaint( color );
                    }
                }
                // For stacked 3D areas, the wall along the category axis gets the color: the
                // bottom wall when vertical and the left wall when horizontal.
                if( categoryPlot.getRenderer() instanceof StackedAreaRenderer3D )
                {
                    if( categoryPlot.getOrientation() == PlotOrientation.VERTICAL )
                    {
                        ( (StackedAreaRenderer3D)categoryPlot.getRenderer() ).setBottomWallPaint( color );
                    }
                    else
                    {
                        ( (StackedAreaRenderer3D)categoryPlot.getRenderer() ).setLeftWallPaint( color );
                    }
                }
            }
            else
            {
                // In 2D charts the axis draws its own line, so only the line paint is set and the
                // line keeps its visibility.
                domainAxis.setAxisLinePaint( ColorUtils.fromPacked( domainAxisSettings.getAxisLineColor() ) );
            }
            // The position must not be null, because equals is called on it. ON_MAX maps to
            // TOP_OR_RIGHT and ON_MIN to BOTTOM_OR_LEFT. Any other value hides the axis and leaves
            // its location unchanged.
            AxisPosition axisPosition = domainAxisSettings.getPosition();

            if( axisPosition.equals( AxisPosition.ON_MAX ) )
            {
                categoryPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( axisPosition.equals( AxisPosition.ON_MIN ) )
            {
                categoryPlot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            else
            {
                domainAxis.setVisible( false );
            }

            applyAxisTextStyle( domainAxis, domainAxisSettings );

            // Inverse order on a category axis is done by reversing both columns and rows of the
            // dataset, not by inverting the axis. With any other dataset type the inverse flag has
            // no effect here.
            if( categoryPlot.getDataset() instanceof InetCategoryDataset )
            {
                InetCategoryDataset dataset = (InetCategoryDataset)categoryPlot.getDataset();
                dataset.setInvertedColumns( domainAxisSettings.isInverseOrder() );
                dataset.setInvertedRows( domainAxisSettings.isInverseOrder() );
            }

            // Label layout (every nth label, angle, width, lines) is applied only when the domain
            // settings are TickLabelAxis settings.
            if( domainAxisSettings instanceof TickLabelAxis )
            {
                applyCategoryLabels( domainAxis, (TickLabelAxis)domainAxisSettings );
            }
        }

        if( rangeAxisSettings != null )
        {
            categoryPlot.setRangeGridlinesVisible( rangeAxisSettings.isGridlinesVisible() );
            categoryPlot.setRangeGridlinePaint( ColorUtils.fromPacked( rangeAxisSettings.getGridlineColor() ) );
            ValueAxis rangeAxis = categoryPlot.getRangeAxis();
            // Both 3D renderer types get the range axis line hidden, as on the domain axis.
            if( categoryPlot.getRenderer() instanceof BarRenderer3D|| categoryPlot.getRenderer() instanceof StackedAreaRenderer3D )
            {
                // paint axis line manually in adjustings below.
                rangeAxis.setAxisLineVisible( false );
            }
            applyAxisTextStyle( rangeAxis, rangeAxisSettings );

            // The bar wall paint set earlier from the domain color is overwritten here with the
            // range axis color, so with both settings present the range color is what shows.
            if( categoryPlot.getRenderer() instanceof BarRenderer3D)
            {
                Color color = ColorUtils.fromPacked( rangeAxisSettings.getAxisLineColor() );
                if( categoryPlot.getOrientation() == PlotOrientation.VERTICAL )
                {
                    ( (BarRenderer3D)categoryPlot.getRenderer() ).setWallPaint( color );
                }
                else
                {
                    ( (BarRenderer3D)categoryPlot.getRenderer() ).setWallPaint( color );
                }
            }
             else if( categoryPlot.getRenderer() instanceof StackedAreaRenderer3D )
            {
                // For stacked 3D areas the range color goes to the wall along the value axis: the
                // left wall when vertical and the bottom wall when horizontal. This is the
                // opposite wall from the one the domain block colors.
                Color color = ColorUtils.fromPacked( rangeAxisSettings.getAxisLineColor() );
                if( categoryPlot.getOrientation() == PlotOrientation.VERTICAL )
                {
                    ( (StackedAreaRenderer3D)categoryPlot.getRenderer() ).setLeftWallPaint( color );
                }
                else
                {
                    ( (StackedAreaRenderer3D)categoryPlot.getRenderer() ).setBottomWallPaint( color );
                }
            }

            // Range positions are mapped the other way round from the domain: ON_MIN gives
            // TOP_OR_LEFT and ON_MAX gives BOTTOM_OR_RIGHT. Any other value hides the axis.
            AxisPosition axisPosition = rangeAxisSettings.getPosition();

            if( axisPosition.equals( AxisPosition.ON_MIN ) )
            {
                categoryPlot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            }
            else if( axisPosition.equals( AxisPosition.ON_MAX ) )
            {
                categoryPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            }
            else
            {
                rangeAxis.setVisible( false );
            }

            // The style's result is passed to applyValueAxisSettings, which ignores it. It is also
            // passed as the fixed flag of applyRangeAxisSettings, so when it is true the axis
            // zero-inclusion setting is left untouched.
            boolean hasValues = ChartUtils.hasVisibleValue( abstractCategoryPlot.getStyle() );
            if( rangeAxisSettings instanceof NumberAxis2 )
            {
                // When fixedAxis is true, the range and auto-range flags are kept and only line
                // color and inversion change.
                applyValueAxisSettings( rangeAxis, (NumberAxis2)rangeAxisSettings, hasValues, fixedAxis );
            }
            if( rangeAxisSettings instanceof ValueAxis2 )
            {
                ValueAxis2 vaxisSettings = (ValueAxis2)rangeAxisSettings;
                applyRangeAxisSettings( rangeAxis, vaxisSettings, hasValues );
                // Each call adds new range markers to the plot; existing markers are not removed
                // here.
                for( Marker m : createMarkers( vaxisSettings, drawer ) )
                {
                    categoryPlot.addRangeMarker( m );
                }
            }
            if( rangeAxis instanceof NumberAxis && rangeAxisSettings instanceof NumberAxis2 )
            {
                // false marks this as not the x axis, so tick sizing from a division count
                // measures the value extent of the dataset.
                applyNumberAxisTicks( (NumberAxis)rangeAxis, (NumberAxis2)rangeAxisSettings, categoryPlot.getDataset(), abstractCategoryPlot.getStyle(), format.getLocale(), false );
            }
            if( rangeAxis instanceof DateAxis && rangeAxisSettings instanceof DateAxis2 )
            {
                applyDateAxisSettings( (DateAxis)rangeAxis, (DateAxis2)rangeAxisSettings, fixedAxis, format );
                // The date settings are cast to MarkerList, so DateAxis2 settings must also be a
                // MarkerList for this cast to succeed.
                for( Marker m : createMarkers( (MarkerList)rangeAxisSettings, drawer ) )
                {
                    categoryPlot.addRangeMarker( m );
                }
            }
        }
    }

    /**
     * Applies settings of the <code>abstractCategoryPlot</code> to <code>polarPlot</code>.
     *
     * @param polarPlot           plot object of jfreechart.
     * @param abstractCategoryPlot the chart settings.
     * @param locale              locale for the number formats.
     * @param fixedAxis           true, if the axis range is not changed.
     */
    public static void applyPolarPlot( InetPolarPlot polarPlot, AbstractCategoryPlot abstractCategoryPlot, Locale locale, boolean fixedAxis )
    {
        // Polar plots use the same two lookups: the domain settings style the angle labels and
        // gridlines, and the range settings style the radius axis.
        Axis2 domainAxisSettings = ChartUtils.getSeriesDataOf( abstractCategoryPlot, 0 );
        Axis2 rangeAxisSettings = ChartUtils.getSeriesDataOf( abstractCategoryPlot, 2 );

        if( domainAxisSettings != null )
        {
            polarPlot.setAngleGridlinesVisible( domainAxisSettings.isGridlinesVisible() );
            polarPlot.setAngleGridlinePaint( ColorUtils.fromPacked( domainAxisSettings.getGridlineColor() ) );

            // Polar angle labels have no location choice. Only NONE hides them, and every other
            // position shows them.
            if( domainAxisSettings.getPosition().equals( AxisPosition.NONE ) )
            {
                polarPlot.setAngleLabelsVisible( false );
            }
            else
            {
                polarPlot.setAngleLabelsVisible( true );
            }
            // The angle labels are not an Axis object, so their font and color are copied directly
            // instead of through applyAxisTextStyle.
            polarPlot.setAngleLabelFont( domainAxisSettings.getTickLabelFont() );
            polarPlot.setAngleLabelPaint( ColorUtils.fromPacked( domainAxisSettings.getTickLabelColor() ) );
        }
        if( rangeAxisSettings != null )
        {
            polarPlot.setRadiusGridlinesVisible( rangeAxisSettings.isGridlinesVisible() );
            polarPlot.setRadiusGridlinePaint( ColorUtils.fromPacked( rangeAxisSettings.getGridlineColor() ) );

            AxisPosition axisPosition = rangeAxisSettings.getPosition();
            // The plot's single value axis acts as the radius axis.
            ValueAxis rangeAxis = polarPlot.getAxis();
            applyAxisTextStyle( rangeAxis, rangeAxisSettings );
            if( axisPosition.equals( AxisPosition.NONE ) )
            {
                rangeAxis.setVisible( false );
            }
            else
            {
                rangeAxis.setVisible( true );
            }

            // Only NumberAxis2 settings affect the radius scale. Polar plots add no markers and
            // never call applyRangeAxisSettings.
            if( rangeAxisSettings instanceof NumberAxis2 )
            {
                // hasVisibleValues is passed as false, and applyValueAxisSettings ignores it
                // anyway. Only fixedAxis decides whether the range is touched.
                applyValueAxisSettings( rangeAxis, (NumberAxis2)rangeAxisSettings, false, fixedAxis );
                if( rangeAxis instanceof NumberAxis )
                {
                    applyNumberAxisTicks( (NumberAxis)rangeAxis, (NumberAxis2)rangeAxisSettings, polarPlot.getDataset(), abstractCategoryPlot.getStyle(), locale, false );
                }
            }
        }
    }

    /**
     * Applies settings of the <code>abstractCategoryPlot</code> to <code>xyPlot</code>.
     *
     * @param xyPlot              plot object of jfreechart.
     * @param abstractCategoryPlot the chart settings.
     * @param format              format of the report.
     * @param drawer              drawer instance.
     * @param fixedAxis           true, if the axis range is not changed.
     * @param markersDirty        true, if markers are dirty.
     */
    public static void applyXYPlot( XYPlot xyPlot, AbstractCategoryPlot abstractCategoryPlot, FormatProperties format, ChartDrawer drawer, boolean fixedAxis, boolean markersDirty )
    {
        // XY plots use the same indices. Both of their axes are value axes, so both get markers,
        // and number or date handling depends on the axis and settings types.
        Axis2 domainAxisSettings = ChartUtils.getSeriesDataOf( abstractCategoryPlot, 0 );
        Axis2 rangeAxisSettings = ChartUtils.getSeriesDataOf( abstractCategoryPlot, 2 );
        if( domainAxisSettings != null )
        {
            // The markersDirty flag is copied onto the domain settings only for continuous styles.
            // Once set, applyRangeAxisSettings and applyDateAxisSettings use the opposite of the
            // inverse-order flag. Nothing in this class sets it back to false.
            if( markersDirty && (abstractCategoryPlot.getStyle() instanceof ContinuousStyle) )
            {
                if( domainAxisSettings instanceof ValueAxis2 )
                {
                    ( (ValueAxis2)domainAxisSettings ).setMarkersDirty( true );
                }
                if( domainAxisSettings instanceof DateAxis2 )
                {
                    ( (DateAxis2)domainAxisSettings ).setMarkersDirty( true );
                }
            }
            // The domain gridlines here are value-axis gridlines, because the XY domain is numeric
            // or a date.
            xyPlot.setDomainGridlinesVisible( domainAxisSettings.isGridlinesVisible() );
            xyPlot.setDomainGridlinePaint( ColorUtils.fromPacked( domainAxisSettings.getGridlineColor() ) );
            ValueAxis domainAxis = xyPlot.getDomainAxis();
            applyAxisTextStyle( domainAxis, domainAxisSettings );

            AxisPosition axisPosition = domainAxisSettings.getPosition();

            // The mapping matches the category domain axis: ON_MAX gives TOP_OR_RIGHT, ON_MIN
            // gives BOTTOM_OR_LEFT, and anything else hides the axis.
            if( axisPosition.equals( AxisPosition.ON_MAX ) )
            {
                xyPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( axisPosition.equals( AxisPosition.ON_MIN ) )
            {
                xyPlot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            else
            {
                domainAxis.setVisible( false );
            }

            if( domainAxisSettings instanceof NumberAxis2 )
            {
                applyValueAxisSettings( domainAxis, (NumberAxis2)domainAxisSettings, false, fixedAxis );
            }
            if( domainAxisSettings instanceof ValueAxis2 )
            {
                ValueAxis2 vaxisSettings = (ValueAxis2)domainAxisSettings;
                // fixed is passed as false, so on the XY domain axis the zero inclusion always
                // follows the automatic-scale flag.
                applyRangeAxisSettings( domainAxis, vaxisSettings, false );
                for( Marker m : createMarkers( vaxisSettings, drawer ) )
                {
                    xyPlot.addDomainMarker( m );
                }
            }
            if( domainAxis instanceof NumberAxis && domainAxisSettings instanceof NumberAxis2 )
            {
                // true makes a division-count tick size measure the x extent of the dataset
                // instead of the y extent.
                applyNumberAxisTicks( (NumberAxis)domainAxis, (NumberAxis2)domainAxisSettings, xyPlot.getDataset(), abstractCategoryPlot.getStyle(), format.getLocale(), true );
            }
            if( domainAxis instanceof DateAxis && domainAxisSettings instanceof DateAxis2 )
            {
                applyDateAxisSettings( (DateAxis)domainAxis, (DateAxis2)domainAxisSettings, fixedAxis, format );
                // Date markers are added after the date range and tick unit are set, in the same
                // call as the other domain markers.
                for( Marker m : createMarkers( (MarkerList)domainAxisSettings, drawer ) )
                {
                    xyPlot.addDomainMarker( m );
                }
            }
        }

        if( rangeAxisSettings != null )
        {
            xyPlot.setRangeGridlinesVisible( rangeAxisSettings.isGridlinesVisible() );
            xyPlot.setRangeGridlinesVisible( rangeAxisSettings.isGridlinesVisible() );
            xyPlot.setRangeGridlinePaint( ColorUtils.fromPacked( rangeAxisSettings.getGridlineColor() ) );
            ValueAxis rangeAxis = xyPlot.getRangeAxis();
            // Fonts and colors are applied before the location, but the order has no effect
            // because they touch separate properties.
            applyAxisTextStyle( rangeAxis, rangeAxisSettings );

            AxisPosition axisPosition = rangeAxisSettings.getPosition();

            // The mapping matches the category range axis: ON_MIN gives TOP_OR_LEFT, ON_MAX gives
            // BOTTOM_OR_RIGHT, and anything else hides the axis.
            if( axisPosition.equals( AxisPosition.ON_MIN ) )
            {
                xyPlot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
            }
            else if( axisPosition.equals( AxisPosition.ON_MAX ) )
            {
                xyPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
            }
            else
            {
                rangeAxis.setVisible( false );
            }

            if( rangeAxisSettings instanceof NumberAxis2 )
            {
                applyValueAxisSettings( rangeAxis, (NumberAxis2)rangeAxisSettings, false, fixedAxis );
            }
            if( rangeAxisSettings instanceof ValueAxis2 )
            {
                // false as the fixed flag means the XY range axis always gets its zero inclusion
                // from the automatic-scale flag.
                applyRangeAxisSettings( rangeAxis, (ValueAxis2)rangeAxisSettings, false );

                for( Marker m : createMarkers( (ValueAxis2)rangeAxisSettings, drawer ) )
                {
                    xyPlot.addRangeMarker( m );
                }
            }
            if( rangeAxis instanceof NumberAxis && rangeAxisSettings instanceof NumberAxis2 )
            {
                // false marks this as the y axis, so divisions are sized from the range bounds of
                // the dataset.
                applyNumberAxisTicks( (NumberAxis)rangeAxis, (NumberAxis2)rangeAxisSettings, xyPlot.getDataset(), abstractCategoryPlot.getStyle(), format.getLocale(), false );
            }
        }
    }

    /**
     * Applies the tick label settings (nth label, angle, width and lines) to a category axis.
     *
     * @param categoryAxis the category axis of jfreechart.
     * @param axisSettings the tick label settings.
     */
    private static void applyCategoryLabels( CategoryAxis categoryAxis, TickLabelAxis axisSettings )
    {
        // The stored nth value is used unless a formula gives a positive number. For example, with
        // a stored 1, a formula result of 3 gives every third label, while a result of 0 or null
        // keeps 1.
        int nthlabel = axisSettings.getShowEachNthTickLabel();
        if( axisSettings.getShowNthLabelFormula() != null )
        {
            Number newNth = (Number)FormulaValueHelper.getFormObject( axisSettings.getShowNthLabelFormula(), nthlabel, null );
            if( newNth != null && newNth.intValue() > 0 )
            {
                nthlabel = newNth.intValue();
            }
        }
        categoryAxis.setShowEachNthTickLabel( nthlabel );
        // Manual layout is used only when the auto-adjust flag is off and at least one of lines,
        // angle or width is set. For example, with the flag off and only the angle set to 0.5, the
        // manual branch runs with default width and lines.
        boolean autoAdjust = true;

        if( axisSettings.getLines() != null || axisSettings.getAngle() != null || axisSettings.getWidth() != null )
        {
            autoAdjust = false;
        }

        if( axisSettings.isAutoAdjust() || autoAdjust )
        {
            categoryAxis.setAutoAdjustTickLabels( true );
            // In automatic mode, only the line count is reset to its default. Any label positions
            // set earlier stay on the axis.
            categoryAxis.setMaximumCategoryLabelLines( TickLabelAxis.DEFAULT_LINES );
        }
        else
        {
            categoryAxis.setAutoAdjustTickLabels( false );
            // Angle
            double angle = TickLabelAxis.DEFAULT_ANGLE;
            if( axisSettings.getAngle() != null )
            {
                angle = axisSettings.getAngle();
            }
            // The angle is in radians and is clamped to 0 to π/2. For example, 2.0 becomes about
            // 1.5708 and -0.3 becomes 0.
            if( angle < 0 )
            {
                angle = 0;
            }
            if( angle > Math.PI / 2 )
            {
                angle = Math.PI / 2;
            }
            // An angle of 0 leaves the axis's current label positions as they are.
            if( angle != 0 )
            {
                CategoryLabelPositions templateLabelPositions = null;
                // An exactly vertical angle (within 1e-7 of π/2) gets custom positions: one per
                // axis edge, each rotated by -angle with width type RANGE and ratio 0.5. Smaller
                // angles use the library's upward rotation factory.
                if( Math.abs( angle - Math.PI / 2 ) < 0.0000001 )
                {
                    templateLabelPositions = new CategoryLabelPositions( new CategoryLabelPosition( RectangleAnchor.BOTTOM, TextBlockAnchor.CENTER_LEFT, TextAnchor.BOTTOM_LEFT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
                                                                         new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_RIGHT, TextAnchor.TOP_RIGHT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
                                                                         new CategoryLabelPosition( RectangleAnchor.RIGHT, TextBlockAnchor.BOTTOM_RIGHT, TextAnchor.BOTTOM_RIGHT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
                                                                         new CategoryLabelPosition( RectangleAnchor.LEFT, TextBlockAnchor.TOP_LEFT, TextAnchor.TOP_LEFT, -angle, CategoryLabelWidthType.RANGE, 0.5f ) );
                }
                else
                {
                    templateLabelPositions = CategoryLabelPositions.createUpRotationLabelPositions( angle );
                }
                categoryAxis.setCategoryLabelPositions( templateLabelPositions );
            }
            // Width
            float width = TickLabelAxis.DEFAULT_WIDTH;
            if( axisSettings.getWidth() != null )
            {
                width = axisSettings.getWidth();
            }
            // The width is a ratio clamped to 0 to 1. For example, 1.4 becomes 1 and -0.2 becomes
            // 0.
            if( width < 0 )
            {
                width = 0;
            }
            if( width > 1 )
            {
                width = 1;
            }
            categoryAxis.setMaximumCategoryLabelWidthRatio( width );
            // Lines
            int lines = TickLabelAxis.DEFAULT_LINES;
            if( axisSettings.getLines() != null )
            {
                lines = axisSettings.getLines();
            }
            // At least one line is kept, so 0 or a negative count becomes 1.
            if( lines < 1 )
            {
                lines = 1;
            }
            categoryAxis.setMaximumCategoryLabelLines( lines );
        }
    }

    /**
     * Creates the jfreechart markers for the markers of an axis.
     *
     * @param markerList the marker settings of the axis.
     * @param drawer     drawer instance.
     * @return the markers, one per entry of the list.
     */
    private static List<Marker> createMarkers( MarkerList markerList, ChartDrawer drawer )
    {
        ArrayList<Marker> markers = new ArrayList<>();
        // Markers come out in list order. Each entry's color and stroke are computed before its
        // kind is checked.
        for( int i = 0; i < markerList.size(); i++ )
        {
            Marker newMarker = null;
            Marker2 marker = markerList.get( i );
            Color color = ColorUtils.fromPacked( marker.getColor() );
            Stroke stroke = ChartUtils.createStroke( marker.getLineStyle(), marker.getLineWidth() );
            if( markerList.get( i ) instanceof ValueMarker2 )
            {
                ValueMarker2 strom = (ValueMarker2)marker;
                double value = strom.getValue();
                // Formulas are evaluated only when the drawer has a data loader; otherwise the
                // stored value is used as it is.
                if( strom.getFromFormula() != null && drawer.getDataLoader() != null )
                {
                    if( strom.isFromDate() )
                    {
                        // For date markers, the stored value is taken as epoch milliseconds and
                        // wrapped as a Timestamp to go with the formula. The result must be a
                        // Timestamp, and its getTime() becomes the marker position.
                        value = ( (Timestamp)FormulaValueHelper.getFormObject( strom.getFromFormula(), new Timestamp( (long)strom.getValue() ), null )).getTime();
                    }
                    else
                    {
                        // Numeric markers pass the stored value along with the formula and take
                        // the resulting double.
                        value = FormulaValueHelper.getFormDouble( strom.getFromFormula(), strom.getValue(), null );
                    }
                }
                newMarker = new ValueMarker( value, color, stroke );
            }
            else if( markerList.get( i ) instanceof RangeMarker )
            {
                RangeMarker range = (RangeMarker)marker;
                // Start and end are resolved separately, each from its own formula. The date flag
                // of the range applies to both.
                double startValue = range.getFirstValue();
                if( range.getFromFormula() != null && drawer.getDataLoader() != null )
                {
                    if( range.isFromDate() )
                    {
                        startValue = ( (Timestamp)FormulaValueHelper.getFormObject( range.getFromFormula(), new Timestamp( (long)range.getFirstValue() ), null )).getTime();
                    }
                    else
                    {
                        startValue = FormulaValueHelper.getFormDouble( range.getFromFormula(), range.getFirstValue(), null );
                    }
                }
                double endValue = range.getSecondValue();
                if( range.getToFormula() != null && drawer.getDataLoader() != null )
                {
                    if( range.isFromDate() )
                    {
                        endValue = ( (Timestamp)FormulaValueHelper.getFormObject( range.getToFormula(), new Timestamp( (long)range.getSecondValue() ), null )).getTime();
                    }
                    else
                    {
                        endValue = FormulaValueHelper.getFormDouble( range.getToFormula(), range.getSecondValue(), null );
                    }
                }
                // The bounds are reordered so the interval is always ascending. For example, start
                // 10 and end 2 give an interval from 2 to 10. The outline paint and stroke are
                // null and alpha is 1.0.
                double min = Math.min( startValue, endValue );
                double max = Math.max( startValue, endValue );
                newMarker = new IntervalMarker( min, max, color, stroke, null, null, 1.0f );

            }
            markers.add( newMarker );
        }
        return markers;
    }

    /**
     * Applies the fonts and colors of the axis title and tick labels.
     *
     * @param axis         the axis of jfreechart.
     * @param axisSettings the axis settings.
     */
    private static void applyAxisTextStyle( Axis axis, Axis2 axisSettings )
    {
        // The axis title object must be non-null. Its font and color style the axis label, and the
        // separate tick-label settings style the tick labels.
        ChartTitle axisTitle = axisSettings.getTitle();
        axis.setLabelFont( axisTitle.getFont() );
        axis.setLabelPaint( ColorUtils.fromPacked( axisTitle.getColor() ) );

        axis.setTickLabelFont( axisSettings.getTickLabelFont() );
        axis.setTickLabelPaint( ColorUtils.fromPacked( axisSettings.getTickLabelColor() ) );
    }

    /**
     * Applies axis line color, order and, if not fixed, the range of a numeric axis.
     *
     * @param valueAxis        the axis of jfreechart.
     * @param axisSettings     the axis settings.
     * @param hasVisibleValues not used.
     * @param fixed            true, if the range is not changed.
     */
    private static void applyValueAxisSettings( ValueAxis valueAxis, NumberAxis2 axisSettings, boolean hasVisibleValues, boolean fixed )
    {
        // Inversion set here is overwritten by applyRangeAxisSettings when the caller also runs it
        // for ValueAxis2 settings.
        valueAxis.setAxisLinePaint( ColorUtils.fromPacked( axisSettings.getAxisLineColor() ) );
        valueAxis.setInverted( axisSettings.isInverseOrder() );

        // When fixed, the current range and auto-range flag are kept.
        if( !fixed )
        {
            NumberRange numberRange = axisSettings.getNumberRange();
            valueAxis.setAutoRange( numberRange.isAutoRange() );
            // Explicit bounds apply only when auto-range is off and both bounds exist. For
            // example, 0 and 100 give setRange(0, 100). With auto-range off and no bounds, the
            // axis keeps its current range.
            if( !numberRange.isAutoRange() && numberRange.hasBounds() )
            {
                valueAxis.setRange( numberRange.getLowerBound().doubleValue(), numberRange.getUpperBound().doubleValue() );
            }
        }
    }


    /**
     * Applies label direction, order and the zero inclusion of a value axis.
     *
     * @param valueAxis    the axis of jfreechart.
     * @param axisSettings the axis settings.
     * @param fixed        true, if the zero inclusion is not changed.
     */
    private static void applyRangeAxisSettings( ValueAxis valueAxis, ValueAxis2 axisSettings, boolean fixed )
    {
        valueAxis.setVerticalTickLabels( axisSettings.isLabelVertical() );
        // A dirty markers flag flips the stored order. For example, with inverse order true and
        // markers dirty, the axis is not inverted.
        if( axisSettings.isMarkersDirty() )
        {
            valueAxis.setInverted( ! axisSettings.isInverseOrder() );
        }
        else
        {
            valueAxis.setInverted( axisSettings.isInverseOrder() );
        }

        if( valueAxis instanceof NumberAxis )
        {
            NumberAxis numberAxis = (NumberAxis)valueAxis;
            if( !fixed )
            {
                // Zero inclusion is the opposite of automatic scaling. With automatic scale the
                // range may start away from zero; without it, zero is always inside the range.
                numberAxis.setAutoRangeIncludesZero( ! axisSettings.isAutomaticScale() );
            }
        }
    }

    /**
     * Applies number format and tick units of a numeric axis.
     *
     * @param numberAxis   the axis of jfreechart.
     * @param axisSettings the axis settings.
     * @param dataSet      the dataset of the plot.
     * @param chartStyle   the chart style.
     * @param locale       locale for the number formats.
     * @param forXAxis     true, if the axis is the domain axis of an xy plot.
     */
    private static void applyNumberAxisTicks( NumberAxis numberAxis, NumberAxis2 axisSettings, Dataset dataSet, ChartStyle chartStyle, Locale locale, boolean forXAxis )
    {
        NumberFormat format = null;
        // find out if the values shall be drawn as percent
        boolean percent = ChartUtils.hasVisibleValue( chartStyle );
        // When the style's check is true, the numbers are shown as percentages with two decimals,
        // so 0.256 shows as 25.60%.
        if( percent )
        {
            DecimalFormat percentFormat = (DecimalFormat)NumberFormat.getPercentInstance( locale );
            percentFormat.applyPattern( "0.00%" );
            format = percentFormat;
        }
        else
        {
            format = NumberFormat.getNumberInstance( locale );
        }

        // A number format in the settings replaces both defaults. Its locale is set on the
        // settings' own format object, so that object stays changed after this call.
        if( axisSettings.getFormat() instanceof NumberFormat )
        {
            ReportFormat tmp = axisSettings.getFormat();
            tmp.setLocale( locale );
            format = (NumberFormat)tmp;
        }

        // default tick units
        TickUnitSource tickUnitSource = ChartUtils.createStandardTickUnits( locale );
        // Step width and division count start from the settings, and a formula replaces each only
        // when its result is positive.
        Double stepWidth = axisSettings.getStepWidth();
        Number numberOfDivisions = axisSettings.getNumberOfDivisions();

        if( axisSettings.getStepsizeFormula() != null )
        {
            Number newStepsize = (Number)FormulaValueHelper.getFormObject( axisSettings.getStepsizeFormula(), stepWidth, null );
            if( newStepsize != null && newStepsize.doubleValue() > 0 )
            {
                stepWidth = newStepsize.doubleValue();
            }
        }
        if( axisSettings.getNumberOfDivisionsFormula() != null )
        {
            Number newNumberOfDivisions = (Number)FormulaValueHelper.getFormObject( axisSettings.getNumberOfDivisionsFormula(), numberOfDivisions, null );
            // The positivity check uses intValue, but the full double is kept. A result of 2.7
            // passes and gives 2.7 divisions, while 0.5 truncates to 0 and is ignored.
            if( newNumberOfDivisions != null && newNumberOfDivisions.intValue() > 0 )
            {
                numberOfDivisions = newNumberOfDivisions.doubleValue();
            }
        }

        // The format override is set only for a custom number format or percent mode. Otherwise
        // the axis keeps its own label formatting, though a fixed step still uses the format built
        // above.
        if( axisSettings.getFormat() instanceof NumberFormat || percent )
        {
            numberAxis.setNumberFormatOverride( format );

            // special tick units
            if( stepWidth == null && numberOfDivisions == null )
            {
                // remove tick units according to the number format
                if( !percent )
                {
                    tickUnitSource = ChartUtils.filterTickUnits( locale, ChartUtils.getNumberScale( axisSettings.getFormat() ) );
                }
            }
        }

        // The standard units are always replaced. The division branch below then picks its unit
        // from them.
        numberAxis.setStandardTickUnits( tickUnitSource );

        // A step width takes priority over a division count. Passing true to setTickUnit turns off
        // automatic tick selection, so the step stays fixed.
        if( stepWidth != null )
        {
            numberAxis.setTickUnit( new NumberTickUnit( stepWidth.doubleValue(), format ), false, true );
        }
        else if( numberOfDivisions != null )
        {
            // The span to divide comes from the data when auto-ranging and from the bounds
            // otherwise. With neither, diff stays 0, tick is 0 and the tick unit is left alone.
            NumberRange numberRange = axisSettings.getNumberRange();
            double diff = 0;
            double divisions = numberOfDivisions.doubleValue();

            if( numberRange.isAutoRange() )
            {
                boolean automatic = false;
                // automatic stays false for settings that are not ValueAxis2, so the measured data
                // span includes zero.
                if( axisSettings instanceof ValueAxis2 )
                {
                    automatic = ( (ValueAxis2)axisSettings ).isAutomaticScale();
                }
                if( dataSet instanceof CategoryDataset )
                {
                    diff = computeCategoryRange( automatic, (CategoryDataset)dataSet, chartStyle );
                }
                else if( dataSet instanceof XYDataset )
                {
                    diff = computeXYRange( automatic, forXAxis, (XYDataset)dataSet );
                }
            }
            else if( numberRange.hasBounds() )
            {
                diff = numberRange.getUpperBound() - numberRange.getLowerBound();
            }

            // For example, a span of 95 over 4 divisions gives 23.75. The ceiling unit is the
            // smallest standard unit not below that value, for instance 25.
            double tick = diff / divisions;

            if( tick > 0 )
            {
                TickUnitSource units = numberAxis.getStandardTickUnits();
                if( units != null )
                {
                    NumberTickUnit suitableUnit = (NumberTickUnit)units.getCeilingTickUnit( tick );
                    numberAxis.setTickUnit( suitableUnit, false, true );

                    // In auto-range mode, the bounds are stretched so the chosen unit fits exactly
                    // divisions times.
                    if( numberRange.isAutoRange() )
                    {
                        double lower = numberAxis.getRange().getLowerBound();
                        double upper = numberAxis.getRange().getUpperBound();

                        // All-non-negative ranges grow upward from the lower bound: with lower 0,
                        // unit 25 and 4 divisions, the upper bound becomes 100. All-non-positive
                        // ranges grow downward from the upper bound in the same way.
                        if( lower >= 0 && upper >= 0 )
                        {
                            numberAxis.setUpperBound( suitableUnit.getSize() * divisions + numberAxis.getLowerBound() );
                        }
                        else if( lower <= 0 && upper <= 0 )
                        {
                            numberAxis.setLowerBound( -1.0 * suitableUnit.getSize() * divisions + numberAxis.getUpperBound() );
                        }
                        else
                        {
                            // Mixed-sign ranges are widened symmetrically around zero but never
                            // shrunk. With lower -10, upper 60, unit 20 and 4 divisions, the half
                            // distance is 40, giving upper max(60, 40) = 60 and lower min(-10,
                            // -40) = -40.
                            double halfDistance = ( suitableUnit.getSize() * divisions ) / 2;

                            numberAxis.setUpperBound( Math.max( upper, halfDistance ) );
                            numberAxis.setLowerBound( Math.min( lower, -1.0 * halfDistance ) );
                        }
                    }
                }
            }
        }

    }

    /**
     * Computes the length of the value range of the dataset for the category-axis.
     *
     * @param automatic  false, if the range shall contain the 0-value.
     * @param dataset    the dataset.
     * @param chartStyle the chart style.
     * @return the length of the range, 0 if there is none.
     */
    private static double computeCategoryRange( boolean automatic, CategoryDataset dataset, ChartStyle chartStyle )
    {
        Range range = null;
        // Single bars use plain bounds, widened to include zero unless automatic. For example,
        // values 20 to 80 become 0 to 80, a span of 80.
        if( chartStyle instanceof BarStyle )
        {
            BarStyle barStyle = (BarStyle)chartStyle;
            if( barStyle.isSingle() )
            {
                range = DatasetUtilities.findRangeBounds( dataset );
                if( range != null && !automatic )
                {
                    range = Range.expandToInclude( range, 0.0 );
                }
            }
            else if( barStyle.isStacked() )
            {
                // Stacked bars use stacked bounds without adding zero.
                range = DatasetUtilities.findStackedRangeBounds( dataset );
            }
            else if( barStyle.isPercent() )
            {
                range = new Range( 0, 1 );
            }
        }
        else if( chartStyle instanceof LineStyle )
        {
            LineStyle lineStyle = (LineStyle)chartStyle;
            // Percent lines span 0 to 1. Other lines use plain bounds, widened to include zero
            // unless automatic.
            if( lineStyle.isPercent() )
            {
                range = new Range( 0, 1 );
            }
            else
            {
                range = DatasetUtilities.findRangeBounds( dataset );
                if( range != null && !automatic )
                {
                    range = Range.expandToInclude( range, 0.0 );
                }
            }
        }
        else if( chartStyle instanceof AreaStyle )
        {
            AreaStyle areaStyle = (AreaStyle)chartStyle;
            // Percent areas span 0 to 1, and other areas use stacked bounds without adding zero.
            if( areaStyle.isPercent() )
            {
                range = new Range( 0, 1 );
            }
            else
            {
                range = DatasetUtilities.findStackedRangeBounds( dataset );
            }
        }
        else
        {
            // Any other style uses plain bounds and never adds zero.
            range = DatasetUtilities.findRangeBounds( dataset );
        }

        // An empty dataset gives no bounds, and 0 then tells the caller to leave the tick unit
        // alone.
        if( range == null )
        {
            return 0;
        }
        return range.getUpperBound() - range.getLowerBound();
    }

    /**
     * Computes the length of the value range of the dataset for xy-axis.
     *
     * @param automatic  false, if the range shall contain the 0-value.
     * @param forXAxis   false, if the xy-axis is a rangeaxis, else true.
     * @param dataset    the dataset.
     * @return the length of the range, 0 if there is none.
     */
    private static double computeXYRange( boolean automatic, boolean forXAxis, XYDataset dataset )
    {
        Range range = null;
        // The x axis measures x values and the y axis measures y values.
        if( forXAxis )
        {
            range = DatasetUtilities.findDomainBounds( dataset );
        }
        else
        {
            range = DatasetUtilities.findRangeBounds( dataset );
        }
        // Zero is added unless automatic. For example, x values 5 to 15 give 0 to 15, a span of
        // 15.
        if( range != null && !automatic )
        {
            range = Range.expandToInclude( range, 0.0 );
        }
        if( range == null )
        {
            return 0;
        }
        return range.getUpperBound() - range.getLowerBound();
    }

    /**
     * Applies line color, order, range, date format and tick unit of a date axis.
     *
     * @param dateAxis     the axis of jfreechart.
     * @param axisSettings the axis settings.
     * @param fixed        true, if range and tick unit are not changed.
     * @param format       format of the report.
     */
    private static void applyDateAxisSettings( DateAxis dateAxis, DateAxis2 axisSettings, boolean fixed, FormatProperties format )
    {
        dateAxis.setAxisLinePaint( ColorUtils.fromPacked( axisSettings.getAxisLineColor() ) );
        // Inversion follows the same markers-dirty flip as numeric value axes.
        if( axisSettings.isMarkersDirty() )
        {
            dateAxis.setInverted( ! axisSettings.isInverseOrder() );
        }
        else
        {
            dateAxis.setInverted( axisSettings.isInverseOrder() );
        }
        if( !fixed )
        {
            DateRange dateRange = axisSettings.getRange();
            dateAxis.setAutoRange( dateRange.isAutoRange() );
            // The maximum date is set before the minimum, and only when auto-range is off and both
            // bounds exist.
            if( !dateRange.isAutoRange() && dateRange.hasBounds() )
            {
                dateAxis.setMaximumDate( dateRange.getUpperBound() );
                dateAxis.setMinimumDate( dateRange.getLowerBound() );
            }
        }
        dateAxis.setVerticalTickLabels( axisSettings.isLabelVertical() );

        ReportFormat format2 = axisSettings.getFormat();
        // A date format in the settings becomes the label override, adjusted to the report format.
        // Without one, the standard date tick units are rebuilt from the report format.
        if( format2 instanceof DateFormat )
        {
            dateAxis.setDateFormatOverride( ChartUtils.applyLocaleSettings( (DateFormat)format2, format ) );
        }
        else
        {
            dateAxis.setStandardTickUnits( ChartUtils.createDateTickUnits( format ) );
        }

        // A fixed tick unit is set only when not fixed and a step width exists. The step width is
        // mapped to a date unit, and the step count defaults to 1.
        if( !fixed && axisSettings.getStepWidth() != null )
        {
            int unit = ChartUtils.mapDateLevel( axisSettings.getStepWidth() );
            int steps = 1;
            if( axisSettings.getNumberOfDateSteps() != null )
            {
                steps = axisSettings.getNumberOfDateSteps();
            }
            DateFormat dateFormat = null;

            // The tick label format is the settings' date format when present; otherwise it is
            // derived from the mapped unit.
            if( format2 instanceof DateFormat )
            {
                dateFormat = ChartUtils.applyLocaleSettings( (DateFormat)format2, format );
            }
            else
            {
                dateFormat = ChartUtils.createDateFormat( unit, format );
            }
            dateAxis.setTickUnit( new DateTickUnit( unit, steps, dateFormat ) );
        }
    }
}
