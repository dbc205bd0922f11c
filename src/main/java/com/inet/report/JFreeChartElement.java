package com.inet.report;

import com.inet.classloader.ClassLoaderManager;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.ChartLegend;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.TaggedContentReader;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.style.AbstractCategoryPlot;
import com.inet.report.chart.style.BarPlot;
import com.inet.report.chart.style.BarStyle;
import com.inet.report.chart.style.Chart3DStyle;
import com.inet.report.chart.style.ChartStyle;
import com.inet.report.chart.style.CombinedPlot;
import com.inet.report.chart.style.Plot2;
import com.inet.report.chart.style.StockStyle;
import com.inet.report.export.ReportParser;
import com.inet.report.export.ReportTag;
import com.inet.report.export.ResourceStore;
import com.inet.report.export.XmlElementException;
import com.inet.report.font2.RtlGraphics;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jfree.JCommon;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Report element that draws a chart with JFreeChart.
 * Holds the plot, the titles and the legend of the chart.
 */
public class JFreeChartElement extends ReportElement implements ValueHolder, CellLineFormat
{
    /** Default chart style. */
    public final static ChartStyle defaultStyle = BarStyle.BAR2D;

    /** XML tag orientation key */
    private static final String orientationKey = "Orientation";

    /**
     * Font name shared by the three default title styles.
     */
    public static final String defaultFontName = "SansSerif";

    public static final ChartTitle headerStyle = new ChartTitle( new Font( defaultFontName, Font.ITALIC, 18 ), 0xFF );

    public static final ChartTitle subtitleStyle = new ChartTitle( new Font( defaultFontName, Font.BOLD, 14 ), 0xFF0000 );

    public static final ChartTitle footnoteStyle = new ChartTitle( new Font( defaultFontName, Font.ITALIC, 12 ), 0x0 );

    /** Defines the plot orientation as {@link #getPlotOrientation() vertical}. */
    public static final String ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";

    /** Defines the plot orientation as {@link #getPlotOrientation() horizontal}. */
    public static final String ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    /**
     * Must equal the name reported by the bundled chart library; see checkJFreeChart().
     */
    private static final String NAME = "JFreeChart";

    /** The version org.jfree:jfreechart 1.0.19 reports in its project info. */
    private static final String VERSION = "1.0.18";

    /**
     * Set only at the end of a fully successful check. A failing check is therefore repeated on
     * every draw call.
     */
    private static boolean jfreeChartChecked = false;

    private String plotOrientation;

    private Plot2 plot;

    private ChartTitle header;

    private ChartTitle subtitle;

    private ChartTitle footnote;

    private ChartLegend legend;

    /**
     * Not serialized; set by loadFromReader.
     */
    private transient ReportXmlReader parentContext;

    private HashMap<Comparable<?>, Color> colorMap;

    private int idCounter;

    /**
     * Create a chart element with a default style {@link #defaultStyle}.
     */
    JFreeChartElement( ReportContainer container, ReportEngine engine )
    {
        this( defaultStyle, container, engine );
    }

    /**
     * Creates a chart element with a specified style.
     *
     * @param style the style of the chart
     * @param container a container this element will be added to
     */
    JFreeChartElement( ChartStyle style, ReportContainer container, ReportEngine engine )
    {
        super( 42, engine.reportData, container );
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }

        // Vertical is the default, and writeProperties relies on this by omitting it.
        plotOrientation = ORIENTATION_VERTICAL;
        plot = style.createPlot();

        // The static styles stay the reference for writeProperties, which writes only titles that
        // differ from them.
        header = headerStyle.copy();
        subtitle = subtitleStyle.copy();
        footnote = footnoteStyle.copy();
        legend = new ChartLegend();

