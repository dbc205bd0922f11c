/*
 * Turns a report chart element into a picture, either as a new ARGB image or by drawing into a
 * Graphics2D the caller supplies. Setting a chart (in the constructor or through setChart) builds
 * the datasets array once from the chart's plot and keeps it in a field. Every later draw hands
 * that same array to the chart's draw method together with the target rectangle. The array is
 * rebuilt only when setChart runs. buildDataset picks an empty dataset from DatasetFactory by
 * matching the plot's style constant and then the kind of the plot's legend dataset.
 */
package com.inet.report;

import com.inet.jfree.data.category.CategoryDataset;
import com.inet.jfree.data.general.Dataset;
import com.inet.report.chart.DatasetFactory;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.TickLabelAxis;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.AreaStyle;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.CategoryChart;
import com.inet.report.chart.style.Chart3DStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.CombinedPlot;
import com.inet.report.chart.style.ContinuousAreaStyle;
import com.inet.report.chart.style.ContinuousBarStyle;
import com.inet.report.chart.style.ContinuousLineStyle;
import com.inet.report.chart.style.GanttPlot;
import com.inet.report.chart.style.GanttStyle;
import com.inet.report.chart.style.LineStyle;
import com.inet.report.chart.style.PieStyle;
import com.inet.report.chart.style.PieStyle2;
import com.inet.report.chart.style.Plot2;
import com.inet.report.chart.style.PolarStyle;
import com.inet.report.chart.style.StockChart;
import com.inet.report.chart.style.StockStyle;
import com.inet.report.chart.style.XYStyle;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Renderer to create images of charts.
 */
public class ChartImageRenderer
{

    /**
     * Chart being rendered; it supplies the plot that loadDatasets reads and does the drawing
     * itself.
     */
    private JFreeChartElement chart;

    /**
     * One dataset per plot, built in setChart and passed unchanged to every draw call. It holds
     * one entry for a single category plot and one per sub-plot for a combined plot. It is null
     * when the plot is neither kind.
     */
    private Dataset[] datasets;

    /**
    * Constructor
    *
    * @param chart the chart to render
    */
    public ChartImageRenderer( JFreeChartElement chart )
    {
        // Routing through setChart keeps the chart and its datasets in step from the first call
        // on, so a new renderer is ready to draw at once.
        setChart( chart );
    }

    /**
     * Creates an image of the chart. There will be no margins between the chart and the border of the requested image.
     * 
     * @param width the width of the image
     * @param height the height of the image
     * @return an image
     */
    public BufferedImage createImage( int width, int height )
    {
        // A margin of 0 makes the drawing rectangle equal to the whole image, for example 0, 0,
        // 200, 100 for a 200 by 100 image.
        return createImageWithMargin( width, height, 0 );
    }

    /**
     * Creates an image of the chart with a margin to the edges of the requested image.
     * <p>
     * Example: If width=100, height=50 and margin=10 the chart will be placed on coordinate x=10, y=10 with width=80
     * and height=30.
     * 
     * @param width the width of the image
     * @param height the height of the image
     * @param margin the margin to the edges of the image
     * @return an image
     */
    public BufferedImage createImageWithMargin( int width, int height, int margin )
    {
        // ARGB pixels start fully transparent, so any area the chart does not paint stays
        // transparent in the result. BufferedImage throws IllegalArgumentException for a width or
        // height of zero or less. Unlike renderScaledImage, this method does not check the size
        // first.
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        // The graphics gets no scaling or rendering hints here, so the chart is drawn at one user
        // unit per pixel.
        Graphics2D g2 = img.createGraphics();
        // The margin is taken off both sides of each dimension, hence the factor 2. A 100 by 50
        // image with margin 10 gives the rectangle x 10, y 10, width 80, height 30. Nothing limits
        // the margin, so a margin larger than half a side gives a negative width or height.
        chart.draw( g2, datasets,
            new Rectangle2D.Double( margin, margin, width - 2 * margin, height - 2 * margin ) ); // Draws the chart
        // The graphics was created here, so it is released here. The image stays usable after
        // dispose.
        g2.dispose();

        return img;
    }

