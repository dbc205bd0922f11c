/*
 * Transfers the settings of a plot configuration onto JFreeChart plots and their renderers. A
 * PlotStyler is built from the config, the chart element, a palette, optional group-name values
 * and an auto-range flag. stylePlot applies the settings shared by every plot, then picks one
 * routine by the runtime plot class (category, pie, multiple pie, 3D, polar or XY); that routine
 * casts the config to the matching subtype and, where axes exist, ends by handing axis work to
 * PlotAxisStyler. applyDrawingSupplier is a separate entry point that installs colors, shapes and
 * strokes and, for category plots, fixed legend items. The locale settings built in the
 * constructor feed every number and date format used for labels.
 */
package com.inet.report.chart.style;

import org.jfree.chart.ChartColor;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.ChartCategorySeriesLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import com.inet.jfree.chart.labels.GroupNameLabelGenerator;
import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import com.inet.jfree.chart.plot.GradientDoughnutPainter;
import com.inet.jfree.chart.plot.GradientPiePainter;
import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.InetPolarPlot;
import com.inet.jfree.chart.plot.InetRingPlot;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.GanttRenderer;
import com.inet.jfree.chart.renderer.category.GradientAreaPainter;
import com.inet.jfree.chart.renderer.category.GradientBarPainter3D;
import com.inet.jfree.chart.renderer.category.LineAndShapeRenderer;
import com.inet.jfree.chart.renderer.category.SimpleGradientBarPainter;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer2D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer;
import com.inet.jfree.chart.renderer.category.StackedBarRenderer3D;
import com.inet.jfree.chart.renderer.category.StockChartRenderer;
import com.inet.jfree.chart.renderer.xy.BubbleItemRenderer;
import com.inet.jfree.chart.renderer.xy.SimpleGradientXYBarPainter;
import com.inet.jfree.chart.renderer.xy.StackedXYAreaRenderer2D;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import com.inet.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.series.ChartItem;
import com.inet.chart3d.series.ValueSeries;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.FormulaValueHelper;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.PaintList;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.NumberAxis2;
import com.inet.report.chart.axis.NumberRange;
import com.inet.report.chart.axis.PlotAxisStyler;
import com.inet.report.chart.axis.ValueAxis2;
import com.inet.report.chart.supplier.DoughnutPlot;
import com.inet.report.chart.supplier.PaintDrawingSupplier;
import com.inet.report.format.FormatProperties;
import com.inet.report.format.ReportFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jfree.ui.Layer;

/**
 * Helper for plot style handling.
 */
public class PlotStyler
{

    /**
     * Taken from the chart element; read only by applyCommonStyle to localize the no-data message.
     */
    private ResourceBundle localizationResources;

    /**
     * Plot configuration read by every routine. Routines cast it to a narrower type (BarPlot,
     * PiePlotStyle, Chart3DPlot, LineChartStyle and others) chosen by the plot or renderer class,
     * so the config must match the plot being styled or a ClassCastException follows.
     */
    private AbstractCategoryPlot config;

    /**
     * Color palette handed to each drawing supplier as its paint source; createDrawingSupplier
     * accepts null here and changes a non-null palette in place when a gradient is configured.
     */
    private PaintList palette;

    /**
     * When non-null, continuous XY labels are produced by a GroupNameLabelGenerator fed with these
     * values instead of the standard XY generator.
     */
    private GroupNameValuesContainer groupNameValues;

    /**
     * Locale settings built from the chart; they supply the locale for default formats and are
     * pushed into report formats through setProperties before those formats are used.
     */
    private final FormatProperties formatContext;

    /**
     * When true, the 3D plot keeps its own value range; the flag is also forwarded to
     * PlotAxisStyler for category, polar and XY axes.
     */
    private boolean autoRange;

    /**
     * Plot orientation, not gradient direction. styleCategoryPlot and styleXYPlot declare a local
     * of the same name for the gradient direction, so inside them this value is reached only as
     * this.horizontal.
     */
    private boolean horizontal;

    /**
     * Create a new Plot styler.
     * 
     * @param config the plot config.
     * @param chart the chart to style.
     * @param palette the color palette.
     * @param groupNameValues the group name values
     * @param autoRange true if a automatic range is used.
     */
    public PlotStyler( AbstractCategoryPlot config, JFreeChartElement chart, PaintList palette, GroupNameValuesContainer groupNameValues, boolean autoRange )
    {
        // The chart is checked before the config, so with both null the chart message is thrown; a
        // null config is reported under the name 'plot'.
        if( chart == null )
        {
            throw new IllegalArgumentException( "Parameter 'chart' is null" ); //$NON-NLS-1$
        }
        if( config == null )
        {
            throw new IllegalArgumentException( "Parameter 'plot' is null" ); //$NON-NLS-1$
        }
        localizationResources = chart.getResourceBundle();
        this.config = config;
        this.palette = palette;
        this.groupNameValues = groupNameValues;
        this.autoRange = autoRange;
        // Orientation is compared as a string, so any value other than this exact text leaves the
        // plot treated as vertical.
        horizontal = chart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" ); //$NON-NLS-1$
        // Built once here and shared by all styling calls made through this instance.
        formatContext = ChartUtils.createLocaleSettings( chart );
    }

    /**
     * Configures a category plot.
     * 
     * @param plot the plot to configure.
     * @param chartDrawer the chart drawer object.
     */
    private void styleCategoryPlot( CategoryPlot plot, ChartDrawer chartDrawer )
    {
        // Turning on auto-population makes the renderer fetch per-series outline paint, outline
        // stroke, shape and stroke from the plot's drawing supplier, which applyDrawingSupplier
        // installs.
        CategoryItemRenderer renderer = plot.getRenderer();
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer r = (AbstractRenderer)renderer;
            r.setAutoPopulateSeriesOutlinePaint( true );
            r.setAutoPopulateSeriesOutlineStroke( true );
            r.setAutoPopulateSeriesShape( true );
            r.setAutoPopulateSeriesStroke( true );
        }

        ChartStyle style = config.getStyle();
        // Legend labels are produced per series when coloring by series, otherwise per category.
        ChartCategorySeriesLabelGenerator categoryGenerator = new ChartCategorySeriesLabelGenerator();
        categoryGenerator.setGenerateBySeries( config.isColorBySeries() );

