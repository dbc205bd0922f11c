package com.inet.report.chart.style;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.NumberAxis2;
import com.inet.report.chart.dataset.DatasetLabels;

import org.w3c.dom.Element;

/**
 * Polar chart representation.
 */
public class PolarChart extends CategoryChart {

    /**
     * Default style.
     */
    public static final PolarStyle DEFAULT_STYLE = PolarStyle.POLAR;

    private PolarStyle style;

    /**
     * Constructor. Creates chart with default style: PolarStyle.POLAR.
     * 
     * @see #DEFAULT_STYLE
     */
    public PolarChart() {
        this( DEFAULT_STYLE );
    }

    /**
     * Constructor.
     * 
     * @param style Desired style.
     * @throws IllegalArgumentException If parameter is null.
     * @see PolarStyle
     */
    public PolarChart( PolarStyle style ) {

        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }

        this.style = style;
        // Both axes are set here because CategoryChart uses them without null checks when writing
        // XML and collecting series.
        super.setCategoryAxis( new Axis2() );
        super.setDataAxis( new NumberAxis2() );
    }

    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     * 
     * @param style Desired style.
     * @throws IllegalArgumentException If the parameter is null.
     * @see PolarStyle
     */
    public void setStyle( PolarStyle style ) {

        if( style == null ) {
            throw ChartUtils.nullParameterException( "style" );
        }

        this.style = style;
    }

    @Override
    public void applyLabels( JFreeChartElement obj ) {

        // Without a dataset no title is touched. Only the header title is set, from label 0; axis
        // titles are left as they are, unlike CategoryChart.applyLabels.
        if( getDataset() != null ) {
            DatasetLabels labels = getDataset().getLabels();

            ChartDrawer.setTitle( obj.getHeader(), labels.getText( 0 ) );
        }
    }

    @Override
    public void readXml( final Element element, final JFreeChartElement parentElement ) {

        super.readXml( element, parentElement );
    }

}
