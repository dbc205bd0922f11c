package com.inet.report.chart.axis;

import com.inet.report.ChartUtils;
import com.inet.report.ReportHelper;
import com.inet.report.chart.ChartXmlUtil;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Helper class for the date ranges.
 */
public class DateRange implements Serializable {

    static final String tagName = "RangeDate";

    private boolean autoRange;

    private Date lowerBound;

    private Date upperBound;

    /**
     * Default constructor, autoRange is set to true.
     */
    public DateRange() {
        autoRange = true;
    }

    /**
     * Constructor.
     * @param lower the lower bound of the range, non-null required.
     * @param upper the upper bound of the range, not before 'lower', non-null required.
     */
    public DateRange( Date lower, Date upper ) {
        if( lower == null ) {
            throw ChartUtils.nullParameterException( "lower" );
        }
        if( upper == null ) {
            throw ChartUtils.nullParameterException( "upper" );
        }
        if( lower.after( upper ) ) {
            throw new IllegalArgumentException( "Parameter 'upper' before 'lower'." );
        }
        autoRange = false;
        // Date is mutable, so copies are kept; later changes to the caller's objects do not move
        // the range.
        this.lowerBound = (Date)lower.clone();
        this.upperBound = (Date)upper.clone();
    }

    /**
     * @return true if automatic range finding is enabled (the default), and false 
     *     otherwise.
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
     * @return the lower bound of the range, which may be <code>null</code>.
     */
    public Date getLowerBound() {
        if( lowerBound != null ) {
            // A copy is returned so callers cannot shift the stored bound in place.
            return (Date)lowerBound.clone();
        }
        return null;
    }

    /**
     * Sets the lower bound of the range to the specified value.
     * @param bound the new lower bound, not after upper bound, <code>null</code> allowed.
     */
    public void setLowerBound( Date bound ) {
        // The order is checked only when both sides are non-null; while the upper bound is null,
        // any lower bound is accepted.
        if( upperBound != null && bound != null && upperBound.before( bound ) ) {
            throw new IllegalArgumentException( "Parameter 'lower' greater than upper bound." );
        }
        if( bound != null ) {
            this.lowerBound = (Date)bound.clone();
        } else {
            this.lowerBound = null;
        }
    }

    /**
     * @return the upper bound of the range, which may be null.
     */
    public Date getUpperBound() {
        if( upperBound != null ) {
            return (Date)upperBound.clone();
        }
        return null;
    }

    /**
     * Sets the upper bound of the range to the specified value. <code>null</code> allowed.
     * @param bound the new upper bound, not before lower bound.
     */
    public void setUpperBound( Date bound ) {
        if( lowerBound != null && bound != null && lowerBound.after( bound ) ) {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        if( bound != null ) {
            this.upperBound = (Date)bound.clone();
        } else {
            this.upperBound = null;
        }
    }

    /**
     * @return true if the upper and lower bounds are set.
     */
    boolean hasBounds() {
        return getUpperBound() != null && getLowerBound() != null;
    }

    /**
     * The element is written only when auto range is off and both bounds are set, so a range with
     * a single bound is lost on a write/read cycle.
     */
    void writeXml( StringBuilder sb, int indent ) {
        if( !isAutoRange() && hasBounds() ) {
            sb.append( ReportHelper.getIndent( indent ) ).append( '<' ).append( tagName ).append( ' ' );
            if( lowerBound != null ) {
                // Bounds are stored as epoch milliseconds; for example, new Date(1000) is written
                // as lowerBound="1000".
                ChartXmlUtil.appendAttribute( sb, "lowerBound", Long.toString( lowerBound.getTime() ) );
            }
            if( upperBound != null ) {
                ChartXmlUtil.appendAttribute( sb, "upperBound", Long.toString( upperBound.getTime() ) );
            }
            sb.append( '/' ).append( ">\n" );
        }
    }

    /**
     * Only called for an existing element, and that element is written only for a manual range, so
     * reading always turns auto range off.
     */
    void readXml( Element e ) {
        setAutoRange( false );
        // lower bound
        String attribute = e.getAttribute( "lowerBound" );
        if( attribute.length() > 0 ) {
            long fromValue = Long.valueOf( attribute );
            // The lower bound is set before the upper bound, so an upper attribute earlier than
            // the lower one makes setUpperBound throw IllegalArgumentException. Long.valueOf
            // throws NumberFormatException on non-numeric text.
            setLowerBound( new Date( fromValue ) );
        }
        // upper bound
        attribute = e.getAttribute( "upperBound" );
        if( attribute.length() > 0 ) {
            long toValue = Long.valueOf( attribute );
            setUpperBound( new Date( toValue ) );
        }
    }
}