        // Gradient direction: true only for GradientHorizontal and false when no gradient is set;
        // it selects the direction for every gradient painter created below.
        boolean horizontal = false;
        if( config.getGradientSetting() != null )
        {
            horizontal = config.getGradientSetting().equals( AbstractCategoryPlot.GradientStyle.GradientHorizontal );
        }
        // Bar renderers get outline and legend settings first; a painter is swapped in only when a
        // gradient is set, the 3D painter for 3D renderers and the flat one otherwise.
        if( renderer instanceof BarRenderer )
        {
            BarRenderer barRenderer = (BarRenderer)renderer;
            barRenderer.setDrawBarOutline( config.isDrawOutline() );
            barRenderer.setLegendItemLabelGenerator( categoryGenerator );
            if( config.getGradientSetting() != null )
            {
                if( barRenderer instanceof BarRenderer3D )
                {
                    barRenderer.setBarPainter( new GradientBarPainter3D( horizontal ) );
                }
                else
                {
                    barRenderer.setBarPainter( new SimpleGradientBarPainter( horizontal ) );
                }
            }
            // The else branch assumes a BarPlot config and a BarStyle style, so stock and Gantt
            // renderers must stay out of it.
            if( renderer instanceof StockChartRenderer || renderer instanceof GanttRenderer )
            {
                // no margin, width or totals settings for stock and gantt renderers
            }
            else
            {
                BarPlot barPlot = (BarPlot)config;

                // Margin and maximum width come straight from the bar config with no unit
                // conversion here.
                barRenderer.setItemMargin( barPlot.getMarginPercent() );

                barRenderer.setMaximumBarWidth( barPlot.getBarWidth() );
                // Percent bar styles skip both the base-in-range and the totals settings.
                if( !( (BarStyle)style ).isPercent() )
                {
                    // The zero base is forced into the axis range only when the data axis is not
                    // automatically scaled; this cast needs the bar config's data axis to be a
                    // ValueAxis2.
                    barRenderer.setIncludeBaseInRange( !( (ValueAxis2)barPlot.getDataAxis() ).isAutomaticScale() );
                    // Totals are shown only when enabled, not in cumulative mode and not with a
                    // percent format, since a sum of percentages or running totals would not fit
                    // the labels.
                    if( barPlot.isShowTotal() && !barPlot.isShowCumulativeValues() && !ChartUtils.isPercentFormat( config.getFormat() ) )
                    {
                        // Falls back to the locale's plain number format; a config format that is
                        // a NumberFormat replaces it after receiving the locale settings.
                        NumberFormat format = NumberFormat.getInstance( formatContext.getLocale() );
                        if( config.getFormat() instanceof NumberFormat )
                        {
                            ReportFormat rFormat = config.getFormat();
                            rFormat.setProperties( formatContext );
                            format = (NumberFormat)rFormat;
                        }

                        // In a JFreeChart category label pattern {2} is the item value, so each
                        // total shows only the formatted number, for example 1,250 in an English
                        // locale.
                        CategoryItemLabelGenerator generator = FormattedLabelGenerator.getInstance( "{2}", format );
                        // The two stacked renderer types are tested separately and each receives
                        // the same generator.
                        if( renderer instanceof StackedBarRenderer )
                        {
                            ( (StackedBarRenderer)renderer ).setTotalsGenerator( generator );
                        }
                        if( renderer instanceof StackedBarRenderer3D )
                        {
                            ( (StackedBarRenderer3D)renderer ).setTotalsGenerator( generator );
                        }
                    }
                }
            }
        }
        else if( renderer instanceof LineAndShapeRenderer )
        {
            // Line renderers: whether lines bridge null values, whether points beyond the scale
            // are drawn, and whether lines are drawn at all, the last tied to the outline flag.
            // The config must be a LineChartStyle.
            LineAndShapeRenderer r = (LineAndShapeRenderer)plot.getRenderer();
            LineChartStyle lineplot = (LineChartStyle)config;
            r.setLinesIcludeNull( lineplot.isDrawConnectedLines() );
            r.setDrawOutOfRange( lineplot.getDrawOutOfScale().getValue() );
            r.setBaseLinesVisible( config.isDrawOutline() );
        }
        else if( renderer instanceof AreaRenderer )
        {
            AreaRenderer areaRenderer = (AreaRenderer)renderer;
            // Only the stacked 2D area renderer takes the outline flag.
            if( areaRenderer instanceof StackedAreaRenderer2D ) ( (StackedAreaRenderer2D)areaRenderer ).setOutline( config.isDrawOutline() );
            // A gradient painter is installed only on the stacked 2D and 3D area renderers; a
            // plain area renderer keeps its default painting even with a gradient set.
            if( config.getGradientSetting() != null )
            {
                if( renderer instanceof StackedAreaRenderer2D )
                {
                    ( (StackedAreaRenderer2D)renderer ).setPainter( new GradientAreaPainter( horizontal ) );
                }
                if( renderer instanceof StackedAreaRenderer3D )
                {
                    ( (StackedAreaRenderer3D)renderer ).setPainter( new GradientAreaPainter( horizontal ) );
                }
            }
        }
        else if( renderer instanceof GanttRenderer )
        {
            ( (GanttRenderer)renderer ).setLegendItemLabelGenerator( categoryGenerator );
        }

        // Item labels are set before the axes; axis styling runs last and receives the chart
        // drawer and the auto-range flag.
        styleCategoryLabels( plot );

