package com.inet.report.chart.style;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * AbstractPlotStyle is an abstract representation for the plot style of the Category Chart.
 * 
 *
 */
public abstract class AbstractPlotStyle extends CategoryChart
{
    /**
     * The boolean value, which indicates if points should be connected with lines..
     */
    private boolean drawConnectedLines = false;

    /**
     * The mode for drawing out of scale values.
     */
    private DrawOutOfScale drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE;

    /**
     * Constructor, only for subclasses.
     */
    protected AbstractPlotStyle()
    {
    }

    /**
     * Returns the DrawOutOfScale
     * @see DrawOutOfScale
     * @return the drawOutOfScale indicated by the Style.
     */
    public DrawOutOfScale getDrawOutOfScale()
    {
        return drawOutOfScale;
    }

    /**
     * Set the DrawOutOfScale
     * @see DrawOutOfScale
     * @param drawOutOfScale the mode for drawing out of scale values, must not be null.
     */
    public void setDrawOutOfScale( DrawOutOfScale drawOutOfScale )
    {
        // Rejecting null keeps buildXmlContent able to call toString on the mode without a check.
        if( drawOutOfScale == null )
        {
            throw ChartUtils.nullParameterException( "drawOutOfScale" );
        }
        this.drawOutOfScale = drawOutOfScale;
    }

    /**
     * Get the drawConnectedLines value which indicates if lines between points should be drawn.
     * 
     * @return Returns the drawConnectedLines.
     */
    public boolean isDrawConnectedLines()
    {
        return drawConnectedLines;
    }

    /**
     * Set the drawConnectedLines value which indicates if lines between points should be drawn.
     * 
     * @param drawConnectedLines the boolean value which indicates, if lines between points should be drawn.
     */
    public void setDrawConnectedLines( boolean drawConnectedLines )
    {
        this.drawConnectedLines = drawConnectedLines;
    }

    /**
     * Get the style of the chart.
     */
    @Override
    public abstract ChartStyle getStyle();

    /**
     * Both elements are always written, even at their defaults, and readXml reads them back under
     * the same names.
     */
    @Override
    protected StringBuilder buildXmlContent( int indent )
    {
        final StringBuilder b = super.buildXmlContent( indent );
        ChartXmlUtil.appendValueElement( b, indent, "DrawConnectedLines", String.valueOf( isDrawConnectedLines() ) );
        ChartXmlUtil.appendValueElement( b, indent, "DrawOutOfScale", getDrawOutOfScale().toString() );
        return b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXml( Element attributeToParse, JFreeChartElement c )
    {
        super.readXml( attributeToParse, c );

        // Only direct children are examined; text and whitespace nodes are skipped by the Element
        // check.
        NodeList nodes = attributeToParse.getChildNodes();
        for( int index = 0; index < nodes.getLength(); index++ )
        {
            if( nodes.item( index ) instanceof Element )
            {
                Element currentElement = (Element)nodes.item( index );

                if( currentElement.getNodeName().equals( "DrawConnectedLines" ) )
                {
                    String attribute = currentElement.getAttribute( "value" );
                    // A missing or empty attribute keeps the current value. Boolean.valueOf yields
                    // true only for "true", ignoring case.
                    if( attribute.length() > 0 )
                    {
                        setDrawConnectedLines( Boolean.valueOf( attribute ) );
                    }
                }

                if( currentElement.getNodeName().equals( "DrawOutOfScale" ) )
                {
                    DrawOutOfScale drawOutOfScaleFromXml = DrawOutOfScale.fromElement( currentElement );
                    // A null result leaves the current mode unchanged, so setDrawOutOfScale never
                    // sees null.
                    if( drawOutOfScaleFromXml != null )
                    {
                        setDrawOutOfScale( drawOutOfScaleFromXml );
                    }
                }

            }
        }
    }

}
