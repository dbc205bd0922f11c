package com.inet.report.chart.style;

import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import com.inet.lib.layout2.ColorUtils;
import com.inet.lib.collections.IntList;
import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.dataset.Dataset2;
import com.inet.report.chart.dataset.DatasetFactory;
import com.inet.report.chart.dataset.DatasetLabels;
import com.inet.report.chart.dataset.RecordDataset;
import com.inet.report.format.ReportFormat;

import java.awt.Color;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * PiePlotStyle describes the layout settings of a pie chart.
 *
 */
public class PiePlotStyle extends AbstractCategoryPlot
{

    private static final String ITEM_LABEL_BACKGROUND_TAG = "ItemLabelBackground";

    private static final String ITEM_LABEL_GAP_TAG = "ItemLabelGap";

    /**
     * The misspelled tag is still accepted when reading; writing always uses
     * ITEM_LABEL_OUTLINE_TAG.
     */
    private static final String ITEM_LABEL_OUTLINE_OLD_TAG = "ItemLabeOutline";

    private static final String ITEM_LABEL_OUTLINE_TAG = "ItemLabelOutline";

    private static final String DRAW_ITEM_LABEL_OUTLINE_TAG = "DrawItemLabelOutline";

    private static final String IGNORE_ZERO_VALUES_TAG = "IgnoreZeroValues";

    private static final String ROTATION_ANGLE_TAG = "RotationAngle";

    private static final String SECTION_INDEX_TAG = "SectionIndex";

    private static final String SECTION_INDEXES_TAG = "SectionIndexes";

    private static final String EXPAND_PERCENT_TAG = "ExpandPercent";

    /**
     * Default style of pie charts.
     */
    public static final PieStyle2 DEFAULT_STYLE = PieStyle2.PIE2D;

    /**
     * Default rotation angle.
     */
    public static final double DEFAULT_ROTATION_ANGLE = 90;

    /**
     * Default gap between the item labels.
     */
    public static final double DEFAULT_ITEM_LABEL_GAP = 0.05;

    /**
     * Default background color of item labels.
     */
    public static final int DEFAULT_ITEM_LABEL_BACKGROUND = ColorUtils.toPackedColor( new Color( 0xFFFFC0 ) );

    /**
     * No outline style.
     */
    public static final int OUTLINE_STYLE_NONE = 0;

    /**
     * Solid outline style.
     */
    public static final int OUTLINE_STYLE_SOLID = 1;

    /**
     * Default outline width of item labels.
     */
    public static final int DEFAULT_OUTLINE_WIDTH2 = 20;

    /**
     * Minimum expand percent.
     */
    public static final double MIN_EXPAND_PERCENT = 0.1;

    private PieStyle2 style;

    private RecordDataset dataset;

    private boolean ignoreZeroValues;

    private double rotationAngle;

    private double itemLabelGap;

    private int itemLabelBackground;

    private int itemLabelOutlineColor;

    private int itemLabelOutlineStyle;

    private int itemLabelOutlineWidth;

    private boolean drawItemLabelOutline;

    private PieLegendLayout legendLayout;

    private int[] sectionIndexes;

    private double expandPercent;

    /**
     * Creates a new default instance.
     */
    public PiePlotStyle()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a new instance.
     * 
     * @param style the style of the pie chart.
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public PiePlotStyle( PieStyle2 style )
    {
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
        setOutlineColor( AbstractCategoryPlot.DEFAULT_OUTLINE_COLOR );
        rotationAngle = DEFAULT_ROTATION_ANGLE;
        itemLabelGap = DEFAULT_ITEM_LABEL_GAP;
        itemLabelBackground = DEFAULT_ITEM_LABEL_BACKGROUND;
        // buildXmlContent compares the outline color with 0, so this default must stay 0.
        itemLabelOutlineColor = 0x000000;
        itemLabelOutlineStyle = OUTLINE_STYLE_SOLID;
        itemLabelOutlineWidth = DEFAULT_OUTLINE_WIDTH2;
        drawItemLabelOutline = true;
        ignoreZeroValues = false;
        legendLayout = PieLegendLayout.SHOW_LABEL;
        // An empty array means no exploded sections. buildXmlContent then writes neither the
        // indexes nor the expand percent.
        sectionIndexes = new int[0];
        expandPercent = MIN_EXPAND_PERCENT;
    }

