package com.inet.report.chart.axis;

import com.inet.report.PropertyFormula;
import com.inet.report.XmlReportReader;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of a marker for a range.
 */
public class RangeMarker extends Marker2 {

    private static final String firstValueTag = "FirstValue";
    private static final String secondValueTag = "SecondValue";

    /**
     * No order is enforced between the two values; either may be the larger one.
     */
    private double firstValue;
    private double secondValue;

    private PropertyFormula fromFormula;
    private boolean fromDate;
    private PropertyFormula toFormula;
    private boolean toDate;

    /**
     * @return first value of range marker.
     */
    public double getFirstValue() {
        return firstValue;
    }

    /**
     * Sets the first value of this marker.
     * @param value the new value.
     */
    public void setFirstValue( double value ) {
        this.firstValue = value;
    }

    /**
     * @return the second value.
     */
    public double getSecondValue() {
        return secondValue;
    }

    /**
     * Sets the second value of this marker.
     * @param value the new value.
     */
    public void setSecondValue( double value ) {
        this.secondValue = value;
    }

    @Override
    protected StringBuilder buildXml( int indent ) {
        StringBuilder sb = super.buildXml( indent );
        // Both values are always written, even the default, which is written as "0.0".
        ChartXmlUtil.appendValueElement( sb, indent, firstValueTag, String.valueOf( getFirstValue() ) );
        ChartXmlUtil.appendValueElement( sb, indent, secondValueTag, String.valueOf( getSecondValue() ) );

        if( fromFormula != null ) {
            // The tag name records whether this is a date formula. readXml derives isDate from
            // which of the two tags it finds.
            XmlReportReader.appendFormula( sb, indent, fromFormula, fromDate ? "markerFromDate" : "markerFrom" );
        }
        if( toFormula != null ) {
            XmlReportReader.appendFormula( sb, indent, toFormula, toDate ? "markerToDate" : "markerTo" );
        }
        return sb;
    }

    @Override
    public void readXml( Element e, JFreeChartElement chartObj ) {
        super.readXml( e, chartObj );
        NodeList nl = e.getChildNodes();
        // read form from XML
        PropertyFormula formula = XmlReportReader.findFormula( nl, chartObj, "markerFrom" );
        if( formula != null ) {
            setFromFormula( formula, false );
            chartObj.refreshChildLinks();
        } else {
            // read form date from XML
            formula = XmlReportReader.findFormula( nl, chartObj, "markerFromDate" );
            if( formula != null ) {
                setFromFormula( formula, true );
                chartObj.refreshChildLinks();
            }
        }
        // read to formula from XML
        formula = XmlReportReader.findFormula( nl, chartObj, "markerTo" );
        if( formula != null ) {
            setToFormula( formula, false );
            chartObj.refreshChildLinks();
        } else {
            // read to date formula from XML
            formula = XmlReportReader.findFormula( nl, chartObj, "markerToDate" );
            if( formula != null ) {
                setToFormula( formula, true );
                chartObj.refreshChildLinks();
            }
        }
        // read values
        for( int i = 0; i < nl.getLength(); i++ ) {
            if( nl.item( i ) instanceof Element ) {
                // Node einlesen
                Element node = (Element)nl.item( i );
                if( node.getNodeName().equals( firstValueTag ) ) {
                    String attribute = node.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        setFirstValue( Double.parseDouble( attribute ) );
                    }
                } else if( node.getNodeName().equals( secondValueTag ) ) {
                    String attribute = node.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        setSecondValue( Double.parseDouble( attribute ) );
                    }
                }
            }
        }
    }

    /**
     * @return The PropertyFormula for the from.
     *         <code>null</code> is possible
     */
    public PropertyFormula getFromFormula() {
        return fromFormula;
    }

    /**
     * Sets the from PropertyFormula. Set <code>null</code> to reset.
     * @param formula the PropertyFormula for the from
     * @param isDate <code>true</code> if the formula is a date formula,
     *   <code>false</code> if value formula
     */
    public void setFromFormula( PropertyFormula formula, boolean isDate ) {
        // Only formula type 3 is accepted. A rejected formula throws before the old one is
        // disposed, so the marker keeps its previous state.
        if( formula != null && formula.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        if( fromFormula != null ) {
            // The marker owns the formula. The replaced one is disposed, so callers must not keep
            // using it.
            fromFormula.exit();
        }
        this.fromFormula = formula;
        // The date flag is stored even when the formula is null.
        this.fromDate = isDate;
    }

    /**
     * @return The PropertyFormula for the to.
     *         <code>null</code> is possible
     */
    public PropertyFormula getToFormula() {
        return toFormula;
    }

    /**
     * Sets the to PropertyFormula. Set <code>null</code> to reset.
     * @param formula the PropertyFormula for the to
     * @param isDate <code>true</code> if the formula is a date formula,
     *   <code>false</code> if value formula
     */
    public void setToFormula( PropertyFormula formula, boolean isDate ) {
        // Same rule as for the from formula: type 3 only, checked before anything is disposed.
        if( formula != null && formula.getFormulaType() != 3 ) {
            throw new IllegalArgumentException( "This formula is not from type FormulaField.FORMULA_PROPERTY" );
        }
        if( toFormula != null ) {
            toFormula.exit();
        }
        this.toFormula = formula;
        this.toDate = isDate;
    }

    /**
     * @return Should display the value of the PropertyFormula as date.
     */
    public boolean isFromDate() {
        return fromDate;
    }

    /**
     * @return Should display the value of the PropertyFormula as date.
     */
    public boolean isToDate() {
        return toDate;
    }
}
