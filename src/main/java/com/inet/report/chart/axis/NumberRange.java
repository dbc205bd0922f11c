package com.inet.report.chart.axis;

import com.inet.report.ReportHelper;
import com.inet.report.chart.ChartXmlUtil;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Helper class for the number ranges.
 */
public class NumberRange implements Serializable {

    static final String rangeNumberTag = "RangeNumber";

    private Double lowerBound;

    private Double upperBound;

    private boolean autoRange;

    /**
     * Default constructor.
     */
    public NumberRange() {
        autoRange = true;
    }

    /**
     * Creates a custom range for the axis.
     * @param lower the lower bound of the range
     * @param upper the upper bound of the range, not less than 'lower'
     */
    public NumberRange( double lower, double upper ) {
        // Equal bounds are allowed. A NaN bound passes this check, because every comparison with
        // NaN is false.
        if( lower > upper ) {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        autoRange = false;
        this.lowerBound = new Double( lower );
        this.upperBound = new Double( upper );
    }

    /**
     * @return true if automatic range finding is enabled (the default), and false otherwise.
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * Sets the auto range property.
     * @param auto the new auto range property.
     */
    public void setAutoRange( boolean auto ) {
        this.autoRange = auto;
    }

    /**
     * @return the lower bound of the range, which may be null.
     */
    public Double getLowerBound() {
        if( lowerBound == null ) {
            return null;
        }
        return lowerBound;
    }

    /**
     * Sets the lower bound of the range to the specified value.
     * @param bound the new lower bound, not after upper bound, <code>null</code> allowed.
     */
    public void setLowerBound( Double bound ) {
        // Comparing unboxes both values. A null on either side skips the order check.
        if( upperBound != null && bound != null && bound > upperBound ) {
            throw new IllegalArgumentException( "Parameter 'lower' greater than upper bound." );
        }
        this.lowerBound = bound;
    }

    /**
     * @return the upper bound of the range, which may be null.
     */
    public Double getUpperBound() {
        if( upperBound == null ) {
            return null;
        }
        return this.upperBound;
    }

    /**
     * Sets the upper bound of the range to the specified value. <code>null</code> allowed.
     * @param bound the new upper bound, not before lower bound.
     */
    public void setUpperBound( Double bound ) {
        if( lowerBound != null && bound != null && bound < lowerBound ) {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        this.upperBound = bound;
    }

    /**
     * @return true if the upper and lower bounds are set.
     */
    boolean hasBounds() {
        return getUpperBound() != null && getLowerBound() != null;
    }

    void writeXml( StringBuilder sb, int indent ) {
        // Unlike DateRange, the element is written even with one bound or none. An element without
        // attributes still turns auto range off on reading.
        if( !isAutoRange() ) {
            sb.append( ReportHelper.getIndent( indent ) ).append( '<' ).append( rangeNumberTag ).append( ' ' );
            if( lowerBound != null ) {
                // Double.toString gives, for example, "10.0" for 10 and "1.0E7" for 10000000; new
                // Double(String) reads both forms back.
                ChartXmlUtil.appendAttribute( sb, "lowerBound", lowerBound.toString() );
            }
            if( upperBound != null ) {
                ChartXmlUtil.appendAttribute( sb, "upperBound", upperBound.toString() );
            }
            sb.append( '/' ).append( ">\n" );
        }
    }

    void readXml( Element e ) {
        // Reading an element always makes the range manual.
        setAutoRange( false );
        // lower bound
        String attribute = e.getAttribute( "lowerBound" );
        if( attribute.length() > 0 ) {
            // new Double(String) throws NumberFormatException on non-numeric text. The lower bound
            // is set first, so an upper attribute below it makes setUpperBound throw.
            setLowerBound( new Double( attribute ) );
        }
        // upper bound
        attribute = e.getAttribute( "upperBound" );
        if( attribute.length() > 0 ) {
            setUpperBound( new Double( attribute ) );
        }
    }
}