    /**
     * Returns the dataset which is displayed in the legend.
     * 
     * @return the legend dataset.
     */
    @Override
    public Dataset2 getLegend()
    {
        // Null until setDataset or readXml supplies a dataset; applyLabels and writeExtra check
        // for that.
        return dataset;
    }

    /**
     * Set the {@link com.inet.report.chart.dataset.RecordDataset} which is used for the plot.
     * 
     * @param dataset Dataset to render
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public void setDataset( RecordDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartUtils.nullParameterException( "dataset" );
        }
        this.dataset = dataset;
        // Listeners are notified only after the new dataset has been assigned.
        this.dataset.notifyChanged();
    }

    /**
     * Returns the style used to render the chart.
     * 
     * @return Returns the PieStyle.
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Sets the style of the pie chart.
     * 
     * @param style the pie chart style.
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public void setStyle( PieStyle2 style )
    {
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
    }

    /**
     * Returns true if the legend and label for all zero values of the current dataset should not be displayed.
     * 
     * @return Returns the ignoreZeroValues.
     */
    public boolean isIgnoreZeroValues()
    {
        return ignoreZeroValues;
    }

    /**
     * If true indicates that the values of zero should not be displayed in the legend and labels of the current
     * dataset.
     * 
     * @param ignoreZeroValues The ignoreZeroValues to set.
     */
    public void setIgnoreZeroValues( boolean ignoreZeroValues )
    {
        this.ignoreZeroValues = ignoreZeroValues;
    }

    /**
     * The start rotation angle of the pie chart.
     * 
     * @return the angle.
     */
    public double getRotationAngle()
    {
        return rotationAngle;
    }

    /**
     * Sets the start rotation angle of the pie chart.
     * 
     * @param rotationAngle the angle.
     */
    public void setRotationAngle( double rotationAngle )
    {
        this.rotationAngle = rotationAngle;
    }

    /**
     * The gap between the item labels (and their connecting lines) around the pie chart. Values are from the range
     * <code>[0, 0.49]</code>.
     * 
     * @return the gap.
     */
    public double getItemLabelGap()
    {
        return itemLabelGap;
    }

    /**
     * Sets the item label gap of the pie chart.
     * 
     * @param gap the gap.
     * @throws IllegalArgumentException if <code>gap < 0</code>.
     */
    public void setItemLabelGap( double gap )
    {
        // Negative values throw, and values above 0.49 are clamped: 0.6 is stored as 0.49.
        if( gap < 0d )
        {
            throw new IllegalArgumentException( "The gap is less than zero." );
        }
        if( gap > 0.49d )
        {
            gap = 0.49d;
        }
        this.itemLabelGap = gap;
    }

    /**
     * Returns true if an outline for each item label should be drawn.
     * 
     * @return true if an outline for each item label should be drawn.
     */
    public boolean isDrawItemLabelOutline()
    {
        return drawItemLabelOutline;
    }

    /**
     * Sets the fact if an outline for each item label should be drawn.
     * 
     * @param drawItemLabelOutline the fact.
     */
    public void setDrawItemLabelOutline( boolean drawItemLabelOutline )
    {
        this.drawItemLabelOutline = drawItemLabelOutline;
    }

    /**
     * Returns the fill color for an item label.
     * 
     * @return the fill color.
     */
    public int getItemLabelBackground()
    {
        return itemLabelBackground;
    }

    /**
     * Set the fill color of an item label.
     * 
     * @param itemLabelBackground the background color.
     */
    public void setItemLabelBackground( int itemLabelBackground )
    {
        this.itemLabelBackground = itemLabelBackground;
    }