        // Stock and 3D styles start with legend placement NONE.
        boolean handleAsThreeRolled = style instanceof StockStyle || style instanceof Chart3DStyle;
        if( handleAsThreeRolled )
        {
            // these styles are drawn without a legend
            legend.setPlacement( LegendPlacement.NONE );
        }
    }

    ReportXmlReader getParentContext()
    {
        return parentContext;
    }

    /**
     * Get the plot orientation.
     *
     * @return The orientation, one of the constants {@link #ORIENTATION_HORIZONTAL}
     *            or {@link #ORIENTATION_VERTICAL}.
     */
    public String getPlotOrientation()
    {
        return plotOrientation;
    }

    /**
     * Set the plot orientation.
     *
     * @param plotOrientation the orientation, one of the constants {@link #ORIENTATION_HORIZONTAL}
     *            or {@link #ORIENTATION_VERTICAL}.
     */
    public void setPlotOrientation( String plotOrientation )
    {
        if( plotOrientation == null )
        {
            throw ChartUtils.nullParameterException( "plotOrientation" );
        }
        // Only the two orientation constants are accepted; any other string throws
        // IllegalArgumentException.
        if( !( plotOrientation.equals( ORIENTATION_HORIZONTAL ) || plotOrientation.equals( ORIENTATION_VERTICAL ) ) )
        {
            throw new IllegalArgumentException( "Wrong plot orientation: " + plotOrientation );
        }
        this.plotOrientation = plotOrientation;
    }

    /**
     * Get the header.
     *
     * @return The header.
     */
    public ChartTitle getHeader()
    {
        return header;
    }

    /**
     * Setting the header object.
     *
     * @param headerTitle the header object
     */
    public void setHeader( ChartTitle headerTitle )
    {
        if( headerTitle == null )
        {
            throw ChartUtils.nullParameterException( "headerTitle" );
        }
        // The setters reject null, so the titles, legend and plot are never set to null through
        // them.
        this.header = headerTitle;
    }

    /**
     * Get the sub title.
     *
     * @return The sub title.
     */
    public ChartTitle getSubtitle()
    {
        return subtitle;
    }

    /**
     * Set the sub title information.
     *
     * @param subtitle the Sub title object.
     */
    public void setSubtitle( ChartTitle subtitle )
    {
        if( subtitle == null )
        {
            throw ChartUtils.nullParameterException( "subtitle" );
        }
        this.subtitle = subtitle;
    }

    /**
     * Get the footnote information.
     *
     * @return The footnote information.
     */
    public ChartTitle getFootnote()
    {
        return footnote;
    }

    /**
     * Set the footnote information.
     *
     * @param footnote The footnote object.
     */
    public void setFootnote( ChartTitle footnote )
    {
        if( footnote == null )
        {
            throw ChartUtils.nullParameterException( "footnote" );
        }
        this.footnote = footnote;
    }

    /**
     * Returns the plot that defines the chart and its properties.
     *
     * @return plot the plot data.
     * @see #setPlot(Plot2)
     */
    public Plot2 getPlot()
    {
        return plot;
    }

    /**
     * Sets the plot that defines the chart and refreshes the child links.
     *
     * @param plot the plot of the chart
     */
    public void setPlot( Plot2 plot )
    {
        if( plot == null )
        {
            throw ChartUtils.nullParameterException( "plot" );
        }
        this.plot = plot;
        // Runs exit() and enter() so the items of the new plot are linked to this element.
        refreshChildLinks();
    }

    /**
     * Returns the legend.
     *
     * @return Returns the legend
     */
    public ChartLegend getLegend()
    {
        return legend;
    }

    /**
     * Sets the legend.
     *
     * @param legend Legend
     */
    public void setLegend( ChartLegend legend )
    {
        if( legend == null )
        {
            throw ChartUtils.nullParameterException( "legend" );
        }
        this.legend = legend;
    }

    /**
     * Draws the chart with the given datasets into the given bounds.
     */
    void drawWithDatasets( Graphics2D g2, Dataset[] datasets, Rectangle2D bounds )
    {
        ChartDrawer drawer = null;
        try
        {
            // throws a exception if checkJFreeChart() fails
            checkJFreeChart();
            // creates a chart
            drawer = new ChartDrawer( this );
            drawer.setData( Boolean.valueOf( isValid() ), datasets );
        }
        catch( ReportException2 ex )
        {
            // The error is only logged here; no exception reaches the caller of drawWithDatasets.
            g2.dispose();
            ReportHelper.error( ex );
        }

        if( drawer != null )
        {
            drawChartArea( g2, bounds, true, drawer );
        }
    }

    /**
     * Draws the chart into the area of this element.
     */
    void draw( Graphics2D g2 ) throws ReportException2
    {
        try
        {
            // throws a exception if checkJFreeChart() fails
            checkJFreeChart();
        }
        catch( ReportException2 ex )
        {
            // The context is disposed before rethrowing, so the caller must not draw on g2 after
            // this failure.
            g2.dispose(); // dispose graphics context
            throw ex;
        }

        ChartDrawer drawer = new ChartDrawer( this );

        drawChartArea( g2, null, false, drawer );
        ReportHelper.logMemory( "JFreeChart end" );
    }

    /**
     * Always disposes g2 in the finally block, so callers must not use the graphics context
     * afterwards. UnsupportedRenderException is rethrown. Every other Throwable is only logged and
     * sets the report's file key.
     */
    private void drawChartArea( Graphics2D g2, Rectangle2D bounds, boolean keepTitles, ChartDrawer drawer )
        throws BaseGraphics.UnsupportedRenderException
    {
        try
        {
            // The layout is refreshed only for valid data, but the chart is drawn either way.
            if( isValid() )
            {
                if( keepTitles )
                {
                    refreshLayout();
                }
                else
                {
                    refreshLayoutNoTitles();
                }
            }
            Rectangle2D bnds;
            // Explicit bounds are used as given, without clip or translation.
            if( bounds != null )
            {
                bnds = bounds;
            }
            else
            {
                // use a shape instead of a Rectangle2D as clip
                if( g2 instanceof BaseGraphics )
                {
                    // Translates to the element's position including margins and offsets, divided
                    // by 15. For example, x = 1500 with zero margin and offset gives a translation
                    // of 100.0.
                    AffineTransform transform = AffineTransform.getTranslateInstance( ( x + owner.getDataContext().getMarginLeft() + owner.getOffsetX() ) / 15.0, ( y + owner.getDataContext().getMarginTop() + owner.getOffsetY() ) / 15.0 );

                    BaseGraphics bg = (BaseGraphics)g2;
                    Shape shape = new Rectangle2D.Double( 0, 0, getWidth() / 15.0, getHeight() / 15.0 );
                    // A native BaseGraphics keeps the clip at the origin and gets no transform.
                    // Otherwise the clip shape and the graphics are both moved to the element
                    // position.
                    if( !bg.isNative() )
                    {
                        shape = transform.createTransformedShape( shape );
                        bg.transform( transform ); // apply transformations for the drawing
                    }
                    bg.setBaseClip( shape );

                }

                // The bounds always start at 0,0 because any translation has already been applied
                // to the graphics.
                bnds = new Rectangle2D.Double( 0, 0, getWidth() / 15.0, getHeight() / 15.0 );
            }
            if( owner.isRTL() )
            {
                // The RTL wrapper takes the width of bnds, so it must come after bnds is set.
                g2 = new RtlGraphics( g2, bnds.getWidth() );
            }
            drawer.draw( g2, bnds );

        }
        catch( BaseGraphics.UnsupportedRenderException e )
        {
            throw e;
        }
        catch( Throwable t )
        {
            String errMsg = Messages.getMsg( "UsingChartFailed" );
            super.getReportContext().setFileKey( errMsg );
            ReportHelper.error( errMsg );

            ReportHelper.error( t );
        }
        finally
        {
            g2.dispose();
            g2 = null;
        }
    }

    /**
     * Checks whether the data of the plot is valid.
     *
     * @return true if the data of the plot is valid
     */
    private boolean isValid()
    {
        // Only category plots and combined plots can be valid; every other plot type yields false.
        // A category plot needs a legend dataset whose validate() returns an empty string.
        if( getPlot() instanceof AbstractCategoryPlot )
        {
            AbstractCategoryPlot cplot = (AbstractCategoryPlot)getPlot();
            if( getPlot().getLegend() != null )
            {
                return getPlot().getLegend().validate( cplot.getStyle() ).length() == 0;
            }
            return false;
        }
        else if( getPlot() instanceof CombinedPlot )
        {
            CombinedPlot plot = (CombinedPlot)getPlot();
            // Every sub plot needs a non-null dataset that validates to an empty string. A
            // combined plot with no sub plots counts as valid.
            for( int i = 0; i < plot.size(); i++ )
            {
                AbstractCategoryPlot cplot = plot.getPlot( i );
                Dataset2 dataset2 = cplot.getLegend();
                if( dataset2 == null || dataset2.validate( cplot.getStyle() ).length() != 0 )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refreshes the plot and the subtitle text.
     * @see #refreshLayout()
     */
    public void refreshLayoutNoTitles()
    {
        plot.applyLabels( this );
        // Same as refreshLayout() except that the summary text is requested with false.
        ChartDrawer.setTitle( subtitle, SummaryChartUtil.getSummaryValueText( this, false ) );
    }

    /**
     * Refreshes the plot and the subtitle text.
     */
    private void refreshLayout()
    {
        plot.applyLabels( this );
        ChartDrawer.setTitle( subtitle, SummaryChartUtil.getSummaryValueText( this, true ) );
    }

    /**
     * Returns the texts of the chart in the locale of the report.
     *
     * @return the resource bundle
     */
    public ResourceBundle getResourceBundle()
    {
        Locale locale = getLocale();
        return ResourceBundle.getBundle( "com.inet.report.chart.LanguageResources", locale != null ? locale : Locale.getDefault() );
    }

    /**
     * Returns the locale of the report.
     *
     * @return the locale
     */
    public Locale getLocale()
    {
        return getReportContext().reportData.locale;
    }

    /**
     * Returns the color map, created on first use.
     *
     * @return the color map.
     */
    HashMap<Comparable<?>, Color> getColorMap()
    {
        // Created on first use, so an element that never asks for colors holds no map.
        if( colorMap == null )
        {
            colorMap = new HashMap<>();
        }
        return colorMap;
    }

    /**
     * Returns the next index and increments the counter.
     *
     * @return identifier
     */
    int nextIndex()
    {
        // Post-increment: the first call returns 0.
        return idCounter++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void renameFormulaField( String oldName, String newName, Datasource ds ) throws ReportException2
    {
        // ReportField items propagate the rename and AreaPairRenderer items replace their field
        // references. super runs last.
        List items = collectItems();
        for( int i = 0; i < items.size(); i++ )
        {
            if( items.get( i ) instanceof ReportField )
            {
                ( (ReportField)items.get( i ) ).propagateChange( oldName, newName, ds );
            }
            else if( items.get( i ) instanceof AreaPairRenderer )
            {
                ( (AreaPairRenderer)items.get( i ) ).replaceFieldReferences( oldName, newName, ds );
            }
        }
        super.renameFormulaField( oldName, newName, ds );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PropertyFormula> getFormulas()
    {
        // Adds to the list returned by super, then sets propertyObject on every entry, including
        // the inherited ones.
        List<PropertyFormula> pfs = super.getFormulas();
        List items = collectItems();
        for( Object item : items )
        {
            // Only property formulas of type 3 are taken directly from the items.
            if( item instanceof PropertyFormula && ( (PropertyFormula)item ).getFormulaType() == 3 )
            {
                pfs.add( (PropertyFormula)item );
            }
            else if( item instanceof AreaPairRenderer )
            {
                // Each AreaPairRenderer contributes its sort direction formula, its group name
                // formula and one formula per value range.
                AreaPairRenderer pH1 = (AreaPairRenderer)item;
                pfs.add( pH1.getSortDirectionFormula() );
                pfs.add( pH1.getGroupNameFormula() );
                ValueRangeList data = pH1.getValueRanges();
                if( data != null && data.getCount() > 0 )
                {
                    for( int j = 0; j < data.getCount(); j++ )
                    {
                        pfs.add( data.getFormula( j ) );
                    }
                }
            }
        }

        for( PropertyFormula pf : pfs )
        {
            pf.propertyObject = this;
        }

        return pfs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exit()
    {
        super.exit();
        List items = collectItems();
        for( int i = 0; i < items.size(); i++ )
        {
            if( items.get( i ) instanceof SectionItem )
            {
                SectionItem item = (SectionItem)items.get( i );
                // SummaryField and AreaPairRenderer items never get this element as parent.
                // enter() skips the same types, so parent links stay symmetric.
                if( !( item instanceof SummaryField ) && !( item instanceof AreaPairRenderer ) )
                {
                    item.removeParent( this );
                }
                // Nested containers are exited recursively.
                if( item instanceof SectionContainer )
                {
                    ( (SectionContainer)items.get( i ) ).exit();
                }
            }
            // The formulas of value range lists are exited as well.
            if( items.get( i ) instanceof ValueRangeList )
            {
                ValueRangeList data = (ValueRangeList)items.get( i );
                for( int j = 0; j < data.getCount(); j++ )
                {
                    data.getFormula( j ).exit();
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enter()
    {
        super.enter();
        List items = collectItems();
        for( int i = 0; i < items.size(); i++ )
        {
            if( items.get( i ) instanceof SectionItem )
            {
                SectionItem item = (SectionItem)items.get( i );
                if( !( item instanceof SummaryField ) && !( item instanceof AreaPairRenderer ) )
                {
                    // Mirrors exit(): the same item types get this element as parent, and nested
                    // containers are entered.
                    item.addParent( this );
                }
                if( item instanceof SectionContainer )
                {
                    ( (SectionContainer)items.get( i ) ).enter();
                }
            }
        }
    }

    /**
     * Removes and adds again the links to all sub items.
     */
    public void refreshChildLinks()
    {
        // exit() must run before enter() so links are not added twice.
        exit();
        enter();
    }

    /**
     * Collects all sub items.
     *
     * @return list with the sub items of the plot and the titles of this element
     */
    private List<Object> collectItems()
    {
        List result = new ArrayList();
        if( getPlot() != null )
        {
            result = getPlot().getSeries();
        }
        // add title formulas
        ChartTitle[] titles = new ChartTitle[]{ getHeader(), getSubtitle(), getFootnote() };
        for( ChartTitle title : titles )
        {
            if( title != null && title.getChartTitle() != null )
            {
                result.add( title.getChartTitle() );
            }
        }
        return result;
    }

    @Override
    void writeXml( PrintWriter out, int indent )
    {
        String prismaHeadaers = ReportHelper.getIndent( indent );
        indent++;

        out.print( prismaHeadaers + "<Element" + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + ReportXmlWriter.buildAttribute( "subtype", "extended" ) + getPositionAttributes() + ">" + "\n" );
        writeProperties( out, indent );
        writeCommonProperties( out, indent, defaultProperties );
        writeBorderProperties( out, indent, defaultProperties );
        writeHyperlinkProperties( out, indent );

        out.print( prismaHeadaers + "<" + "/" + "Element" + ">" + "\n" );
    }

    /**
     * Write element properties
     *
     * @param out the print writer
     * @param indent indentation length
     */
    private void writeProperties( PrintWriter out, int indent )
    {
        String prismaHeadaers = ReportHelper.getIndent( indent );
        indent++;
        StringBuilder sb = new StringBuilder();
        // The orientation is written only when horizontal. On reading, a missing Orientation
        // element leaves the vertical default from the constructor.
        if( getPlotOrientation().equals( ORIENTATION_HORIZONTAL ) )
        {
            ChartXmlUtil.appendValueElement( sb, indent, orientationKey, getPlotOrientation() );
        }
        // A title is written only when its appearance differs from the matching static style.
        // Reading matches by tag name, so the write order is not significant.
        if( !header.isSameAppearance( headerStyle ) )
        {
            header.writeXml( sb, "Header", indent );
        }
        if( !footnote.isSameAppearance( footnoteStyle ) )
        {
            footnote.writeXml( sb, "Footnote", indent );
        }
        if( !subtitle.isSameAppearance( subtitleStyle ) )
        {
            subtitle.writeXml( sb, "Subtitle", indent );
        }
        // Title XML is buffered in sb so it follows the opening Chart2Properties tag. The legend
        // and plot are written directly after it.
        ChartXmlUtil.writeTag( out, prismaHeadaers, "Chart2Properties", null, false );
        if( sb.length() > 0 )
        {
            out.print( sb.toString() );
        }
        this.legend.writeXml( out, indent );
        this.plot.writeXml( out, indent );
        ChartXmlUtil.writeTag( out, prismaHeadaers, "Chart2Properties", null, true );
    }

    /**
     * Reads the chart properties from the report XML.
     *
     * @param reader the report reader. it should be positioned before the Chart2Properties start.
     */
    void loadFromReader( BufferedReader reader, ReportXmlReader xmlReader )
    {
        // The reader context is stored even when parsing below fails.
        this.parentContext = xmlReader;
        DocumentBuilderFactory docBuilderFactory = ReportHelper.getDocumentBuilderFactory();
        DocumentBuilder docBuilder;
        Document doc = null;
        TaggedContentReader chartPropertiesReader = new TaggedContentReader( "Chart2Properties" );
        try
        {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse( new InputSource( chartPropertiesReader.readWrapped( reader ) ) );
        }
        catch( SAXException ex )
        {
            // On any read or parse error the element keeps its current settings and parsing stops.
            ReportHelper.error( "Exception was occurs while parsing chart XML." );
            ReportHelper.printStackTrace( ex );
            return;
        }
        catch( IOException ex )
        {
            ReportHelper.error( "Exception was occurs while reading chart XML." );
            ReportHelper.printStackTrace( ex );
            return;
        }
        catch( ParserConfigurationException ex )
        {
            ReportHelper.error( "Exception was occurs while parsing chart XML by wrong parser configuration." );
            ReportHelper.printStackTrace( ex );
            return;
        }
        Element tag = doc.getDocumentElement();

        parseChildren( tag );
    }

    /**
     * Parse XML based chart definition.
     * @param tag node of {@code Element} tag
     */
    void parseChildren( Node tag )
    {
        NodeList children = tag.getChildNodes();

        // Non-element nodes are skipped and unknown tag names are ignored. Each element has its
        // own try block, so an IllegalArgumentException skips only that element.
        for( int i1 = 0; i1 < children.getLength(); i1++ )
        {
            if( children.item( i1 ) instanceof Element )
            {
                Element e = (Element)children.item( i1 );
                try
                {

                    if( e.getNodeName().equals( orientationKey ) )
                    {
                        // An Orientation value other than the two constants is ignored.
                        if( e.getAttribute( "value" ).equals( ORIENTATION_HORIZONTAL ) )
                        {
                            setPlotOrientation( ORIENTATION_HORIZONTAL );
                        }
                        else if( e.getAttribute( "value" ).equals( ORIENTATION_VERTICAL ) )
                        {
                            setPlotOrientation( ORIENTATION_VERTICAL );
                        }
                    }
                    if( e.getNodeName().equals( "Header" ) )
                    {
                        getHeader().readXml( e, this );
                    }
                    if( e.getNodeName().equals( "Subtitle" ) )
                    {
                        getSubtitle().readXml( e, this );
                    }
                    if( e.getNodeName().equals( "Footnote" ) )
                    {
                        getFootnote().readXml( e, this );
                    }
                    if( e.getNodeName().equals( "Legend" ) )
                    {
                        getLegend().readXml( e );
                    }
                    if( e.getNodeName().equals( "Plot" ) )
                    {
                        String styleName = e.getAttribute( "style" );
                        // A Plot element must carry a style attribute; an empty one throws and is
                        // logged below.
                        if( styleName.length() > 0 )
                        {
                            // For the default bar style no new plot is created, and the current
                            // plot is read into.
                            if( !styleName.equals( BarPlot.DEFAULT_STYLE.toString() ) )
                            {
                                ChartStyle style = ChartXmlUtil.findType( styleName );
                                setPlot( style.createPlot() );
                            }
                            getPlot().readXml( e, this );
                        }
                        else
                        {
                            throw new IllegalArgumentException( "Chart style name missing." );
                        }
                    }
                    if( e.getNodeName().equals( "CombinedPlot" ) )
                    {
                        // A CombinedPlot element always replaces the current plot before its
                        // content is read.
                        final CombinedPlot plot = new CombinedPlot();
                        setPlot( plot );
                        plot.readXml( e, this );
                    }
                }
                catch( IllegalArgumentException e1 )
                {
                    ReportHelper.error( "Parsing Chart2 failed!" );
                    ReportHelper.error( e1 );
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDomCapture()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void handleNode( Node node, Map<String, Object> additionalParams ) throws XmlElementException
    {
        // The first child is parsed as chart properties and removed. Any children left are handed
        // to the report parser as XML text.
        Node destWorkNode = node.getFirstChild();
        parseChildren( destWorkNode );
        node.removeChild( destWorkNode );
        //save remaining unsupported nodes:
        if( node.hasChildNodes() )
        {
            saveNodeAsXml( node );
        }
    }

    // passes the remaining nodes as XML text to the report parser
    private void saveNodeAsXml( Node node )
    {
        try
        {
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            trans.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            trans.setOutputProperty( OutputKeys.INDENT, "yes" );
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult( sw );
            DOMSource source = new DOMSource( node );
            trans.transform( source, result );
            String txt = sw.toString();
            String elementName = ReportTag.Element.name();
            if( elementName.equals( node.getNodeName() ) )
            {
                // For an Element node the text up to the first '>' is replaced by a generated
                // start tag, so the original attributes are dropped. For example, `<Element
                // type="x">rest` becomes tag("Element") + "rest".
                int lastTagPos = txt.indexOf( ">" );
                if( lastTagPos > 0 )
                {
                    txt = ResourceStore.tag( elementName ) + txt.substring( lastTagPos + 1 );
                }
            }
            ReportParser parser = new ReportParser();
            // getBytes() encodes with the platform default charset.
            parser.parseReport( this, ReportTag.Element, txt.getBytes() );
        }
        catch( TransformerException | ReportException2 e )
        {
            // Only a message is logged; the exception itself is not passed on.
            ReportHelper.error( "Parsing Chart2 failed!" );
        }
    }

    /**
     * Checks whether the {@code JCommon} and {@code JFreeChart} libraries are available.
     *
     * @throws ReportException2 if the check fails the exception will be thrown.
     */
    private static void checkJFreeChart() throws ReportException2
    {
        // The checks run in a fixed order: the JCommon class must exist, then
        // org.jfree.chart.JFreeChart must exist and report exactly NAME and VERSION.
        if( jfreeChartChecked )
        {
            return;
        }
        // check JCommon
        try
        {
            ClassLoaderManager.classForName( "org.jfree.JCommon" );
        }
        catch( ClassNotFoundException ex )
        {
            throw ReportExceptions.create( ErrorCode.JCommonNotFound, ex );
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "JCommon: " + JCommon.INFO.getName() + " " + JCommon.INFO.getVersion() );
        }
        // check the required JFreeChart version
        try
        {
            ClassLoaderManager.classForName( "org.jfree.chart.JFreeChart" );
        }
        catch( ClassNotFoundException ex )
        {
            throw ReportExceptions.create( ErrorCode.JFreeChartCCNotFound, ex );
        }
        // Name and version must match exactly. Any other value throws JFreeChartWrongVersion, with
        // the found and expected values.
        if( JFreeChart.INFO.getName().equals( NAME ) && JFreeChart.INFO.getVersion().equals( VERSION ) )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "The required version of JFreeChart found." );
            }
        }
        else
        {
            throw ReportExceptions.create( ErrorCode.JFreeChartWrongVersion, JFreeChart.INFO.getName(), JFreeChart.INFO.getVersion(), NAME, VERSION );
        }
        jfreeChartChecked = true;
    }


    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

}