    /**
     * Renders this chart in a scaled size to the graphics. The graphics is disposed afterwards.
     * 
     * @param g2 the graphic to render in
     * @param scale the scale factor for the width and height
     * @param width the with in the g2 to render
     * @param height the height in the g2 to render
     */
    public void drawScaled( Graphics2D g2, double scale, int width, int height )
    {
        // The scale is applied on top of any transform already on g2 and before drawing. The width
        // and height below are therefore in unscaled units: with scale 2, a width of 100 covers
        // 200 device pixels.
        g2.scale( scale, scale );

        // The chart's current render mode is saved so it can be restored once this draw is done.
        // The chart's own setting must be the same after the call as before.
        int old = chart.getRenderMode();
        // Drawing happens in render mode -1 only for the length of this call.
        chart.setRenderMode( -1 );
        // Fractional metrics let text be measured with fractional glyph widths, so text placement
        // follows the scale factor instead of being rounded to whole pixels.
        g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        // The rectangle starts at the origin of the scaled space and has no margin.
        chart.draw( g2, datasets, new Rectangle2D.Double( 0, 0, width, height ) );
        // Restoring here means other renderings of the same chart still see the mode it had
        // before.
        chart.setRenderMode( old );

        // The caller's graphics is disposed, so the caller must not draw with g2 after this call.
        g2.dispose();
    }