    /**
     * Returns the stroke's color of item labels.
     * 
     * @return the color in packed format.
     * @see com.inet.lib.layout2.ColorUtils
     */
    public int getItemLabelOutlineColor()
    {
        return itemLabelOutlineColor;
    }

    /**
     * Sets the stroke's color of item labels.
     * 
     * @param outlineColor the color in packed format.
     * @throws IllegalArgumentException if the passed color is the no color value {@code -1}.
     * @see com.inet.lib.layout2.ColorUtils
     */
    public void setItemLabelOutlineColor( int outlineColor )
    {
        // -1 is reserved as the no-color value and cannot be used as an outline color.
        if( outlineColor == -1 )
        {
            throw ChartUtils.noColorException( "outlineColor" );
        }
        this.itemLabelOutlineColor = outlineColor;
    }

    /**
     * Returns the outline style of item labels, for example <code>OUTLINE_STYLE_NONE</code> or
     * <code>OUTLINE_STYLE_SOLID</code>.
     * 
     * @return the outline style.
     */
    public int getItemLabelOutlineStyle()
    {
        return itemLabelOutlineStyle;
    }

    /**
     * Sets the outline style of item labels.
     * 
     * @param outlineStyle the style.
     */
    public void setItemLabelOutlineStyle( int outlineStyle )
    {
        // This setter does not validate; readXml maps unknown stored styles to
        // OUTLINE_STYLE_SOLID.
        this.itemLabelOutlineStyle = outlineStyle;
    }

    /**
     * Returns the outline width of item labels.
     * 
     * @return the outline width.
     */
    public int getItemLabelOutlineWidth()
    {
        return itemLabelOutlineWidth;
    }

    /**
     * Sets the outline width of item labels.
     * 
     * @param outlineWidth the width.
     * @throws IllegalArgumentException if the width is less than 1.
     */
    public void setItemLabelOutlineWidth( int outlineWidth )
    {
        if( outlineWidth < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'itemLabelOutlineWidth' should be greater zero." );
        }
        this.itemLabelOutlineWidth = outlineWidth;
    }

    /**
     * Returns the legend layout of the pie chart.
     * 
     * @return the layout.
     */
    public PieLegendLayout getLegendLayout()
    {
        return legendLayout;
    }

    /**
     * Sets the legend layout of the pie chart.
     * 
     * @param layout the layout.
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public void setLegendLayout( PieLegendLayout layout )
    {
        if( layout == null )
        {
            throw ChartUtils.nullParameterException( "legendLayout" );
        }
        this.legendLayout = layout;
    }

    /**
     * Returns a copy of the array with the indexes of the exploded sections.
     * 
     * @return the array with section indexes.
     */
    public int[] getSectionIndexes()
    {
        return sectionIndexes.clone();
    }

    /**
     * Set the array with the indexes of the exploded sections. A copy of the array is stored.
     * 
     * @param index the array with section indexes.
     * @throws IllegalArgumentException if {@code null} is passed.
     */
    public void setSectionIndexes( int[] index )
    {
        if( index == null )
        {
            throw ChartUtils.nullParameterException( "sectionIndexes" );
        }
        this.sectionIndexes = index.clone();
    }

    /**
     * Returns the percent for explode out the sections from {@link #setSectionIndexes(int[])}.
     * 
     * @return the percent.
     */
    public double getExpandPercent()
    {
        return expandPercent;
    }

    /**
     * Sets the percent for explode out the sections from {@link #setSectionIndexes(int[])}. Values below
     * {@link #MIN_EXPAND_PERCENT} are raised to it.
     * 
     * @param percent the percent.
     * @throws IllegalArgumentException if parameter is less than zero.
     */
    public void setExpandPercent( double percent )
    {
        if( percent < 0.0 )
        {
            throw new IllegalArgumentException( "Parameter 'expandPercent' less than zero." );
        }
        // Zero and small values are raised, so 0.05 and 0.0 are both stored as 0.1.
        if( percent < MIN_EXPAND_PERCENT )
        {
            percent = MIN_EXPAND_PERCENT;
        }
        this.expandPercent = percent;
    }

