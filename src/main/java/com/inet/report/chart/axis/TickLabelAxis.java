package com.inet.report.chart.axis;

import com.inet.report.ReportHelper;
import com.inet.report.PropertyFormula;
import com.inet.report.XmlReportReader;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Axis that is used to display tick labels.
 */
public class TickLabelAxis extends Axis2 {

    /**
     * Default number of lines.
     */
    public static final Integer DEFAULT_LINES = Integer.valueOf(2);

    /**
     * Default tick label angle.
     */
    public static final Double DEFAULT_ANGLE = new Double( 0.0 );
    /**
     * Default width of the axis.
     */
    public static final Float DEFAULT_WIDTH = new Float( 0.0f );

    private static final String tickLabelAdjustingTag = "TickLabelAdjusting";

    private static final String showNthLabelsTag = "ShowNthLabels";

    private static final String angleTag = "angle";

    private static final String linesTag = "lines";

    private PropertyFormula showNthLabelFormula;

    private boolean autoAdjust;

    private Double angle;

    private Float width;

    private Integer lines;

    private int showEachNthTickLabel;

    /**
     * Constructor.
     */
    public TickLabelAxis() {
        // Defaults: auto adjust on, width 0, two lines, angle 0, gridlines hidden, every label
        // shown.
        autoAdjust = true;
        width = DEFAULT_WIDTH;
        lines = DEFAULT_LINES;
        angle = DEFAULT_ANGLE;
        setGridlinesVisible( false );
        showEachNthTickLabel = 1;
    }

    /**
     * @return true if auto adjusting is enabled (the default), and false otherwise.
     */
    public boolean isAutoAdjust() {
        return autoAdjust;
    }

    /**
     * Sets the auto adjust property.
     * @param isAutoAdjust the new auto adjust property
     */
    public void setAutoAdjust( boolean isAutoAdjust ) {
        autoAdjust = isAutoAdjust;
    }

    /**
     * @return the angle for the labels or <code>null</code> for best fit.
     */
    public Double getAngle() {
        return angle;
    }

    /**
     * Set the angle for the labels, <code>null</code> for best fit.
     * @param angle the new angle
     */
    public void setAngle( Double angle ) {
        this.angle = angle;
    }

    /**
     * @return the maximal width of axis in percent, may be <code>null</code>
     */
    public Float getWidth() {
        return width;
    }

    /**
     * Set the maximal width of axis in percent.
     * @param width width in percent.
     */
    public void setWidth( Float width ) {
        this.width = width;
    }

    /**
     * @return the maximal number of lines for the labels
     */
    public Integer getLines() {
        return lines;
    }

    /**
     * Set the maximal number of lines for the labels
     * @param lines number of lines.
     */
    public void setLines( Integer lines ) {
        this.lines = lines;
    }

    /**
     * @return gets the interval to display the first label. Example 2 means to display only every second label.
     * Default is 1.
     */
    public int getShowEachNthTickLabel() {
        return showEachNthTickLabel;
    }

    /**
     * Sets the interval to display the first label. Example 2 means to display only every second label.
     * Default is 1.
     * @param showEachNthLabel number of interval. The minimal value must be 1.
     */
    public void setShowEachNthTickLabel( int showEachNthLabel ) {
        // Values below 1 throw. A value of 1 shows every label; 3 shows the first, fourth, seventh
        // and so on.
        if( showEachNthLabel < 1 ) {
            throw new IllegalArgumentException( "Parameter 'showEachNthTickLabel' should be greater zero" );
        }
        this.showEachNthTickLabel = showEachNthLabel;
    }

    /**
     * @return number of the label to show.
     */
    public PropertyFormula getShowNthLabelFormula() {
        return showNthLabelFormula;
    }

    /**
     * Sets the PropertyFormula for showing a specific number of label.
     * Set to <code>null</code> to reset.
     * @param showNthLabelFormula the PropertyFormula
     */
    public void setShowNthLabelFormula( PropertyFormula showNthLabelFormula ) {
        // The axis owns the formula. The replaced one is disposed before the new one is stored.
        if( this.showNthLabelFormula != null ) {
            this.showNthLabelFormula.exit();
        }
        this.showNthLabelFormula = showNthLabelFormula;
    }

