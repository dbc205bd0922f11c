package com.inet.report.chart.axis;

import com.inet.report.ChartUtils;
import com.inet.report.PropertyFormula;
import com.inet.report.XmlReportReader;
import com.inet.report.JFreeChartElement;
import com.inet.report.chart.ChartXmlUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Axis for number.
 */
public class NumberAxis2 extends Axis2 {

    static final String stepWidthTag = "StepWidth";

    static final String numberOfDivisionsTag = "NumberOfDivisions";

    private NumberRange numberRange;

    private PropertyFormula stepsizeFormula;

    private Integer numberOfDivisions;

    private PropertyFormula numberOfDivisionsFormula;

    private Double stepWidth;

    /**
     * Constructor.
     */
    public NumberAxis2() {
        numberRange = new NumberRange();
    }

    /**
     * @return the number range of the axis.
     */
    public NumberRange getNumberRange() {
        return numberRange;
    }

    /**
     * Sets the number range of this axis.
     * @param range the new range, non-null required.
     */
    public void setNumberRange( NumberRange range ) {
        if( range == null ) {
            throw ChartUtils.nullParameterException( "range" );
        }
        this.numberRange = range;
    }

    /**
     * @return the step width, set to <code>null</code> if not manual.
     */
    public Double getStepWidth() {
        return stepWidth;
    }

    /**
     * Sets the step width.
     * @param width the new step width, <code>null</code> if automatic.
     */
    public void setStepWidth( Double width ) {
        // Zero is accepted and only negatives are rejected; null means automatic.
        if( width != null && width < 0 ) {
            throw new IllegalArgumentException( "Parameter 'stepWidth' less than 0." );
        }
        this.stepWidth = width;
    }

    /**
     * @return the number of divisions, set to <code>null</code> if not manual.
     */
    public Integer getNumberOfDivisions() {
        return numberOfDivisions;
    }

    /**
     * Sets the number of divisions.
     * @param number the new number of divisions, <code>null</code> if automatic.
     */
    public void setNumberOfDivisions( Integer number ) {
        // Unlike step width, zero is rejected here; null means automatic.
        if( number != null && number <= 0 ) {
            throw new IllegalArgumentException( "Parameter 'numberOfDivisions' less or equal 0." );
        }
        this.numberOfDivisions = number;
    }

    /**
     * Children follow the superclass output in this order: range, divisions, step width, then the
     * two formulas. Null values are omitted.
     */
    @Override
    protected StringBuilder buildXml( int indent ) {
        StringBuilder sb = super.buildXml( indent );
        // The range writes nothing while its auto range is on.
        getNumberRange().writeXml( sb, indent );
        if( numberOfDivisions != null ) {
            ChartXmlUtil.appendValueElement( sb, indent, numberOfDivisionsTag, numberOfDivisions.toString() );
        }
        if( stepWidth != null ) {
            ChartXmlUtil.appendValueElement( sb, indent, stepWidthTag, stepWidth.toString() );
        }
        if( numberOfDivisionsFormula != null ) {
            XmlReportReader.appendFormula( sb, indent, numberOfDivisionsFormula, "chartAxisNumberOfDivisions" );
        }
        if( stepsizeFormula != null ) {
            XmlReportReader.appendFormula( sb, indent, stepsizeFormula, "chartAxisStepsize" );
        }
        return sb;
    }

    /**
     * Unknown child elements are skipped. Formula elements are found afterwards by findFormula,
     * which searches the same node list.
     */
    @Override
    public void readXml( Element e, JFreeChartElement chartObj ) {
        super.readXml( e, chartObj );
        NodeList nl = e.getChildNodes();
        for( int i = 0; i < nl.getLength(); i++ ) {
            if( nl.item( i ) instanceof Element ) {
                // Node einlesen
                Element node = (Element)nl.item( i );
                if( node.getNodeName().equals( NumberRange.rangeNumberTag ) ) {
                    getNumberRange().readXml( node );
                } else if( node.getNodeName().equals( numberOfDivisionsTag ) ) {
                    String attribute = node.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // Integer.valueOf throws NumberFormatException on non-integer text.
                        // Negative values are dropped and the previous setting is kept.
                        Integer divisions = Integer.valueOf( attribute );
                        if( divisions != null && divisions >= 0 ) {
                            setNumberOfDivisions( divisions );
                        }
                    }
                } else if( node.getNodeName().equals( stepWidthTag ) ) {
                    String attribute = node.getAttribute( "value" );
                    if( attribute.length() > 0 ) {
                        // Double.valueOf also accepts forms like "2.5" or "1e3"; negative values
                        // are dropped and the previous width is kept.
                        Double stepwidth = Double.valueOf( attribute );
                        if( stepwidth != null && stepwidth >= 0 ) {
                            setStepWidth( stepwidth );
                        }
                    }
                }
            }
        }
        // load formula
        PropertyFormula formula = XmlReportReader.findFormula( nl, chartObj, "chartAxisNumberOfDivisions" );
        if( formula != null ) {
            // Each formula is attached through its setter, which disposes any formula held before.
            // The chart's child links are refreshed after every attach.
            setNumberOfDivisionsFormula( formula );
            chartObj.refreshChildLinks();
        }
        formula = XmlReportReader.findFormula( nl, chartObj, "chartAxisStepsize" );
        if( formula != null ) {
            setStepsizeFormula( formula );
            chartObj.refreshChildLinks();
        }
    }

    /**
     * @return The PropertyFormula for the Numberofdivisions.
     *         <code>null</code> is possible
     */
    public PropertyFormula getNumberOfDivisionsFormula() {
        return numberOfDivisionsFormula;
    }

    /**
     * Sets the number of divisions PropertyFormula. Set <code>null</code> to reset.
     * @param formula the PropertyFormula for the number of divisions
     */
    public void setNumberOfDivisionsFormula( PropertyFormula formula ) {
        // The axis owns its formulas. The replaced one is disposed, so callers must not keep using
        // it.
        if( numberOfDivisionsFormula != null ) {
            numberOfDivisionsFormula.exit();
        }
        this.numberOfDivisionsFormula = formula;
    }

    /**
     * @return the stepSize PropertyFormula.
     *         <code>null</code> is possible
     */
    public PropertyFormula getStepsizeFormula() {
        return stepsizeFormula;
    }

    /**
     * Sets the stepsize PropertyFormula. Set <code>null</code> to reset.
     * @param formula the stepsize formula
     */
    public void setStepsizeFormula( PropertyFormula formula ) {
        if( stepsizeFormula != null ) {
            stepsizeFormula.exit();
        }
        this.stepsizeFormula = formula;
    }

    @Override
    public List<Object> getChildObjects() {
        // Adds the non-null formulas to the superclass list so they are reached by anything that
        // walks the child objects.
        List<Object> list = super.getChildObjects();
        if( stepsizeFormula != null ) {
            list.add( stepsizeFormula );
        }
        if( numberOfDivisionsFormula != null ) {
            list.add( numberOfDivisionsFormula );
        }
        return list;
    }
}