    /**
     * Sets the first label of the legend dataset as title of the header of the given JFreeChartElement.
     * 
     * @param c the chart element.
     */
    @Override
    public void applyLabels( JFreeChartElement c )
    {
        if( getLegend() != null )
        {
            DatasetLabels labels = getLegend().getLabels();
            // The first label of the legend dataset becomes the header title; without a dataset
            // the title is left as it is.
            ChartDrawer.setTitle( c.getHeader(), labels.getText( 0 ) );
        }
    }

    /**
     * Create a label generator.
     * 
     * @param locale the locale to use for formatting label values.
     * @return the generator, or <code>null</code> if no labels will be displayed.
     */
    PieSectionLabelGenerator createLabelGenerator( Locale locale )
    {
        NumberFormat format = NumberFormat.getInstance( locale );
        // A NumberFormat plot format replaces the locale default after its own locale has been set
        // to the given one.
        if( getFormat() instanceof NumberFormat )
        {
            ReportFormat nformat2 = getFormat();
            nformat2.setLocale( locale );
            format = (NumberFormat)nformat2;
        }
        boolean percentFormat = ChartUtils.isPercentFormat( getFormat() );

        StandardPieSectionLabelGenerator labelGenerator = null;
        final StringBuilder labelPattern = new StringBuilder();
        // In the standard pie label pattern {0} is the section key, {1} the value and {2} the
        // percentage. A percent format therefore shows the percentage instead of the raw value.
        if( percentFormat )
        {
            labelPattern.append( "{2}" );
        }
        else
        {
            labelPattern.append( "{1}" );
        }

        if( isShowValue() )
        {
            if( isShowLabel() )
            {
                // With both label and value shown, the pattern becomes "{0}   {1}", or "{0}   {2}"
                // for a percent format.
                labelPattern.insert( 0, "{0}   " );
            }

            labelGenerator = new StandardPieSectionLabelGenerator( labelPattern.toString(), format, format );

        }
        else if( isShowLabel() )
        {
            labelGenerator = new StandardPieSectionLabelGenerator( "{0}", format, format );
        }
        // Null when neither value nor label is shown.
        return labelGenerator;
    }

    @Override
    protected StringBuilder buildXmlContent( int indent )
    {
        StringBuilder b = super.buildXmlContent( indent );
        // Each element is written only when it differs from the constructor default.
        if( getItemLabelBackground() != DEFAULT_ITEM_LABEL_BACKGROUND )
        {
            ChartXmlUtil.appendElementWithAttribute( b, indent, ITEM_LABEL_BACKGROUND_TAG, "value",
                String.valueOf( getItemLabelBackground() ) );
        }
        if( getItemLabelGap() != DEFAULT_ITEM_LABEL_GAP )
        {
            ChartXmlUtil.appendValueElement( b, indent, ITEM_LABEL_GAP_TAG, String.valueOf( getItemLabelGap() ) );
        }
        if( isDrawItemLabelOutline() == false )
        {
            ChartXmlUtil.appendValueElement( b, indent, DRAW_ITEM_LABEL_OUTLINE_TAG,
                String.valueOf( isDrawItemLabelOutline() ) );
        }
        // The three outline fields are written as one element as soon as any of them differs from
        // its default.
        if( getItemLabelOutlineColor() != 0
            || getItemLabelOutlineStyle() != OUTLINE_STYLE_SOLID
            || getItemLabelOutlineWidth() != DEFAULT_OUTLINE_WIDTH2 )
        {
            ChartXmlUtil.appendOutline( b, ITEM_LABEL_OUTLINE_TAG, indent, getItemLabelOutlineColor(),
                getItemLabelOutlineStyle(), getItemLabelOutlineWidth() );
        }
        if( isIgnoreZeroValues() )
        {
            ChartXmlUtil.appendValueElement( b, indent, IGNORE_ZERO_VALUES_TAG, String.valueOf( isIgnoreZeroValues() ) );
        }
        if( getLegendLayout().equals( PieLegendLayout.SHOW_LABEL ) == false )
        {
            b.append( getLegendLayout().toXml( indent ) );
        }
        if( getRotationAngle() != DEFAULT_ROTATION_ANGLE )
        {
            ChartXmlUtil.appendValueElement( b, indent, ROTATION_ANGLE_TAG, String.valueOf( getRotationAngle() ) );
        }
        // The expand percent is written only together with section indexes, so it is not stored
        // when there are no exploded sections.
        if( getSectionIndexes().length > 0 )
        {
            int[] sections = getSectionIndexes();
            ChartXmlUtil.appendTag( b, indent, SECTION_INDEXES_TAG, null, false );
            for( int i : sections )
            {
                ChartXmlUtil.appendValueElement( b, indent + 1, SECTION_INDEX_TAG, String.valueOf( i ) );
            }
            ChartXmlUtil.appendTag( b, indent, SECTION_INDEXES_TAG, null, true );
            ChartXmlUtil.appendValueElement( b, indent, EXPAND_PERCENT_TAG, String.valueOf( getExpandPercent() ) );
        }
        return b;
    }

