/*
 * Defines a fixed set of four pie legend layouts, each identified by a name string that serves as
 * its equality key, its hash and its XML value. apply turns the chosen layout into a mode number
 * and passes it, with number formats taken from the plot style, to a legend generator on the pie
 * plot. toXml writes the name as a LegendLayout element, and fromXml reads it back. readResolve
 * swaps a deserialized copy for the matching shared constant.
 */
package com.inet.report.chart.style;

import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.PieLegendGenerator;
import org.jfree.chart.plot.PiePlot;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartXmlUtil;
import com.inet.report.format.ReportFormat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * PieLegendLayout describes legend styles supported by pie charts.
 *
 */
public class PieLegendLayout implements Serializable
{

    /**
     * PiePlotStyle.readXml matches child element names against this tag before it calls fromXml,
     * so writer and reader share one spelling.
     */
    static final String LEGEND_LAYOUT_TAG = "LegendLayout";

    /**
     * Show only the descriptive label in the legend. This is the default.
     */
    public static final PieLegendLayout SHOW_LABEL = new PieLegendLayout( "PieLegendLayout.SHOW_LABEL" );

    /**
     * Show the descriptive label and absolute amount of the value in the legend.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT = new PieLegendLayout(
        "PieLegendLayout.SHOW_LABEL_AND_AMOUNT" );

    /**
     * Show the descriptive label and percentage amount of the value in the legend.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_PERCENTAGE = new PieLegendLayout(
        "PieLegendLayout.SHOW_LABEL_AND_PERCENTAGE" );

    /**
     * Show the descriptive label and absolute amount and percentage amount of the value in the legend.
     */
    public static final PieLegendLayout SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE = new PieLegendLayout(
        "PieLegendLayout.SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE" );

    /**
     * fromXml scans only this table, so a new constant must be added here or it cannot be read
     * back from XML.
     */
    private static final PieLegendLayout[] VALUES = new PieLegendLayout[] { SHOW_LABEL, SHOW_LABEL_AND_AMOUNT,
        SHOW_LABEL_AND_PERCENTAGE, SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE };

    private final String name;

    /**
     * The constructor is private, so the only instances are the constants, plus copies made by
     * deserialization.
     */
    private PieLegendLayout( String legendLayout )
    {
        name = legendLayout;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( !( o instanceof PieLegendLayout ) )
        {
            return false;
        }
        PieLegendLayout style = (PieLegendLayout)o;
        // Comparing names lets a deserialized copy equal its constant, which readResolve relies on
        // to find the match.
        if( toString().equals( style.toString() ) == false )
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }

    void apply( PiePlot piePlot, PiePlotStyle plotStyle, Locale locale )
    {
        // These locale defaults stay in use when the plot style's format is not a NumberFormat.
        NumberFormat yAxisFormat = NumberFormat.getInstance( locale );
        NumberFormat legendPercentFormat = NumberFormat.getPercentInstance( locale );

        // A percent format replaces only the percentage format, and any other NumberFormat
        // replaces only the amount format, so the other one keeps its locale default. setLocale
        // changes the style's own format object.
        if( plotStyle.getFormat() instanceof NumberFormat )
        {
            ReportFormat format = plotStyle.getFormat();
            format.setLocale( locale );
            if( ChartUtils.isPercentFormat( format ) )
            {
                legendPercentFormat = (NumberFormat)format;
            }
            else
            {
                yAxisFormat = (NumberFormat)format;
            }
        }
        // Only an InetPiePlot takes the multi-column generator; any other PiePlot is left
        // unchanged.
        if( piePlot instanceof InetPiePlot )
        {
            PieLegendGenerator legendGenerator = null;
            // Maps each layout to a generator mode: label 0, label and amount 1, label and
            // percentage 2, all three 3. For example, SHOW_LABEL_AND_PERCENTAGE passes 2.
            if( equals( SHOW_LABEL ) )
            {
                legendGenerator = new PieLegendGenerator( 0, yAxisFormat, legendPercentFormat );
            }
            else if( equals( SHOW_LABEL_AND_AMOUNT ) )
            {
                legendGenerator = new PieLegendGenerator( 1, yAxisFormat, legendPercentFormat );
            }
            else if( equals( SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE ) )
            {
                legendGenerator = new PieLegendGenerator( 3, yAxisFormat, legendPercentFormat );
            }
            else if( equals( SHOW_LABEL_AND_PERCENTAGE ) )
            {
                legendGenerator = new PieLegendGenerator( 2, yAxisFormat, legendPercentFormat );
            }
            if( legendGenerator != null )
            {
                ( (InetPiePlot)piePlot ).setMultiColumnLegendLabelGenerator( legendGenerator );

            }

        }

    }

    StringBuilder toXml( int indent )
    {
        StringBuilder builder = new StringBuilder();
        // PiePlotStyle.buildXmlContent calls this only when the layout is not SHOW_LABEL, so a
        // missing element means the default.
        ChartXmlUtil.appendValueElement( builder, indent, LEGEND_LAYOUT_TAG, this.toString() );
        return builder;
    }

    static PieLegendLayout fromXml( Element element )
    {
        // An empty value attribute or an unknown name both give SHOW_LABEL. For example, value
        // "foo" yields SHOW_LABEL.
        PieLegendLayout defaultLayout = SHOW_LABEL;
        String valueString = element.getAttribute( "value" );
        if( valueString.length() > 0 )
        {
            for( int index = 0; index < VALUES.length; index++ )
            {
                if( VALUES[index].toString().equals( valueString ) )
                {
                    return VALUES[index];
                }
            }
            return defaultLayout;
        }
        return defaultLayout;
    }

    /**
     * Resolves the deserialized object to the constant instance.
     *
     * @return object to serialize
     * @throws ObjectStreamException if a problem occurs on serialization
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Because equality goes by name, a stream copy resolves to the constant with the same
        // name; a name matching no constant resolves to null.
        if( equals( SHOW_LABEL ) )
        {
            return SHOW_LABEL;
        }
        if( equals( SHOW_LABEL_AND_AMOUNT ) )
        {
            return SHOW_LABEL_AND_AMOUNT;
        }
        if( equals( SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE ) )
        {
            return SHOW_LABEL_AND_AMOUNT_AND_PERCENTAGE;
        }
        if( equals( SHOW_LABEL_AND_PERCENTAGE ) )
        {
            return SHOW_LABEL_AND_PERCENTAGE;
        }
        return null;
    }

}
