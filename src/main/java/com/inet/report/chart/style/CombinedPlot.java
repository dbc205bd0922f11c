package com.inet.report.chart.style;

import com.inet.report.JFreeChartElement;
import com.inet.report.ReportHelper;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.dataset.Dataset2;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the combined plot. It is a list of a variable number of plots that
 * are either all category or all continuous plots.
 * 
 */
public class CombinedPlot implements Plot2
{
    /**
     * public static constants for the list
     */
    public static final int     COMBINE_TYPE_0   = 0;

    /**
     * Only the values 0 to 3 are accepted by the constructor and setCombineType. The value is
     * stored as the "type" attribute of the XML tag.
     */
    public static final int     COMBINE_TYPE_1   = 1;

    public static final int     COMBINE_TYPE_2   = 2;

    public static final int     COMBINE_TYPE_3   = 3;
    
    public static final String  COMBINED_PLOT_TAG = "CombinedPlot";

    // the content
    private ArrayList<AbstractCategoryPlot> plots;

    private int                 combineType;

    /**
     * default constructor
     */
    public CombinedPlot()
    {
        this( COMBINE_TYPE_0 );
    }

    /**
     * constructor with definition of a combine type
     * 
     * @param combineType combining type to apply on
     */
    public CombinedPlot( int combineType )
    {
        // An unknown type is rejected before the plot list exists, so no CombinedPlot with an
        // invalid type can be built.
        if( combineType != COMBINE_TYPE_2 && combineType != COMBINE_TYPE_3 && combineType != COMBINE_TYPE_0 && combineType != COMBINE_TYPE_1 )
        {
            throw new IllegalArgumentException( "Unknown combination type." );
        }
        plots = new ArrayList<AbstractCategoryPlot>();
        this.combineType = combineType;
    }

    /**
     * appends a plot to the combined plot
     * <p>
     * The first plot of the current list defines which plots are allowed to
     * add.
     * 
     * @param plot The plot to add
     */
    public void addPlot( AbstractCategoryPlot plot )
    {
        // The first plot may come from either family, category or continuous. Whichever family it
        // belongs to then binds every later addition.
        if( plots.isEmpty() )
        {
            // the first can be any supported type of plot
            if( !isCategoryCombinable( plot ) && !isContinuousCombinable( plot ) )
            {
                throw new IllegalArgumentException( "This is a not combinable plot" );
            }
            plots.add( plot );
        }
        else
        {
            // the first defines the combine sub type now
            AbstractCategoryPlot first = plots.get( 0 );
            // A later plot is accepted only if it falls in the same family as the first plot.
            // Mixing a category plot with a continuous plot throws.
            if( isCategoryCombinable( first ) && isCategoryCombinable( plot ) )
            {
                plots.add( plot );
            }
            else if( isContinuousCombinable( first ) && isContinuousCombinable( plot ) )
            {
                plots.add( plot );
            }
            else
            {
                // all other types are not valid
                throw new IllegalArgumentException( "Cannot combine this plot with the other plots in the list." );
            }
        }

    }

    /**
     * verify the plot type
     * 
     * @param plot The plot to check
     * @return true if combined bar, area, and line charts are supported
     */
    private static boolean isCategoryCombinable( AbstractCategoryPlot plot )
    {
        // Only the plain, percent and stacked 2D bar styles, any LineStyle, and the percent and
        // stacked 2D area styles count as category-combinable.
        ChartStyle style = plot.getStyle();
        if( style.equals( BarStyle.BAR2D ) || style.equals( BarStyle.BAR2D_PERCENT ) || style.equals( BarStyle.BAR2D_STACKED ) )
        {
            return true;
        }
        if( style instanceof LineStyle )
        {
            return true;
        }
        if( style.equals( AreaStyle.AREA2D_PERCENT ) || style.equals( AreaStyle.AREA2D_STACKED ) )
        {
            return true;
        }
        return false;
    }

    /**
     * verify the plot type
     * 
     * @param plot The plot to check
     * @return true if combined continuous types are supported
     */
    private static boolean isContinuousCombinable( AbstractCategoryPlot plot )
    {
        ChartStyle style = plot.getStyle();
        if( style instanceof ContinuousLineStyle || style instanceof ContinuousAreaStyle || style instanceof ContinuousBarStyle )
        {
            return true;
        }
        return false;
    }

    /**
     * Removing index 0 makes the next plot the first, and that plot then decides which family
     * later addPlot calls accept.
     */
    public AbstractCategoryPlot removePlot( int index )
    {
        return plots.remove( index );
    }