    /**
     * Creates an image with a scaled size.
     * 
     * @param imgWidth width of the image
     * @param imgHeight height of the image
     * @param scale the scale factor for the chart
     * @param width the with in the image to render
     * @param height the height in the image to render
     * @return an image of the chart, or null if the image size is not positive
     */
    public BufferedImage renderScaledImage( int imgWidth, int imgHeight, double scale, int width, int height )
    {
        // Stays null when either image dimension is zero or negative, and null is then returned.
        BufferedImage img = null;
        // Both sizes must be positive, because BufferedImage rejects a size of zero or less with
        // an exception.
        if( imgWidth > 0 && imgHeight > 0 )
        {
            // The image size is in pixels and is independent of the chart area below. For example,
            // imgWidth 200 with scale 2 and width 100 fills the image exactly, while scale 1 would
            // fill only its left half.
            img = new BufferedImage( imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g2 = img.createGraphics();
            // This sequence matches drawScaled, but it draws into a graphics this method owns
            // instead of one from the caller.
            g2.scale( scale, scale );
            // The render mode is saved, switched to -1 for the draw and restored afterwards, the
            // same as in drawScaled.
            int old = chart.getRenderMode();
            chart.setRenderMode( -1 );
            g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
            chart.draw( g2, datasets, new Rectangle2D.Double( 0, 0, width, height ) );
            chart.setRenderMode( old );

            // The graphics belongs to this method, so disposing it does not affect the caller; the
            // returned image keeps what was drawn.
            g2.dispose();
        }
        // Returns the drawn image, or null when the size check failed.
        return img;
    }

    /**
     * @param chart the chart to set
     */
    public void setChart( JFreeChartElement chart )
    {
        // The chart must be stored before the next line, because loadDatasets reads the plot from
        // this field. In the reverse order it would read the previous chart, or fail on a null
        // field during construction.
        this.chart = chart;
        // Replaces the old datasets completely, so a renderer reused for another chart never draws
        // with the previous chart's data.
        datasets = loadDatasets();
    }

    /**
     * Builds the datasets array from the current chart's plot; setChart stores the result. The
     * local variable of the same name hides the field, so this method itself does not assign the
     * field.
     */
    private Dataset[] loadDatasets()
    {
        // plot datasets
        Plot2 plot = chart.getPlot();
        // Stays null for any plot that is neither a category plot nor a combined plot, including a
        // null plot.
        Dataset[] datasets = null;
        // A single category plot gets an array of exactly one dataset.
        if( plot instanceof AbstractCategoryPlot )
        {
            datasets = new Dataset[1];
            datasets[0] = buildDataset( (AbstractCategoryPlot)plot );
        }
        else if( plot instanceof CombinedPlot )
        {
            // A combined plot gets one slot per sub-plot. A combined plot with no sub-plots yields
            // an empty array, not null.
            datasets = new Dataset[( (CombinedPlot)plot ).size()];
            for( int i = 0; i < datasets.length; i++ )
            {
                // Slot i is filled from sub-plot i, so the order of the datasets matches the order
                // of the sub-plots the chart draws. Each entry can still be null when buildDataset
                // finds no match.
                datasets[i] = buildDataset( ( (CombinedPlot)plot ).getPlot( i ) );
            }
        }

        // The result is null, an array of one, or an array sized to the combined plot.
        return datasets;
    }

    /**
     * Builds a dataset for the plot.
     * 
     * @param plot the plot to build the dataset for
     * @return a dataset for the plot.
     */
    private Dataset buildDataset( AbstractCategoryPlot plot )
    {
        // Stays null when no style branch matches, or when the legend is of a kind the matching
        // branch does not test, including a null legend.
        Dataset dataset = null;
        // The legend's dataset class is used only as a type tag: group, each-record or
        // all-records, or their XY, stock and Gantt forms. It selects the factory method within a
        // style.
        Dataset2 legend = plot.getLegend();
        // The style must not be null, because equals is called on it in every test below.
        ChartStyle style = plot.getStyle();

        // This is passed to every factory method that takes an order flag. It is true only when
        // the category axis of a category, Gantt or stock plot is set to inverse order. It is
        // false for every other plot and when the axis is null.
        boolean inverseDataSetOrder = false;
        // The three plot kinds are tested in turn, and only the first one that matches supplies
        // the axis.
        if( plot instanceof CategoryChart )
        {
            // The axis is read from the chart and may be null, which leaves the order normal.
            Axis2 categoryAxis = ( (CategoryChart)plot ).getCategoryAxis();
            if( categoryAxis != null )
            {
                inverseDataSetOrder = categoryAxis.isInverseOrder();
            }
        }
        else if( plot instanceof GanttPlot )
        {
            // Gantt plots keep their category axis as a tick label axis, so they need their own
            // cast and lookup.
            TickLabelAxis categoryAxis = ( (GanttPlot)plot ).getCategoryAxis();
            if( categoryAxis != null )
            {
                inverseDataSetOrder = categoryAxis.isInverseOrder();
            }
        }
        else if( plot instanceof StockChart )
        {
            // Stock charts also use a tick label axis and are read the same way as Gantt plots.
            TickLabelAxis categoryAxis = ( (StockChart)plot ).getCategoryAxis();
            if( categoryAxis != null )
            {
                inverseDataSetOrder = categoryAxis.isInverseOrder();
            }
        }

        // Styles are compared one after another in this else-if chain, and the first equal
        // constant decides the branch. Within each branch the group legend kinds are tested first,
        // then each-record, then all-records.
        if( style.equals( BarStyle.BAR2D ) )
        {
            // For bar styles the 2D and 3D branches produce the same datasets, so only the stacked
            // and percent forms change the factory.
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // One-group and two-groups legends share one group factory; the order flag passes
                // straight through.
                dataset = DatasetFactory.createGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( BarStyle.BAR3D ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( BarStyle.BAR2D_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                // Stacked bars differ from plain bars only for each-record legends, which use the
                // stacked record factory. Group and all-records legends are unchanged.
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( BarStyle.BAR3D_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( BarStyle.BAR2D_PERCENT ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Percent bars use percent factories for group and each-record legends.
                // All-records legends still get the plain all-records dataset.
                dataset = DatasetFactory.createPercentGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPercentRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( BarStyle.BAR3D_PERCENT ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPercentGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPercentRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( LineStyle.LINE ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Line styles use line-specific group and all-records factories. Each-record
                // legends reuse the bar record dataset.
                dataset = DatasetFactory.createGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                // All line variants, stacked and percent included, share this all-records line
                // factory.
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( LineStyle.LINE_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Stacked lines use stacked line factories for group and each-record legends.
                dataset = DatasetFactory.createStackedGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createStackedRecordLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( LineStyle.LINE_PERCENT ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Percent lines use the percent line factories for group and each-record legends.
                // The marker variants below map exactly like their plain counterparts.
                dataset = DatasetFactory.createPercentGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPercentRecordLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( LineStyle.LINE_MARKER ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( LineStyle.LINE_MARKER_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createStackedGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createStackedRecordLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( LineStyle.LINE_MARKER_PERCENT ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPercentGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPercentRecordLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( AreaStyle.AREA2D_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Stacked area charts, 2D and 3D, take the same three datasets as the plain line
                // style.
                dataset = DatasetFactory.createGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( AreaStyle.AREA2D_PERCENT ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Percent areas use an area-specific percent factory for groups. Each-record
                // legends use the percent record factory shared with percent bars.
                dataset = DatasetFactory.createPercentGroupAreaDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPercentRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( AreaStyle.AREA3D_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createGroupLineDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( AreaStyle.AREA3D_PERCENT ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPercentGroupAreaDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPercentRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsLineDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( PieStyle2.PIE2D ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Pie and ring styles ignore the axis order. Each of the three legend kinds gets
                // the same pie dataset, but a legend of any other kind still leaves the result
                // null.
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
        }
        else if( style.equals( PieStyle2.PIE3D ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
        }
        else if( style.equals( PieStyle.PIE3D_MULTIPLE ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Multiple pies take their own dataset, again the same one for all three legend
                // kinds.
                dataset = DatasetFactory.createMultiplePieDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createMultiplePieDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createMultiplePieDataset();
            }
        }
        else if( style.equals( PieStyle2.RING2D ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
        }
        else if( style.equals( PieStyle2.RING3D ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createPieDataset();
            }
        }
        else if( style.equals( Chart3DStyle.BAR ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // For 3D shapes, group legends get a plain category dataset without the order
                // flag. Record legends keep the order flag.
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.PYRAMID ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.OCTAGON ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.CUTCORNER ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.CYLINDER ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.CONE ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.SURFACE ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                // Surface styles use a stacked record dataset for each-record legends and a
                // surface dataset for all-records legends. The area-connected styles further down
                // use the same two factories the other way round.
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createSurfaceDataset();
            }
        }
        else if( style.equals( Chart3DStyle.SURFACE_SOLID ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createSurfaceDataset();
            }
        }
        else if( style.equals( Chart3DStyle.SURFACE_HONEYCOMB ) )
        { // 3D
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createSurfaceDataset();
            }
        }
        else if( style.equals( XYStyle.SCATTER ) )
        {
            // Scatter and bubble accept only the XY legend kinds. A plain group or record legend
            // on these styles leaves the dataset null.
            if( legend instanceof XYOneGroupDataset )
            {
                dataset = DatasetFactory.createScatterDataset();
            }
            else if( legend instanceof XYForEachRecordDataset )
            {
                dataset = DatasetFactory.createScatterDataset();
            }
            else if( legend instanceof XYForAllRecordsDataset )
            {
                dataset = DatasetFactory.createScatterDataset();
            }
        }
        else if( style.equals( PolarStyle.POLAR ) )
        {
            // Polar styles ignore the axis order and use one factory for all three legend kinds;
            // the stacked variant has its own factory.
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createPolarDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createPolarDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createPolarDataset();
            }
        }
        else if( style.equals( PolarStyle.POLAR_STACKED ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createStackedPolarDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createStackedPolarDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createStackedPolarDataset();
            }
        }
        else if( style.equals( XYStyle.BUBBLE ) )
        {
            if( legend instanceof XYOneGroupDataset )
            {
                dataset = DatasetFactory.createBubbleDataset();
            }
            else if( legend instanceof XYForEachRecordDataset )
            {
                dataset = DatasetFactory.createBubbleDataset();
            }
            else if( legend instanceof XYForAllRecordsDataset )
            {
                dataset = DatasetFactory.createBubbleDataset();
            }
        }
        else if( style.equals( StockStyle.STOCK_HIGH_LOW ) )
        {
            // Stock styles accept only the stock legend kinds. Both record kinds share the stock
            // record factory.
            if( legend instanceof StockOneGroupDataset )
            {
                dataset = DatasetFactory.createStockGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof StockForEachRecordDataset )
            {
                dataset = DatasetFactory.createStockRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof StockForAllRecordsDataset )
            {
                dataset = DatasetFactory.createStockRecordDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) )
        {
            if( legend instanceof StockOneGroupDataset )
            {
                dataset = DatasetFactory.createStockGroupDataset( inverseDataSetOrder );
            }
            else if( legend instanceof StockForEachRecordDataset )
            {
                dataset = DatasetFactory.createStockRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof StockForAllRecordsDataset )
            {
                dataset = DatasetFactory.createStockRecordDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.FLOATING_CUBES ) ) // 3D
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createRecordDataset( inverseDataSetOrder );
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createAllRecordsDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.AREA_CONNECTED_SERIES ) ) // 3D
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                // The area-connected styles map each-record legends to a surface dataset and
                // all-records legends to a stacked record dataset.
                dataset = DatasetFactory.createSurfaceDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( Chart3DStyle.AREA_CONNECTED_GROUPS ) ) // 3D
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createCategoryDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createSurfaceDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createStackedRecordDataset( inverseDataSetOrder );
            }
        }
        else if( style.equals( GanttStyle.GANTT ) )
        {
            // Gantt accepts only the Gantt group and each-record legend kinds, and both get the
            // same Gantt dataset. There is no all-records branch.
            if( legend instanceof GanttOneGroupDataset || legend instanceof GanttTwoGroupsDataset )
            {
                dataset = DatasetFactory.createGanttDataset( inverseDataSetOrder );
            }
            else if( legend instanceof GanttForEachRecordDataset )
            {
                dataset = DatasetFactory.createGanttDataset( inverseDataSetOrder );
            }
        }

        // The continuous styles are separate if statements outside the else-if chain, so they are
        // checked even after a chain branch has run. Whenever one matches, its result replaces
        // whatever dataset was set above.
        if( style.equals( ContinuousBarStyle.BAR_NUMBER ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                // Continuous datasets take no order flag, so axis inversion does not affect them.
                dataset = DatasetFactory.createNumberGroupDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createNumberRecordDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createNumberRecordDataset();
            }

        }
        // Date-based bars use date factories, with the group factory for group legends and one
        // record factory for both record kinds.
        if( style.equals( ContinuousBarStyle.BAR_DATE ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createDateGroupDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createDateRecordDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createDateRecordDataset();
            }

        }

        // Continuous lines map to the same number and date factories as continuous bars.
        if( style.equals( ContinuousLineStyle.LINE_NUMBER ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createNumberGroupDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createNumberRecordDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createNumberRecordDataset();
            }

        }
        if( style.equals( ContinuousLineStyle.LINE_DATE ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createDateGroupDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createDateRecordDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createDateRecordDataset();
            }

        }
        // Continuous areas use the area forms of the number and date factories, with the same
        // split between group and record legends.
        if( style.equals( ContinuousAreaStyle.AREA_NUMBER ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createNumberGroupAreaDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createNumberRecordAreaDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createNumberRecordAreaDataset();
            }

        }
        if( style.equals( ContinuousAreaStyle.AREA_DATE ) )
        {
            if( legend instanceof OneGroupDataset || legend instanceof TwoGroupsDataset )
            {
                dataset = DatasetFactory.createDateGroupAreaDataset();
            }
            else if( legend instanceof ForEachRecordDataset )
            {
                dataset = DatasetFactory.createDateRecordAreaDataset();
            }
            else if( legend instanceof ForAllRecordsDataset )
            {
                dataset = DatasetFactory.createDateRecordAreaDataset();
            }

        }
        // Returns the chosen empty dataset, or null when no style and legend pair matched.
        return dataset;
    }

    /**
     * Creates a default {@link CategoryDataset}.
     * 
     * @return a category dataset
     */
    public static CategoryDataset createEmptyCategoryDataset()
    {
        // Returns a new category dataset from the same factory used for group legends on 3D shape
        // styles. It does not depend on any renderer state, which is why the method is static.
        return DatasetFactory.createCategoryDataset();
    }
}