        PlotAxisStyler.applyCategoryPlot( plot, config, formatContext, chartDrawer, autoRange );
    }

    /**
     * Sets the pie chart according to values of a {@link PiePlotStyle} object.
     * 
     * @param plot pie chart to set
     * @param chartDrawer the chart drawer object.
     */
    private void stylePieChart( MultiplePiePlot plot, ChartDrawer chartDrawer )
    {
        // The inner pie chart's plot goes back through stylePlot, so it receives the common
        // settings and the full pie plot styling.
        stylePlot( plot.getPieChart().getPlot(), chartDrawer );
        // The title of the inner pie chart, drawn once per pie, takes the item label font and
        // color of the pie config.
        TextTitle subTitle = plot.getPieChart().getTitle();
        PiePlotStyle style = (PiePlotStyle)config;
        subTitle.setFont( style.getItemLabelFont() );
        subTitle.setPaint( ColorUtils.fromPacked( style.getItemLabelColor() ) );

        // The inner plot gets the gradient pie painter when a gradient is set and it is an
        // InetPiePlot.
        Plot p = plot.getPieChart().getPlot();
        if( config.getGradientSetting() != null && p instanceof InetPiePlot )
        {
            ( (InetPiePlot)p ).setPiePainter( new GradientPiePainter() );
        }
    }

    /**
     * Sets the settings of {@link InetPiePlot} according to the settings in {@link PiePlotStyle}.
     * 
     * @param plot to set
     */
    private void stylePiePlot( PiePlot plot )
    {
        // Builds the legend marker from the configured item shape; the default type is replaced by
        // type 2 at the same size.
        ItemShape itemShape = config.getItemShape();
        Shape legendShape = null;
        if( itemShape.getShapeType() == 0 )
        { // the default shape type is shown with shape type 2 in the legend
            legendShape = new ItemShape( 2, itemShape.getSize() ).createShape();
        }
        else
        {
            legendShape = itemShape.createShape();
        }
        plot.setLegendItemShape( legendShape );

        // Section outlines follow the config's draw-outline flag.
        plot.setSectionOutlinesVisible( config.isDrawOutline() );

        // Ring plots hide their separators but still receive the outline color and stroke as
        // separator paint and stroke.
        if( plot instanceof InetRingPlot )
        {
            InetRingPlot ringPlot = (InetRingPlot)plot;
            ringPlot.setSeparatorsVisible( false );
            ringPlot.setSeparatorPaint( ColorUtils.fromPacked( config.getOutlineColor() ) );
            ringPlot.setSeparatorStroke( ChartUtils.createStroke( config.getOutlineStyle(), config.getOutlineWidth() ) );
        }

        // set explode Percent
        PiePlotStyle piePlotStyle = (PiePlotStyle)config;
        // Each configured section index inside the dataset gets the expand percent, keyed by the
        // dataset key at that index. With indexes {0, 5} and three items only the first section is
        // pulled out; negative and too-large indexes are skipped, and nothing happens without a
        // dataset.
        int[] sectionNumbers = piePlotStyle.getSectionIndexes();
        PieDataset dataset = plot.getDataset();
        if( dataset != null )
        {
            for( int i : sectionNumbers )
            {
                if( i >= 0 && i < dataset.getItemCount() )
                {
                    plot.setExplodePercent( dataset.getKey( i ), piePlotStyle.getExpandPercent() );
                }
            }
        }

        // One setting drives both flags, so enabling it hides null sections as well as zero
        // sections.
        plot.setIgnoreNullValues( piePlotStyle.isIgnoreZeroValues() );
        plot.setIgnoreZeroValues( piePlotStyle.isIgnoreZeroValues() );
        plot.setStartAngle( piePlotStyle.getRotationAngle() );
        plot.setLabelGap( piePlotStyle.getItemLabelGap() );
        // The label background comes from a packed color; when that yields null the label shadow
        // is cleared too, so no shadow is drawn behind a transparent label.
        Color labelBackgroundPaint = ColorUtils.fromPacked( piePlotStyle.getItemLabelBackground() );
        plot.setLabelBackgroundPaint( labelBackgroundPaint );
        if( labelBackgroundPaint == null )
        {
            plot.setLabelShadowPaint( null );
        }
        plot.setLabelFont( piePlotStyle.getItemLabelFont() );
        plot.setLabelPaint( ColorUtils.fromPacked( piePlotStyle.getItemLabelColor() ) );

        // Color, style and width are read up front but used only when label outlines are drawn.
        Color lineColor = ColorUtils.fromPacked( piePlotStyle.getItemLabelOutlineColor() );
        int lineStyle = piePlotStyle.getItemLabelOutlineStyle();
        int lineWidth = piePlotStyle.getItemLabelOutlineWidth();
        // Without label outlines the link lines are hidden and the outline paint and stroke
        // cleared; with outlines, links and label boxes share one color and one stroke.
        if( !piePlotStyle.isDrawItemLabelOutline() )
        {
            plot.setLabelLinksVisible( false );
            plot.setLabelOutlinePaint( null );
            plot.setLabelOutlineStroke( null );
        }
        else
        {
            Stroke stroke = ChartUtils.createStroke( lineStyle, lineWidth );

            plot.setLabelLinkPaint( lineColor );
            plot.setLabelLinkStroke( stroke );

            plot.setLabelOutlinePaint( lineColor );
            plot.setLabelOutlineStroke( stroke );
        }

        // Legend layout is applied first, then the section label generator for the locale.
        piePlotStyle.getLegendLayout().apply( plot, piePlotStyle, formatContext.getLocale() );
        plot.setLabelGenerator( piePlotStyle.createLabelGenerator( formatContext.getLocale() ) );

        // With a gradient, any InetPiePlot gets a gradient pie painter, and a DoughnutPlot
        // additionally gets a gradient doughnut painter.
        if( config.getGradientSetting() != null )
        {
            if( plot instanceof InetPiePlot )
            {
                ( (InetPiePlot)plot ).setPiePainter( new GradientPiePainter() );
                if( plot instanceof DoughnutPlot )
                {
                    ( (DoughnutPlot)plot ).setPainter( new GradientDoughnutPainter() );
                }
            }
        }
    }

    /**
     * Configures a 3D plot.
     * 
     * @param plot the 3D plot
     */
    private void styleDocumentPlot( Plot3D plot )
    {
        // stylePlot runs applyCommonStyle before this method, so this null replaces the configured
        // background; the config's background color goes to the front wall instead.
        plot.setBackgroundPaint( null );
        Chart3DPlot plot3D = (Chart3DPlot)config;
        plot.setWallPaint( ColorUtils.fromPacked( plot3D.getColor() ) );
        plot.setFrontWallPaint( ColorUtils.fromPacked( plot3D.getBackgroundColor() ) );
        plot.setModel( plot3D.getViewParams() );
        // Row index coloring is used whenever series coloring is off.
        plot.setUseRowIndex( !config.isColorBySeries() );
        plot.setShowEdges( config.isDrawOutline() );

        plot.setShowValues( plot3D.isShowValue() );
        plot.setShowLabels( plot3D.isShowLabel() );
        plot.setLabelFont( plot3D.getItemLabelFont() );
        plot.setLabelPaint( ColorUtils.fromPacked( plot3D.getItemLabelColor() ) );
        // Value labels use the locale's number format unless the config format is a NumberFormat,
        // which is first given the locale settings.
        NumberFormat format = NumberFormat.getNumberInstance( formatContext.getLocale() );
        if( plot3D.getFormat() instanceof NumberFormat )
        {
            ReportFormat rFormat = plot3D.getFormat();
            rFormat.setProperties( formatContext );
            format = (NumberFormat)rFormat;
        }
        plot.setLabelFormat( format );

        // The category axis drives the CATEGORY series: title font and color, tick label font and
        // color, row order, bottom paint and visibility, the last hidden when the axis position is
        // NONE.
        Axis2 categoryAxis = plot3D.getCategoryAxis();
        ChartTitle chartTitle = categoryAxis.getTitle();
        Font axisFont = chartTitle.getFont();
        Color color = ColorUtils.fromPacked( chartTitle.getColor() );
        plot.getSeries( ChartItem.CATEGORY ).setLabelFont( axisFont );
        plot.getSeries( ChartItem.CATEGORY ).setLabelPaint( color );
        plot.getSeries( ChartItem.CATEGORY ).setTickLabelFont( categoryAxis.getTickLabelFont() );
        plot.getSeries( ChartItem.CATEGORY ).setTickLabelPaint( ColorUtils.fromPacked( categoryAxis.getTickLabelColor() ) );
        // Rows are flipped only when the plot already has a dataset.
        if( plot.getDataset() != null )
        {
            plot.setRowsFlipped( categoryAxis.isInverseOrder() );
        }
        plot.setBottomPaint( ColorUtils.fromPacked( categoryAxis.getAxisLineColor() ) );
        boolean visible = !categoryAxis.getPosition().equals( AxisPosition.NONE );
        plot.getSeries( ChartItem.CATEGORY ).setVisible( visible );

        // The series axis drives the SERIES labels, column order and top paint in the same way.
        Axis2 seriesAxis = plot3D.getSeriesAxis();
        chartTitle = seriesAxis.getTitle();
        Font legendFont = chartTitle.getFont();
        color = ColorUtils.fromPacked( chartTitle.getColor() );
        plot.getSeries( ChartItem.SERIES ).setLabelFont( legendFont );
        plot.getSeries( ChartItem.SERIES ).setLabelPaint( color );
        plot.getSeries( ChartItem.SERIES ).setTickLabelFont( seriesAxis.getTickLabelFont() );
        plot.getSeries( ChartItem.SERIES ).setTickLabelPaint( ColorUtils.fromPacked( seriesAxis.getTickLabelColor() ) );
        if( plot.getDataset() != null )
        {
            plot.setColumnsFlipped( seriesAxis.isInverseOrder() );
        }
        plot.setTopPaint( ColorUtils.fromPacked( seriesAxis.getAxisLineColor() ) );
        visible = !seriesAxis.getPosition().equals( AxisPosition.NONE );
        plot.getSeries( ChartItem.SERIES ).setVisible( visible );

        // The data axis styles both the VALUE and VALUE_SECONDARY series identically, including
        // visibility.
        NumberAxis2 valuesAxis = plot3D.getDataAxis();
        chartTitle = valuesAxis.getTitle();
        axisFont = chartTitle.getFont();
        color = ColorUtils.fromPacked( chartTitle.getColor() );
        plot.getSeries( ChartItem.VALUE ).setLabelFont( axisFont );
        plot.getSeries( ChartItem.VALUE ).setLabelPaint( color );
        plot.getSeries( ChartItem.VALUE_SECONDARY ).setLabelFont( axisFont );
        plot.getSeries( ChartItem.VALUE_SECONDARY ).setLabelPaint( color );
        plot.getSeries( ChartItem.VALUE ).setTickLabelFont( valuesAxis.getTickLabelFont() );
        plot.getSeries( ChartItem.VALUE ).setTickLabelPaint( ColorUtils.fromPacked( valuesAxis.getTickLabelColor() ) );
        plot.getSeries( ChartItem.VALUE_SECONDARY ).setTickLabelFont( valuesAxis.getTickLabelFont() );
        plot.getSeries( ChartItem.VALUE_SECONDARY ).setTickLabelPaint( ColorUtils.fromPacked( valuesAxis.getTickLabelColor() ) );
        plot.setInverted( valuesAxis.isInverseOrder() );

        // Grid lines, grid color and edge color all come from the data axis.
        plot.setShowGridLines( valuesAxis.isGridlinesVisible() );
        plot.setGridPaint( ColorUtils.fromPacked( valuesAxis.getGridlineColor() ) );
        plot.setEdgePaint( ColorUtils.fromPacked( valuesAxis.getAxisLineColor() ) );
        visible = !valuesAxis.getPosition().equals( AxisPosition.NONE );
        plot.getSeries( ChartItem.VALUE ).setVisible( visible );
        plot.getSeries( ChartItem.VALUE_SECONDARY ).setVisible( visible );

        // An explicit range is set only when automatic ranging is off in this styler and in the
        // axis, and both bounds exist; bounds 0 and 100 give Range(0, 100). Otherwise the plot
        // keeps its own range.
        if( !autoRange )
        {
            NumberRange range = valuesAxis.getNumberRange();
            if( !range.isAutoRange() && range.getLowerBound() != null && range.getUpperBound() != null )
            {
                plot.setRange( new Range( range.getLowerBound(), range.getUpperBound() ) );
            }
        }

        // A number format on the data axis is given the locale settings and becomes the tick
        // format of both value series, and show-axes is set false; any other format sets show-axes
        // true and leaves the tick formats untouched.
        ReportFormat valueFormat = valuesAxis.getFormat();
        if( valueFormat instanceof NumberFormat )
        {
            valueFormat.setProperties( formatContext );
            plot.setShowAxes( false );
            ( (ValueSeries)plot.getSeries( ChartItem.VALUE ) ).setTickLabelFormat( (NumberFormat)valueFormat );
            ( (ValueSeries)plot.getSeries( ChartItem.VALUE_SECONDARY ) ).setTickLabelFormat( (NumberFormat)valueFormat );
        }
        else
        {
            plot.setShowAxes( true );
        }

        // Each value is resolved from its formula or fixed setting and cast to Number; a null
        // result is passed on as null, and a division count of 4.7 becomes a step count of 4
        // through intValue.
        Number divisions = (Number)FormulaValueHelper.getFormObject( valuesAxis.getNumberOfDivisionsFormula(), valuesAxis.getNumberOfDivisions(), null );
        plot.setStepCount( divisions == null ? null : Integer.valueOf( divisions.intValue() ) );
        Number stepSize = (Number)FormulaValueHelper.getFormObject( valuesAxis.getStepsizeFormula(), valuesAxis.getStepWidth(), null );
        plot.setStepSize( stepSize == null ? null : Double.valueOf( stepSize.doubleValue() ) );
    }

    /**
     * Set configuration from settings.
     * 
     * @param plot the polar plot to modify.
     */
    private void stylePolarPlot( InetPolarPlot plot )
    {
        // Axes are styled first; polar plots get no item label or gradient settings here.
        PlotAxisStyler.applyPolarPlot( plot, config, formatContext.getLocale(), autoRange );

        // Auto-population lets the polar renderer take per-series outline paint, outline stroke,
        // shape and stroke from the drawing supplier.
        if( plot.getRenderer() instanceof AbstractRenderer )
        {
            AbstractRenderer r = (AbstractRenderer)plot.getRenderer();
            r.setAutoPopulateSeriesOutlinePaint( true );
            r.setAutoPopulateSeriesOutlineStroke( true );
            r.setAutoPopulateSeriesShape( true );
            r.setAutoPopulateSeriesStroke( true );
        }
    }

    /**
     * Configure a XYPlot.
     * 
     * @param plot the plot to configure.
     * @param chartDrawer the chart drawer object.
     */
    private void styleXYPlot( XYPlot plot, ChartDrawer chartDrawer )
    {
        // One outline flag feeds the bubble, line, bar and area renderers below.
        boolean drawOutlines = config.isDrawOutline();
        XYItemRenderer renderer = plot.getRenderer();

        // Local gradient direction, true only for GradientHorizontal; the orientation field is
        // passed on separately to the axis styler at the end.
        boolean horizontal = false;
        if( config.getGradientSetting() != null )
        {
            horizontal = config.getGradientSetting().equals( AbstractCategoryPlot.GradientStyle.GradientHorizontal );
        }
        // Auto-population lets the XY renderer take per-series outline paint, outline stroke,
        // shape and stroke from the drawing supplier.
        if( renderer instanceof AbstractRenderer )
        {
            AbstractRenderer r = (AbstractRenderer)renderer;
            r.setAutoPopulateSeriesOutlinePaint( true );
            r.setAutoPopulateSeriesOutlineStroke( true );
            r.setAutoPopulateSeriesShape( true );
            r.setAutoPopulateSeriesStroke( true );
        }
        if( renderer instanceof BubbleItemRenderer )
        {
            BubbleItemRenderer bubbleRenderer = (BubbleItemRenderer)renderer;
            bubbleRenderer.setDrawOutlines( drawOutlines );
        }
        // style the xy line and shape renderer
        else if( renderer instanceof XYLineAndShapeRenderer )
        {
            XYLineAndShapeRenderer lineRenderer = (XYLineAndShapeRenderer)renderer;
            // Line settings are applied only when the config is a ContinuousLinePlot; other
            // configs leave the line renderer unchanged.
            if( config instanceof ContinuousLinePlot )
            {
                ContinuousLinePlot lineConfig = (ContinuousLinePlot)config;
                lineRenderer.setLinesIcludeNull( lineConfig.isDrawConnectedLines() );
                lineRenderer.setDrawOutOfRange( lineConfig.getDrawOutOfScale().getValue() );
                lineRenderer.setDrawOutlines( drawOutlines );
            }
        }
        else if( renderer instanceof XYBarRenderer )
        {
            XYBarRenderer barRenderer = (XYBarRenderer)renderer;
            barRenderer.setDrawBarOutline( drawOutlines );
            // Only bar and stacked area renderers receive a gradient painter, in the local
            // gradient direction.
            if( config.getGradientSetting() != null )
            {
                barRenderer.setBarPainter( new SimpleGradientXYBarPainter( horizontal ) );
            }
        }
        else if( renderer instanceof StackedXYAreaRenderer2D )
        {
            StackedXYAreaRenderer2D areaRenderer = (StackedXYAreaRenderer2D)renderer;
            areaRenderer.setOutline( drawOutlines );
            if( config.getGradientSetting() != null )
            {
                areaRenderer.setPainter( new GradientAreaPainter( horizontal ) );
            }
        }

        // Labels before axes; the axis styler gets the orientation field, not the local gradient
        // direction.
        styleXYLabels( plot );

        PlotAxisStyler.applyXYPlot( plot, config, formatContext, chartDrawer, autoRange, this.horizontal );
    }

    /**
     * Apply the configuration to the plot.
     * 
     * @param plot the plot to configure.
     * @param chartDrawer the drawer of the chart.
     */
    public void stylePlot( Plot plot, ChartDrawer chartDrawer )
    {
        // Common settings run first, so the type-specific routine can override them, as the 3D
        // routine does with the background.
        applyCommonStyle( plot, config, localizationResources );
        // Only the first matching plot class is styled, so the order of these tests decides which
        // routine handles a plot that matches more than one.
        if( plot instanceof CategoryPlot )
        {
            styleCategoryPlot( (CategoryPlot)plot, chartDrawer );
        }
        else if( plot instanceof PiePlot )
        {
            stylePiePlot( (PiePlot)plot );
        }
        else if( plot instanceof MultiplePiePlot )
        {
            stylePieChart( (MultiplePiePlot)plot, chartDrawer );
        }
        else if( plot instanceof Plot3D )
        {
            styleDocumentPlot( (Plot3D)plot );
        }
        else if( plot instanceof InetPolarPlot )
        {
            stylePolarPlot( (InetPolarPlot)plot );
        }
        else if( plot instanceof XYPlot )
        {
            styleXYPlot( (XYPlot)plot, chartDrawer );
        }
        // After styling, background range markers of category and XY plots are passed to
        // ChartUtils.fixMarkerAlpha; other plot types are skipped.
        if( plot instanceof CategoryPlot )
        {
            Collection<?> markers = ( (CategoryPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                ChartUtils.fixMarkerAlpha( markers );
            }
        }
        if( plot instanceof XYPlot )
        {
            Collection<?> markers = ( (XYPlot)plot ).getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                ChartUtils.fixMarkerAlpha( markers );
            }
        }
    }

    /**
     * Apply configuration values common to all plot types.
     * 
     * @param plot the plot.
     * @param config the config.
     * @param localizationResources resources
     */
    private static void applyCommonStyle( Plot plot, AbstractCategoryPlot config, ResourceBundle localizationResources )
    {
        // The message text is looked up under the key NoDataAvailable in the chart's resource
        // bundle.
        plot.setNoDataMessage( ChartUtils.getMessage( "NoDataAvailable", localizationResources ) ); //$NON-NLS-1$
        plot.setForegroundAlpha( config.getForegroundAlpha() );
        plot.setBackgroundPaint( ColorUtils.fromPacked( config.getBackgroundColor() ) );
    }

    /**
     * Apply DrawingSupplier according to the model.
     * 
     * @param plot plot
     * @param recursive if true, the series paints are not looked up in advance
     */
    public void applyDrawingSupplier( Plot plot, boolean recursive )
    {
        // A new supplier is built on every call, so a multiple pie plot and its inner pie plot
        // each receive their own instance.
        PaintDrawingSupplier supplier = createDrawingSupplier( config, palette );

        if( plot instanceof MultiplePiePlot )
        {
            // The inner pie plot is handled first with the same recursive flag.
            applyDrawingSupplier( ( (MultiplePiePlot)plot ).getPieChart().getPlot(), recursive );
        }
        // The supplier is set before applyLegendShape so the legend items read there take their
        // paints and shapes from it.
        plot.setDrawingSupplier( supplier );
        applyLegendShape( plot, config );
        // A recursive call stops after installing the supplier and legend shapes, without fixing
        // series paints in advance.
        if( recursive )
        {
            return;
        }

        if( plot instanceof XYPlot )
        {
            XYPlot plotXY = (XYPlot)plot;
            // Only when coloring by series does each series index get its paint looked up here.
            if( plotXY.getRenderer() instanceof AbstractRenderer && config.isColorBySeries() )
            {
                // look up the paint of each series once
                AbstractRenderer r = (AbstractRenderer)plotXY.getRenderer();
                XYDataset dataset = plotXY.getDataset();
                if( dataset != null )
                {
                    // The renderer stores each paint it draws from the supplier, so calling it in
                    // index order binds series 0, 1, 2 to the first, second and third supplied
                    // paints before drawing asks for them in some other order.
                    for( int i = 0; i < dataset.getSeriesCount(); i++ )
                    {
                        r.lookupSeriesPaint( i );
                    }
                }
            }
        }
        else if( plot instanceof InetPolarPlot )
        {
            InetPolarPlot plotXY = (InetPolarPlot)plot;
            // Same advance paint lookup as for XY plots, for the polar plot's renderer and
            // dataset.
            if( plotXY.getRenderer() instanceof AbstractRenderer && config.isColorBySeries() )
            {
                // look up the paint of each series once
                AbstractRenderer r = (AbstractRenderer)plotXY.getRenderer();
                XYDataset dataset = plotXY.getDataset();
                if( dataset != null )
                {
                    for( int i = 0; i < dataset.getSeriesCount(); i++ )
                    {
                        r.lookupSeriesPaint( i );
                    }
                }
            }
        }

    }

    /**
     * Create PaintDrawingSupplier for category Plots.
     * 
     * @param config plot config
     * @param palette the color palette, may be null
     * @return new PaintDrawingSupplier
     */
    private static PaintDrawingSupplier createDrawingSupplier( AbstractCategoryPlot config, PaintList palette )
    {
        PaintDrawingSupplier supplier = new PaintDrawingSupplier();
        // The palette, possibly null, is set as paint source independently of the paint sequence
        // chosen below.
        supplier.setPaintSource( palette );
        // With a gradient, the configured colors, or DEFAULT_COLORS when none are set, are
        // expanded into a brighter and darker sequence, and a non-null palette is changed in place
        // on each call; without a gradient the configured sequence is passed as it is.
        if( config.getGradientSetting() != null )
        {
            Color[] colors = config.getColorSequence();
            if( colors == null )
            {
                colors = AbstractCategoryPlot.DEFAULT_COLORS;
            }
            supplier.setPaintSequence( PaintList.makeBrighterDarkerGradient( colors ) );
            if( palette != null )
            {
                palette.applyBrighterDarkerGradient( config.getGradientSetting() );
            }
        }
        else
        {
            supplier.setPaintSequence( config.getColorSequence() );
        }

        ItemShape shapeWrapper = config.getItemShape();
        // Polar and bubble charts draw the default shape type as type 2 at the configured size.
        if( isSpecialSeriesType( config.getStyle() ) && shapeWrapper.getShapeType() == 0 )
        {
            supplier.setShape( new ItemShape( 2, shapeWrapper.getSize() ).createShape() );
        }
        else
        {
            supplier.setShape( shapeWrapper.createShape() );
        }

        supplier.setOutlinePaint( ColorUtils.fromPacked( config.getOutlineColor() ) );

        // A stroke is set only when outlines are drawn and the outline style is not 0; the same
        // stroke then serves as series stroke and outline stroke.
        if( config.isDrawOutline() && config.getOutlineStyle() != 0 )
        {
            Stroke rcLine = ChartUtils.createStroke( config.getOutlineStyle(), config.getOutlineWidth() );

            supplier.setOutlineStroke( rcLine );
            supplier.setStroke( rcLine );
        }
        // Scaling applies only to the default shape type at a size other than 1; size 2 gives a
        // scale of 2.
        if( shapeWrapper.getShapeType() == 0 && shapeWrapper.getSize() != 1 )
        {
            supplier.setScale( shapeWrapper.getSize() );
        }
        return supplier;
    }

    /**
     * True for any polar style and for the bubble XY style. The style must be non-null, since
     * equals is called on it.
     */
    private static final boolean isSpecialSeriesType( ChartStyle style )
    {
        boolean special = false;
        if( style instanceof PolarStyle )
        {
            special = true;
        }
        if( style.equals( XYStyle.BUBBLE ) )
        {
            special = true;
        }
        return special;
    }

    /**
     * Replaces the legend items of a category plot with items that use the configured item shape.
     * 
     * @param plot the plot
     * @param config the plot config
     */
    private static void applyLegendShape( Plot plot, AbstractCategoryPlot config )
    {
        // The default shape at size 1 needs no replacement, so the renderer's own legend items
        // stay in use.
        ItemShape shapeWrapper = config.getItemShape();
        if( shapeWrapper.getShapeType() == 0 && shapeWrapper.getSize() == 1 )
        {
            return;
        }

        ItemShape shape2 = shapeWrapper;
        // Polar and bubble charts show the default shape type as type 2 in the legend, matching
        // createDrawingSupplier.
        if( isSpecialSeriesType( config.getStyle() ) && config.getItemShape().getShapeType() == 0 )
        {
            shape2 = new ItemShape( 2, config.getItemShape().getSize() );
        }

        // Only category plots get fixed legend items; other plot types keep their own legend
        // handling.
        if( plot instanceof CategoryPlot )
        {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            // The items are read now, so they reflect the dataset, renderer and supplier present
            // at this call; later series changes do not reach the fixed list.
            LegendItemCollection legendItems = categoryPlot.getLegendItems();
            if( legendItems != null )
            {
                categoryPlot.setFixedLegendItems( scaleLegendItems( legendItems, shape2, config.getStyle() ) );
            }
        }
    }

    /**
     * Generate a new LegendItemCollection with scaled shapes.
     * 
     * @param legendItems series info + default shape
     * @param itemShape new shape
     * @param style the chart style
     * @return new legendItems with itemShape shape
     */
    private static LegendItemCollection scaleLegendItems( LegendItemCollection legendItems, ItemShape itemShape, ChartStyle style )
    {
        if( legendItems == null )
        {
            throw new IllegalArgumentException( "Parameter 'legendItems' is null." );
        }
        if( itemShape == null )
        {
            throw new IllegalArgumentException( "Parameter 'itemShape' is null." );
        }

        // One shape instance is created and shared by all items that use it.
        Shape specialShape = itemShape.createShape();

        LegendItemCollection returnLI = new LegendItemCollection();
        // The incoming items are changed in place and collected in the same order into the new
        // collection.
        for( int i = 0; i < legendItems.getItemCount(); i++ )
        {
            LegendItem legendItem = legendItems.get( i );
            // When the item shape yields a shape, every item gets it; otherwise non-line styles
            // scale the item's existing shape about the origin, so size 2 doubles its width and
            // height.
            if( specialShape != null )
            {
                legendItem.setShape( specialShape );
            }
            else
            {
                // line styles keep the original shape, all others scale it by the item size
                if( !(style instanceof LineStyle) )
                {
                    double scaleFactor = itemShape.getSize();
                    AffineTransform transform = AffineTransform.getScaleInstance( scaleFactor, scaleFactor );
                    legendItem.setShape( transform.createTransformedShape( legendItem.getShape() ) );
                }
            }
            returnLI.add( legendItem );
        }
        return returnLI;
    }

    /**
     * Sets item label font, color, visibility, generator and positions on the category renderer
     * and reassigns the renderer to the plot.
     */
    private void styleCategoryLabels( CategoryPlot plot )
    {
        CategoryItemRenderer renderer = plot.getRenderer();
        // Font and paint are set even when labels end up hidden.
        renderer.setBaseItemLabelFont( config.getItemLabelFont() );
        renderer.setBaseItemLabelPaint( ColorUtils.fromPacked( config.getItemLabelColor() ) );

        // With neither label nor value shown, labels are not turned on and no generator or
        // position is set.
        if( !config.isShowLabel() && !config.isShowValue() )
        {
            plot.setRenderer( renderer );
            return;
        }

        renderer.setBaseItemLabelsVisible( true );

        // The generator may be null when the config is none of the types handled in
        // getLabelGenerator.
        CategoryItemLabelGenerator generator = getLabelGenerator();
        renderer.setBaseItemLabelGenerator( generator );

        if( renderer instanceof BarRenderer )
        {

            // Defaults used for bar renderers whose config is neither Gantt, bar nor stock:
            // orientation from the field, position index 0 and alignment mode 0.
            boolean orientation = false;
            int itemLabelPosition = 0;
            int alignLabelMode = 0;
            if( renderer instanceof GanttRenderer )
            {
                // Gantt labels always use the horizontal orientation, whatever the chart
                // orientation is.
                orientation = true;
                itemLabelPosition = LabelPositions.toPositionIndex( ( (GanttPlot)config ).getItemLabelPosition() );
                alignLabelMode = ( (GanttPlot)config ).getItemLabelAlignment();
            }
            else
            {
                orientation = horizontal;
                if( config instanceof BarPlot )
                {
                    itemLabelPosition = LabelPositions.toPositionIndex( ( (BarPlot)config ).getItemLabelPosition() );
                    alignLabelMode = ( (BarPlot)config ).getItemLabelAlignment();
                }
                else if( config instanceof StockChart )
                {
                    itemLabelPosition = LabelPositions.toPositionIndex( ( (StockChart)config ).getItemLabelPosition() );
                    alignLabelMode = ( (StockChart)config ).getItemLabelAlignment();
                }
            }

            // positive values
            BarRenderer barRenderer = (BarRenderer)renderer;
            // Mode 1 uses vertical positions and mode 2 plain label positions, each for positive
            // and negative values; any mode other than 0, 1 or 2 sets no positions.
            if( alignLabelMode == 1 )
            {
                ItemLabelPosition position = LabelPositions.getVerticalPosition( orientation, itemLabelPosition, true );
                if( position != null )
                {
                    barRenderer.setBasePositiveItemLabelPosition( position );
                }
                position = LabelPositions.getVerticalPosition( orientation, itemLabelPosition, false );
                if( position != null )
                {
                    barRenderer.setBaseNegativeItemLabelPosition( position );
                }
            }

            else if( alignLabelMode == 2 )
            {
                ItemLabelPosition position = LabelPositions.getLabelPosition( orientation, itemLabelPosition, true );
                if( position != null )
                {
                    barRenderer.setBasePositiveItemLabelPosition( position );
                }
                position = LabelPositions.getLabelPosition( orientation, itemLabelPosition, false );
                if( position != null )
                {
                    barRenderer.setBaseNegativeItemLabelPosition( position );
                }
            }
            else if( alignLabelMode == 0 )
            {
                // Mode 0 positions also depend on the chart style index. Start goes to positive
                // labels, center to negative labels, end to the positive fallback and middle to
                // the negative fallback.
                int style = LabelPositions.getStyleIndex( config.getStyle() );
                ItemLabelPosition position = LabelPositions.getStartLabelPosition( orientation, itemLabelPosition, style );
                if( position != null )
                {
                    barRenderer.setBasePositiveItemLabelPosition( position );
                }
                position = LabelPositions.getCenterLabelPosition( orientation, itemLabelPosition, style );
                if( position != null )
                {
                    barRenderer.setBaseNegativeItemLabelPosition( position );
                }
                position = LabelPositions.getEndLabelPosition( orientation, itemLabelPosition, style );
                if( position != null )
                {
                    barRenderer.setPositiveItemLabelPositionFallback( position );
                }
                position = LabelPositions.getMiddleLabelPosition( orientation, itemLabelPosition, style );
                if( position != null )
                {
                    barRenderer.setNegativeItemLabelPositionFallback( position );
                }
            }

        }
        else
        {
            // Non-bar renderers get only a positive label position, and only for CategoryChart
            // configs; this cast requires the renderer to be an AbstractRenderer.
            if( config instanceof CategoryChart )
            {
                int itemLabelPosition = LabelPositions.toPositionIndex( ( (CategoryChart)config ).getItemLabelPosition() );
                ItemLabelPosition position = LabelPositions.getDefaultPosition( itemLabelPosition );
                if( position != null )
                {
                    ( (AbstractRenderer)renderer ).setBasePositiveItemLabelPosition( position );
                }
            }
        }
        plot.setRenderer( renderer );
    }

    /**
     * Returns null for configs of other types. The Gantt generator receives the full locale
     * settings, the others only the locale, and stock charts use their category variant.
     */
    private CategoryItemLabelGenerator getLabelGenerator()
    {
        CategoryItemLabelGenerator generator = null;
        Locale locale = formatContext.getLocale();
        if( config instanceof BarPlot )
        {
            generator = ( (BarPlot)config ).createLabelGenerator( locale );
        }
        else if( config instanceof AreaPlot )
        {
            generator = ( (AreaPlot)config ).createLabelGenerator( locale );
        }
        else if( config instanceof LineChartStyle )
        {
            generator = ( (LineChartStyle)config ).createLabelGenerator( locale );
        }
        else if( config instanceof GanttPlot )
        {
            generator = ( (GanttPlot)config ).createLabelGenerator( formatContext );
        }
        else if( config instanceof StockChart )
        {
            generator = ( (StockChart)config ).createCategoryItemLabelGenerator( locale );
        }
        return generator;
    }

    /**
     * Set labels for XYPlot
     * 
     * @param plot plot
     */
    private void styleXYLabels( XYPlot plot )
    {
        // Unlike the category case, font and color are not set when both label and value are off.
        if( !config.isShowLabel() && !config.isShowValue() )
        {
            return;
        }

        XYItemRenderer renderer = plot.getRenderer();

        // XYChart configs supply their own generator; labels are switched on only when it is
        // non-null.
        if( config instanceof XYChart )
        {
            XYItemLabelGenerator generator = ( (XYChart)config ).createItemLabelGenerator( formatContext.getLocale() );
            renderer.setBaseItemLabelFont( config.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( ColorUtils.fromPacked( config.getItemLabelColor() ) );
            if( generator != null )
            {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        }
        else if( config.getStyle() instanceof ContinuousStyle )
        {
            StandardXYItemLabelGenerator generator = null;
            StringBuilder toolTip = new StringBuilder();

            if( config.isShowLabel() )
            {
                toolTip.append( "{1}" ); //$NON-NLS-1$
                if( config.isShowValue() )
                {
                    toolTip.append( "  " ); //$NON-NLS-1$
                }
            }

            if( config.isShowValue() )
            {
                toolTip.append( "{2}" ); //$NON-NLS-1$
            }

            // The y value always uses this number format; a config NumberFormat replaces the
            // locale default after receiving the locale settings.
            NumberFormat numberFormat = NumberFormat.getInstance( formatContext.getLocale() );
            ReportFormat format = config.getFormat();
            if( format instanceof NumberFormat )
            {
                format.setProperties( formatContext );
                numberFormat = (NumberFormat)format;
            }

            // On a numeric x axis both x and y use the number format; otherwise x is formatted as
            // a date.
            if( ( (ContinuousStyle)config.getStyle() ).isNumber() )
            {
                if( toolTip.length() > 0 )
                {
                    // Group name values, when present, switch the generator to
                    // GroupNameLabelGenerator with the same pattern and formats.
                    if( groupNameValues != null )
                    {
                        generator = new GroupNameLabelGenerator( toolTip.toString(), numberFormat, numberFormat );
                        ( (GroupNameLabelGenerator)generator ).setGroupNameValues( groupNameValues );
                    }
                    else
                    {
                        generator = new StandardXYItemLabelGenerator( toolTip.toString(), numberFormat, numberFormat );
                    }
                }
            }
            else
            {
                // The x date format defaults to the locale's short date style, is replaced by a
                // config DateFormat, and is then passed through the locale settings.
                DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, formatContext.getLocale() );
                if( format instanceof DateFormat )
                {
                    format.setProperties( formatContext );
                    dateFormat = (DateFormat)format;
                }
                if( toolTip.length() > 0 )
                {
                    DateFormat localeFormat = ChartUtils.applyLocaleSettings( dateFormat, formatContext );
                    if( groupNameValues != null )
                    {
                        generator = new GroupNameLabelGenerator( toolTip.toString(), localeFormat, numberFormat );
                        ( (GroupNameLabelGenerator)generator ).setGroupNameValues( groupNameValues );
                    }
                    else
                    {
                        generator = new StandardXYItemLabelGenerator( toolTip.toString(), localeFormat, numberFormat );
                    }
                }
            }
            renderer.setBaseItemLabelFont( config.getItemLabelFont() );
            renderer.setBaseItemLabelPaint( ColorUtils.fromPacked( config.getItemLabelColor() ) );
            if( generator != null )
            {
                renderer.setBaseItemLabelsVisible( true );
                renderer.setBaseItemLabelGenerator( generator );
            }
        }
        // Continuous bar configs also set positive and negative label positions using the
        // orientation field and alignment mode 0, whichever generator branch ran.
        if( config instanceof ContinuousBarPlot )
        {
            int alignLabelMode = 0;
            int itemLabelPosition = LabelPositions.toPositionIndex( ( (ContinuousBarPlot)config ).getItemLabelPosition() );

            renderer.setBasePositiveItemLabelPosition( LabelPositions.getStartLabelPosition( horizontal, itemLabelPosition, alignLabelMode ) );
            renderer.setBaseNegativeItemLabelPosition( LabelPositions.getCenterLabelPosition( horizontal, itemLabelPosition, alignLabelMode ) );
        }
        // The renderer is assigned to the plot again after all label settings are made.
        plot.setRenderer( renderer );
    }
}