    @Override
    protected StringBuilder buildXml( int indent ) {
        StringBuilder sb = super.buildXml( indent );
        // TickLabelAdjusting
        if( !isAutoAdjust() ) {
            sb.append( ReportHelper.getIndent( indent ) ).append( '<' ).append( tickLabelAdjustingTag ).append( ' ' );
            // String.valueOf writes a null angle, width or lines as the text "null", which readXml
            // maps back to null.
            ChartXmlUtil.appendAttribute( sb, angleTag, String.valueOf( getAngle() ) );
            ChartXmlUtil.appendAttribute( sb, "width", String.valueOf( getWidth() ) );
            ChartXmlUtil.appendAttribute( sb, linesTag, String.valueOf( getLines() ) );
            sb.append( "/" ).append( ">\n" );
        }
        // ShowNthLabels
        if( getShowEachNthTickLabel() > 1 ) {
            ChartXmlUtil.appendValueElement( sb, indent, showNthLabelsTag,
                    String.valueOf( getShowEachNthTickLabel() ) );
        }
        if( showNthLabelFormula != null ) {
            XmlReportReader.appendFormula( sb, indent, showNthLabelFormula, "chartAxisShowNthLabel" );
        }
        return sb;
    }

    @Override
    public void readXml( Element e, JFreeChartElement chartObj ) {
        super.readXml( e, chartObj );
        // Reset before the loop, because only the presence of the adjusting element turns auto
        // adjust off.
        setAutoAdjust( true );
        NodeList nl = e.getChildNodes();
        for( int i = 0; i < nl.getLength(); i++ ) {
            if( nl.item( i ) instanceof Element ) {
                // Node einlesen
                Element node = (Element)nl.item( i );
                if( node.getNodeName().equals( tickLabelAdjustingTag ) ) {
                    setAutoAdjust( false );

                    String attribute = node.getAttribute( angleTag );
                    if( attribute.length() > 0 ) {
                        // The literal text "null" restores a null angle, which means best fit.
                        if( attribute.equals( "null" ) ) {
                            setAngle( null );
                        } else {
                            // Double.parseDouble throws NumberFormatException on other text and
                            // aborts the read.
                            double angle = Double.parseDouble( attribute );
                            setAngle( new Double( angle ) );
                        }
                    }

                    attribute = node.getAttribute( "width" );
                    if( attribute.length() > 0 ) {
                        if( attribute.equals( "null" ) ) {
                            setWidth( null );
                        } else {
                            float width = Float.parseFloat( attribute );
                            // On reading, only widths from 0 to 1 inclusive are taken, such as
                            // 0.25. Other values are dropped and the previous width is kept. The
                            // setter itself has no range check.
                            if( width >= 0 && width <= 1 ) {
                                setWidth( new Float( width ) );
                            }
                        }
                    }

                    attribute = node.getAttribute( linesTag );
                    if( attribute.length() > 0 ) {
                        if( attribute.equals( "null" ) ) {
                            setLines( null );
                        } else {
                            // The number of lines is not range-checked. Integer.parseInt throws
                            // NumberFormatException on non-integer text.
                            setLines( Integer.parseInt( attribute ) );
                        }
                    }
                }
                if( node.getNodeName().equals( showNthLabelsTag ) ) {
                    String attribute = node.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // A value below 1 makes the setter throw IllegalArgumentException and
                        // aborts the read.
                        setShowEachNthTickLabel( Integer.parseInt( attribute ) );
                    }
                }
            }
        }
        PropertyFormula formula = XmlReportReader.findFormula( nl, chartObj, "chartAxisShowNthLabel" );
        if( formula != null ) {
            setShowNthLabelFormula( formula );
            chartObj.refreshChildLinks();
        }
    }

    @Override
    public List<Object> getChildObjects() {
        List<Object> list = super.getChildObjects();
        if( showNthLabelFormula != null ) {
            list.add( showNthLabelFormula );
        }
        return list;
    }

}