    public AbstractCategoryPlot getPlot( int index )
    {
        return plots.get( index );
    }

    public int size()
    {
        return plots.size();
    }

    public int getCombineType()
    {
        return combineType;
    }

    public void setCombineType( int combineType )
    {
        if( combineType != COMBINE_TYPE_3 && combineType != COMBINE_TYPE_2 && combineType != COMBINE_TYPE_1 && combineType != COMBINE_TYPE_0 )
        {
            throw new IllegalArgumentException( "Unknown value of 'combineType': " + combineType );
        }
        this.combineType = combineType;
    }

    /**
     * Applies the data labels to all contained plots. Therefor the data labels
     * must be set in the datasets before this method is called.
     * 
     * @param chart the chart to apply the labels to
     * @see com.inet.report.chart.style.Plot2#applyLabels(com.inet.report.JFreeChartElement)
     */
    @Override
    public void applyLabels( JFreeChartElement chart )
    {
        // apply labels to all contained plots
        for( int i = 0; i < size(); i++ )
        {
            // Every sub-plot writes its own header title, so the header is cleared only after the
            // loop. Otherwise the last plot's title would remain.
            getPlot( i ).applyLabels( chart );
        }
        // the current head title is not from any plot, clean it
        ChartDrawer.setTitle( chart.getHeader(), "" ); //$NON-NLS-1$
    }

    /**
     * This stores the plot definition into a XML. The combine type is stored
     * as attribute and all contained plots as child elements.
     * 
     * @param out stream to export to
     * @param indent number of indent tabs
     */
    @Override
    public void writeXml( PrintWriter out, int indent )
    {
        // The post-increment gives the outer tag the caller's indent, while the sub-plots are
        // written one level deeper.
        String tabs = ReportHelper.getIndent( indent++ );

        StringBuilder sb = new StringBuilder();
        // Only the combine type is stored as an attribute. The plots follow as child elements in
        // list order.
        ChartXmlUtil.appendAttribute( sb, "type", String.valueOf( getCombineType() ) );
        ChartXmlUtil.writeTag( out, tabs, COMBINED_PLOT_TAG, sb, false );
        for( int i = 0; i < plots.size(); i++ )
        {
            plots.get( i ).writeXml( out, indent );
        }
        ChartXmlUtil.writeTag( out, tabs, COMBINED_PLOT_TAG, null, true );
    }

    @Override
    public List getSeries()
    {
        // Collects the series of all sub-plots, in plot order, into a new list.
        List series = new ArrayList();
        for( int i = 0; i < size(); i++ )
        {
            if( getPlot( i ) != null )
            {
                series.addAll( getPlot( i ).getSeries() );
            }
        }
        return series;
    }

    /**
     * This reads the plot definition from a XML document. Every contained plot
     * is created from its style name and reads its own definition.
     * 
     * @param root XML node with stored definition
     * @param chart the chart the plot belongs to
     */
    @Override
    public void readXml( Element root, JFreeChartElement chart )
    {
        // An empty attribute keeps the current type. A non-numeric or unknown value throws here,
        // because this is outside the per-child try block.
        String value = root.getAttribute( "type" );
        if( value.length() > 0 )
        {
            setCombineType( Integer.parseInt( value ) );
        }
        NodeList list = root.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            if( !( list.item( i ) instanceof Element ) )
            {
                continue;
            }
            Element e = (Element)list.item( i );
            // Each child is parsed in its own try block. An IllegalArgumentException for one Plot,
            // including NumberFormatException, is logged, and the remaining children are still
            // read.
            try
            {
                if( e.getNodeName().equals( "Plot" ) )
                {
                    String name = e.getAttribute( "style" );
                    AbstractCategoryPlot plot = null;
                    if( name.length() > 0 )
                    {
                        ChartStyle type = ChartXmlUtil.findType( name );
                        // The plot is added before it reads its content, so the family check uses
                        // only the style named in the attribute.
                        plot = type.createPlot();
                        addPlot( plot );
                    }
                    else
                    {
                        throw new IllegalArgumentException( "Chart style name missing." );
                    }
                    if( plot != null )
                    {
                        plot.readXml( e, chart );
                    }
                    else
                    {
                        throw new IllegalArgumentException( "Reading sub plot failed." );
                    }
                }
            }
            catch( IllegalArgumentException ea )
            {
                ReportHelper.error( "Parsing Chart2 failed!" ); //$NON-NLS-1$
                ReportHelper.error( ea );
            }
        }
    }

    @Override
    public Dataset2 getLegend()
    {
        // A combined plot has no legend dataset of its own and always returns null.
        return null;
    }
}
