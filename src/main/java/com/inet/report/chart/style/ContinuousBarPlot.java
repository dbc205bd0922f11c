package com.inet.report.chart.style;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.axis.AxisItem;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.DateAxis2;
import com.inet.report.chart.axis.ValueAxis2;

import org.w3c.dom.Element;

/**
 * This items contains a plot with axes for continuous data to use in bar
 * charts.
 * 
 * @see com.inet.report.chart.style.CategoryChart
 */
public class ContinuousBarPlot extends CategoryChart
{
    /**
     * Used by the no-argument constructor, which gives a numeric category axis.
     */
    public static final ContinuousBarStyle DEFAULT_STYLE = ContinuousBarStyle.BAR_NUMBER;

    // the chart style that is used for rendering independently from the registered renderers
    private ContinuousBarStyle             style;

    /**
     * Creates a continuous number bar plot with a continuous number axis.
     */
    public ContinuousBarPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a continuous number bar plot with the defined axis.
     * 
     * @param type definition of the axis
     */
    public ContinuousBarPlot( ContinuousBarStyle type )
    {
        if( type == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = type;
        // The category axis type follows the style suffix: a date axis for BAR_DATE and a value
        // axis for BAR_NUMBER.
        super.setCategoryAxis( (Axis2)type.createAxis() );
        super.setDataAxis( new ValueAxis2() );
    }

    /**
     * This changes the main axis type. This may be a continuous number or
     * continuous date axis.
     * 
     * @param axis the axis to set
     */
    public void setAxis( AxisItem axis )
    {
        // lets see if the axis is the right type
        if( getStyle().equals( ContinuousBarStyle.BAR_DATE ) )
        {
            if( !( axis instanceof DateAxis2 ) )
            {
                throw new IllegalArgumentException( "This chart type supports only ContinuousDateAxis" );
            }
        }
        else if( getStyle().equals( ContinuousBarStyle.BAR_NUMBER ) && !( axis instanceof ValueAxis2 ) )
        {
            throw new IllegalArgumentException( "This chart type supports only ContinuousNumberAxis" );
        }
        // Every value axis set here is switched to automatic scaling, whatever scale it carried
        // before.
        if( axis instanceof ValueAxis2 )
        {
            ( (ValueAxis2)axis ).setAutomaticScale( true );
        }
        super.setCategoryAxis( (Axis2)axis );
    }

    /**
     * This changes the data axis. This may be a continuous number axis.
     * 
     * @param type the axis to set
     */
    public void setDataAxis( ValueAxis2 type )
    {
        super.setDataAxis( type );
    }

    /**
     * @see com.inet.report.chart.style.CategoryChart#getStyle()
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Changes the chart style. This may automatically change the axis type.
     * 
     * @param style the style
     */
    public void setStyle( ContinuousBarStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        // Setting the same style again keeps the current axis and its settings.
        if( !getStyle().equals( style ) )
        {
            // lets see if there is a different axis needed
            AxisItem newAxis = style.createAxis();
            // The settings of the current category axis are copied onto the new axis before it
            // replaces the old one.
            getCategoryAxis().copyTo( (Axis2)newAxis );
            // now set axis
            this.style = style;
            setAxis( newAxis );
        }
        this.style = style;
    }

    /**
     * @see com.inet.report.chart.style.CategoryChart#readXml(org.w3c.dom.Element,
     *      com.inet.report.JFreeChartElement)
     */
    @Override
    public void readXml( Element root, JFreeChartElement chart )
    {
        // Adds nothing to the superclass reading. The axis type comes from the style passed to the
        // constructor.
        super.readXml( root, chart );
    }
}
