package com.inet.report.chart.style;

import com.inet.chart3d.geom.Model3D;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.NumberAxis2;
import com.inet.report.chart.dataset.DatasetLabels;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is a plot for 3D charts.
 * 
 */
public class Chart3DPlot extends CategoryChart
{
    /**
     * XML tag name for the wall background color
     */
    private static final String WALL_BACKGROUND_TAG = "WallBackground";

    /**
     * Used by the no-argument constructor, so a plain Chart3DPlot draws 3D bars.
     */
    public static final Chart3DStyle DEFAULT_STYLE = Chart3DStyle.BAR;

    /**
     * The constructor starts every plot with this wall colour, and buildXmlContent leaves the
     * colour out whenever it still equals this value. Changing it therefore changes the wall
     * colour of saved charts that carry no WallBackground element.
     */
    public static final int          DEFAULT_WALL_COLOR =
        ColorUtils.toPackedColor( new Color( 230, 230, 230 ) ); // #e6e6e6

    public static final int          DEFAULT_BORDER_COLOR =
        ColorUtils.toPackedColor( new Color( 180, 180, 180 ) ); // #b4b4b4

    private Chart3DStyle             style;

    private Axis2                    seriesAxis;

    private int                      color;

    /**
     * Contains all data of {@link Model3D}
     */
    private Model3D viewParams;

    /**
     * Creates a 3D chart plot with a bar chart.
     */
    public Chart3DPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a 3D chart plot.
     * 
     * @param style the style
     */
    public Chart3DPlot( Chart3DStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
        setCategoryAxis( new Axis2() );
        setSeriesAxis( new Axis2() );
        setDataAxis( new NumberAxis2() );
        // The plot background starts out with the border grey, while the wall gets its own lighter
        // default on the next line.
        setBackgroundColor( DEFAULT_BORDER_COLOR );
        setColor( DEFAULT_WALL_COLOR );
        // Each plot gets its own default view parameters, so changing one plot's values leaves
        // other plots alone.
        viewParams = Model3D.createDefault();
    }

    /**
     * Returns the wall color.
     * 
     * @return the color
     */
    public int getColor()
    {
        return color;
    }

    /**
     * Sets the wall background color.
     * 
     * @param color the color to set
     */
    public void setColor( int color )
    {
        this.color = color;
    }

    /**
     * Returns the series axis.
     * 
     * @return the axis
     */
    public Axis2 getSeriesAxis()
    {
        return seriesAxis;
    }

    /**
     * Changes the series axis.
     * 
     * @param seriesAxis the axis for series
     */
    public void setSeriesAxis( Axis2 seriesAxis )
    {
        if( seriesAxis == null )
        {
            throw ChartUtils.nullParameterException( "seriesAxis" );
        }
        this.seriesAxis = seriesAxis;
    }

    /**
     * @see com.inet.report.chart.style.AbstractCategoryPlot#getStyle()
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Changes the chart style.
     * 
     * @param style the style
     */
    public void setStyle( Chart3DStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
    }

    /**
     * Get the parameters of this 3D model.
     * 
     * @return the {@link Model3D}
     */
    public Model3D getViewParams()
    {
        return viewParams;
    }

    /**
     * Changes the specific view parameters for this 3D chart.
     * 
     * @param viewParams the new {@link Model3D}
     */
    public void setViewParams( Model3D viewParams )
    {
        if( viewParams == null )
        {
            throw ChartUtils.nullParameterException( "viewParams" );
        }
        this.viewParams = viewParams;
    }

    /**
     * Applies the data labels of the dataset to the chart header and the axis
     * titles. Therefor the data labels must be set in the dataset before this
     * method is called. Use a {@link DatasetLabels} for this.
     * 
     * @param chart the chart to apply the labels to
     */
    @Override
    public void applyLabels( JFreeChartElement chart )
    {
        // Without a dataset this does nothing, and the header and axis titles keep whatever they
        // held before.
        if( getDataset() != null )
        {
            // The label text at index 0 goes to the header. Indexes 2, 3 and 4 go to the category,
            // series and data axis titles. Index 1 is not used by this plot.
            DatasetLabels labels = getDataset().getLabels();
            ChartDrawer.setTitle( chart.getHeader(), labels.getText( 0 ) );
            ChartDrawer.setTitle( getCategoryAxis().getTitle(), labels.getText( 2 ) );
            ChartDrawer.setTitle( getSeriesAxis().getTitle(), labels.getText( 3 ) );
            ChartDrawer.setTitle( getDataAxis().getTitle(), labels.getText( 4 ) );
        }
    }

    @Override
    protected StringBuilder buildXmlContent( int indent )
    {
        StringBuilder sb = super.buildXmlContent( indent );

        // Only a non-default wall colour is written, and readXml keeps the constructor default
        // when the element is absent.
        if( getColor() != DEFAULT_WALL_COLOR )
        {
            ChartXmlUtil.appendElementWithAttribute( sb, indent, WALL_BACKGROUND_TAG, "color", String.valueOf( getColor() ) );
        }

        // The comparison is made against a freshly created default, so the view parameters are
        // written only when they differ from what a new plot would start with.
        if( !getViewParams().equals( Model3D.createDefault() ) )
        {
            getViewParams().appendXml( sb, indent );
        }
        return sb;
    }

    /**
     * @see com.inet.report.chart.style.CategoryChart#writeExtra(java.io.PrintWriter,
     *      int)
     */
    @Override
    protected void writeExtra( PrintWriter out, int indent )
    {
        super.writeExtra( out, indent );
        // The series axis is nested one level deeper than the indent handed to the superclass.
        indent++;
        seriesAxis.writeXml( out, indent, "SeriesAxis" );
    }

    /**
     * @see com.inet.report.chart.style.CategoryChart#readXml(org.w3c.dom.Element,
     *      com.inet.report.JFreeChartElement)
     */
    @Override
    public void readXml( Element root, JFreeChartElement chart )
    {
        // The superclass reads its own content first. This loop then handles only the three child
        // tags added by this plot and skips all others.
        super.readXml( root, chart );

        NodeList list = root.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            if( !( list.item( i ) instanceof Element ) )
            {
                continue;
            }
            Element e = (Element)list.item( i );
            if( e.getNodeName().equals( "SeriesAxis" ) )
            {
                seriesAxis.readXml( e, chart );
            }
            else if( e.getNodeName().equals( WALL_BACKGROUND_TAG ) )
            {
                String color = e.getAttribute( "color" );
                // An empty attribute keeps the current colour. The value is the packed int written
                // by buildXmlContent, and a non-numeric value makes Integer.parseInt throw
                // NumberFormatException.
                if( color.length() > 0 )
                {
                    setColor( Integer.parseInt( color ) );
                }
            }
            else if( e.getNodeName().equals( "ViewParam" ) )
            {
                // The element is passed to the current view parameter object rather than replacing
                // it.
                getViewParams().readXml( e );
            }
        }
    }
}