    @Override
    protected void writeExtra( PrintWriter writer, int indent )
    {
        super.writeExtra( writer, indent );
        // hints: this plot has only one dataset
        indent++;
        if( getLegend() != null )
        {
            DatasetFactory.writeDataset( getLegend(), writer, indent );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXml( Element attributeToParse, JFreeChartElement c )
    {
        super.readXml( attributeToParse, c );
        NodeList nodes = attributeToParse.getChildNodes();
        for( int index = 0; index < nodes.getLength(); index++ )
        {
            if( nodes.item( index ) instanceof Element )
            {
                Element currentElement = (Element)nodes.item( index );

                if( currentElement.getNodeName().equals( ITEM_LABEL_BACKGROUND_TAG ) )
                {
                    // The "color" attribute takes precedence over "value", which buildXmlContent
                    // writes.
                    String attribute = currentElement.getAttribute( "color" );
                    if( attribute.length() == 0 )
                    {
                        attribute = currentElement.getAttribute( "value" );
                    }
                    if( attribute.length() > 0 )
                    {
                        setItemLabelBackground( Integer.parseInt( attribute ) );
                    }
                }

                else if( currentElement.getNodeName().equals( ITEM_LABEL_GAP_TAG ) )
                {
                    String attribute = currentElement.getAttribute( "value" );
                    if( attribute.length() > 0 )
                    {
                        double gap = Double.valueOf( attribute );
                        // A negative gap is skipped so the setter does not throw; the default gap
                        // stays.
                        if( gap >= 0 )
                        {
                            setItemLabelGap( gap );
                        }
                    }
                }

                else if( currentElement.getNodeName().equals( DRAW_ITEM_LABEL_OUTLINE_TAG ) )
                {
                    String attribute = currentElement.getAttribute( "value" );
                    if( attribute.length() > 0 )
                    {
                        setDrawItemLabelOutline( Boolean.valueOf( attribute ) );
                    }
                }

                else if( currentElement.getNodeName().equals( ITEM_LABEL_OUTLINE_OLD_TAG )
                    || currentElement.getNodeName().equals( ITEM_LABEL_OUTLINE_TAG ) )
                {
                    String attribute = currentElement.getAttribute( "color" );
                    if( attribute.length() > 0 )
                    {
                        setItemLabelOutlineColor( Integer.parseInt( attribute ) );
                    }
                    attribute = currentElement.getAttribute( "style" );
                    if( attribute.length() > 0 )
                    {
                        int style = Integer.parseInt( attribute );
                        // Only 0, 1, 3 and 4 are kept as they are; any other style becomes solid.
                        if( style != OUTLINE_STYLE_NONE && style != 3
                            && style != 4 && style != OUTLINE_STYLE_SOLID )
                        {
                            setItemLabelOutlineStyle( OUTLINE_STYLE_SOLID );
                        }
                        else
                        {
                            setItemLabelOutlineStyle( style );
                        }
                    }
                    attribute = currentElement.getAttribute( "width" );
                    if( attribute.length() > 0 )
                    {
                        int width = Integer.parseInt( attribute );
                        // A width below 1 is replaced by the default, because the setter would
                        // reject it.
                        if( width < 1 )
                        {
                            setItemLabelOutlineWidth( DEFAULT_OUTLINE_WIDTH2 );
                        }
                        else
                        {
                            setItemLabelOutlineWidth( width );
                        }
                    }
                }

                else if( currentElement.getNodeName().equals( IGNORE_ZERO_VALUES_TAG ) )
                {
                    String attribute = currentElement.getAttribute( "value" );
                    if( attribute.length() > 0 )
                    {
                        setIgnoreZeroValues( Boolean.valueOf( attribute ) );
                    }
                }

                else if( currentElement.getNodeName().equals( PieLegendLayout.LEGEND_LAYOUT_TAG ) )
                {
                    // Always applied; an empty or unknown value resets the layout to SHOW_LABEL.
                    setLegendLayout( PieLegendLayout.fromXml( currentElement ) );
                }

                else if( currentElement.getNodeName().equals( ROTATION_ANGLE_TAG ) )
                {
                    String attribute = currentElement.getAttribute( "value" );
                    if( attribute.length() > 0 )
                    {
                        setRotationAngle( Double.valueOf( attribute ) );
                    }
                }

                else if( currentElement.getNodeName().equals( SECTION_INDEXES_TAG ) )
                {
                    NodeList sectionNodes = currentElement.getChildNodes();
                    if( sectionNodes.getLength() > 0 )
                    {
                        // Every child element is read as a SectionIndex and must carry a "value"
                        // attribute.
                        IntList sections = new IntList();
                        for( int j = 0; j < sectionNodes.getLength(); j++ )
                        {
                            if( sectionNodes.item( j ) instanceof Element )
                            {
                                sections.addElement( Integer.valueOf(
                                    sectionNodes.item( j ).getAttributes().getNamedItem( "value" ).getNodeValue() ) );
                            }
                        }
                        setSectionIndexes( sections.toArray() );
                    }
                    else
                    {
                        // old format
                        String attribute = currentElement.getAttribute( "value" );
                        IntList sectionIndexList = new IntList();
                        if( attribute.length() > 0 )
                        {
                            StringTokenizer tok = new StringTokenizer( attribute, ",", false );
                            while( tok.hasMoreTokens() )
                            {
                                sectionIndexList.addElement( Integer.valueOf( tok.nextToken() ) );
                            }
                            setSectionIndexes( sectionIndexList.toArray() );
                        }
                    }
                }

                else if( currentElement.getNodeName().equals( EXPAND_PERCENT_TAG ) )
                {
                    String attribute = currentElement.getAttribute( "value" );
                    if( attribute.length() > 0 )
                    {
                        // The setter clamps small values and throws on negative ones.
                        setExpandPercent( Double.valueOf( attribute ) );
                    }
                }

                else if( currentElement.getNodeName().equals( "Dataset" ) )
                {
                    loadDataset( currentElement, c );
                }
            }
        }
    }

    /**
     * Load the dataset
     * 
     * @param currentElement the 'dataSet' element
     * @param c the chart where the dataset is attached.
     */
    protected void loadDataset( Element currentElement, JFreeChartElement c )
    {
        // The factory result must be a RecordDataset, and a null result makes setDataset throw.
        setDataset( (RecordDataset)DatasetFactory.readDataset( currentElement, c ) );
    }

}
