package com.inet.report.chart.axis;

import com.inet.report.PropertyFormula;
import com.inet.report.XmlReportReader;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of a marker for a value.
 */
public class ValueMarker2 extends Marker2 {

    private static final String valueTag = "Value";

    private double value;
    private PropertyFormula fromFormula;
    private boolean fromDate;

    /**
     * @return the marker value.
     */
    public double getValue() {
        return value;
    }

    /**
     * Sets the value of this marker.
     *
     * @param value the new value.
     */
    public void setValue( double value ) {
        this.value = value;
    }

    @Override
    protected StringBuilder buildXml( int indent ) {
        StringBuilder sb = super.buildXml( indent );
        // The value is always written, including the default of 0.0.
        ChartXmlUtil.appendValueElement( sb, indent, valueTag, String.valueOf( getValue() ) );
        if( fromFormula != null ) {
            XmlReportReader.appendFormula( sb, indent, fromFormula, fromDate ? "markerFromDate" : "markerFrom" );
        }
        return sb;
    }

    @Override
    public void readXml( Element e, JFreeChartElement chartObj ) {
        super.readXml( e, chartObj );
        NodeList nl = e.getChildNodes();
        // search for formula
        PropertyFormula formula = XmlReportReader.findFormula( nl, chartObj, "markerFrom" );
        if( formula != null ) {
            setFromFormula( formula, false );
            chartObj.refreshChildLinks();
        } else {
            // search for date formula
            formula = XmlReportReader.findFormula( nl, chartObj, "markerFromDate" );
            if( formula != null ) {
                setFromFormula( formula, true );
                chartObj.refreshChildLinks();
            }
        }
        // read value
        for( int i = 0; i < nl.getLength(); i++ ) {
            if( nl.item( i ) instanceof Element ) {
                // Node einlesen
                Element node = (Element)nl.item( i );
                if( node.getNodeName().equals( valueTag ) ) {
                    String attribute = node.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        setValue( Double.parseDouble( attribute ) );
                    }
                    // Only the first Value element is read; any later ones are ignored.
                    break;
                }
            }
        }
    }

    /**
     * Sets the from PropertyFormula. Set <code>null</code> to reset.
     * @param formula the PropertyFormula for the from
     * @param isDate <code>true</code> if the formula is a date formula,
     *   <code>false</code> if value formula
     */
    public void setFromFormula( PropertyFormula formula, boolean isDate ) {
        // Only formula type 3 is accepted. A rejected formula throws before the old one is
        // disposed, leaving the marker unchanged.
        if( formula != null && formula.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        // The marker owns the formula. The replaced one is disposed and the date flag is
        // overwritten with the new one.
        if( fromFormula != null ) {
            fromFormula.exit();
        }
        this.fromFormula = formula;
        this.fromDate = isDate;
    }

    /**
     * @return The PropertyFormula for the from.
     *         <code>null</code> is possible
     */
    public PropertyFormula getFromFormula() {
        return fromFormula;
    }

    /**
     * @return Should display the value of the PropertyFormula as date.
     */
    public boolean isFromDate() {
        return fromDate;
    }
}
