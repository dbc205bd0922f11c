package com.inet.report.chart.style;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.axis.AxisItem;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.DateAxis2;
import com.inet.report.chart.axis.ValueAxis2;

import org.w3c.dom.Element;

/**
 * This items contains a plot with axes for continuous data to use in area
 * charts.
 * 
 */
public class ContinuousAreaPlot extends CategoryChart
{
    /**
     * Used by the no-argument constructor, which gives a numeric category axis.
     */
    public static final ContinuousAreaStyle DEFAULT_STYLE = ContinuousAreaStyle.AREA_NUMBER;
    // the chart style that is used for rendering independently from the registered renderers
    private ContinuousAreaStyle             style;

    /**
     * Creates a continuous area plot with a continuous number axis.
     */
    public ContinuousAreaPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a continuous area plot with the defined axis.
     * 
     * @param style definition of the axis
     */
    public ContinuousAreaPlot( ContinuousAreaStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.nullParameterException( "style" );
        }
        this.style = style;
        // The category axis type follows the style suffix: a date axis for AREA_DATE and a value
        // axis for AREA_NUMBER.
        super.setCategoryAxis( (Axis2)style.createAxis() );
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
        if( getStyle().equals( ContinuousAreaStyle.AREA_DATE ) )
        {
            if( !( axis instanceof DateAxis2 ) )
            {
                throw new IllegalArgumentException( "This chart type supports only ContinuousDateAxis" );
            }
        }
        else if( getStyle().equals( ContinuousAreaStyle.AREA_NUMBER ) && !( axis instanceof ValueAxis2 ) )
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
     * @param axis the axis to set
     */
    public void setDataAxis( ValueAxis2 axis )
    {
        super.setDataAxis( axis );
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
    public void setStyle( ContinuousAreaStyle style )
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
