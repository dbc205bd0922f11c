/*
 * A text field that parses numbers with a given NumberFormat and refuses text outside optional
 * lower and upper limits. The limits are checked in the formatter's stringToValue, so text that
 * parses but lies out of range fails like unparsable text, and the field keeps its last committed
 * value. Limits can be set at any time and are read on each parse.
 */
package com.inet.swing.widgets;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A formatted text field for a number within optional limits. Text outside the limits is not committed.
 */
public class NumberField extends JFormattedTextField {

    /**
     * Null means no lower limit; only setMinValue sets it, and nothing here clears it again.
     */
    private Double min;

    private boolean minInclusive;

    private Double max;

    private boolean maxInclusive;

    /**
     * @param format the format of the number
     */
    public NumberField( NumberFormat format ) {
        NumberFormatter formatter = new NumberFormatter( format ) {
            @Override
            public Object stringToValue( String text ) throws ParseException {
                Object value = super.stringToValue( text );
                // Throwing ParseException makes JFormattedTextField treat the text as invalid, so
                // nothing is committed; results that are not a Number pass without a check.
                if( value instanceof Number && !inLimits( ( (Number)value ).doubleValue() ) ) {
                    throw new ParseException( text, 0 );
                }
                return value;
            }
        };
        // A format with fraction digits yields Double values and one without yields Integer, so an
        // edited and committed value comes back from getNumber as that class.
        formatter.setValueClass( format.getMaximumFractionDigits() > 0 ? Double.class : Integer.class );
        setFormatterFactory( new DefaultFormatterFactory( formatter ) );
    }

    /**
     * @param min the lowest value
     * @param inclusive true if the lowest value itself is allowed
     */
    public void setMinValue( double min, boolean inclusive ) {
        this.min = Double.valueOf( min );
        this.minInclusive = inclusive;
    }

    /**
     * @param max the highest value
     * @param inclusive true if the highest value itself is allowed
     */
    public void setMaxValue( double max, boolean inclusive ) {
        this.max = Double.valueOf( max );
        this.maxInclusive = inclusive;
    }

    /**
     * @return the committed number, null if empty
     */
    public Number getNumber() {
        Object value = getValue();
        return value instanceof Number ? (Number)value : null;
    }

    /**
     * @param number the number to show
     */
    public void setNumber( Number number ) {
        setValue( number );
    }

    /**
     * @param value a number
     * @return true if it is within the limits
     */
    private boolean inLimits( double value ) {
        // An inclusive minimum of 0 rejects -0.5 but allows 0; an exclusive minimum of 0 rejects 0
        // as well.
        if( min != null && ( minInclusive ? value < min.doubleValue() : value <= min.doubleValue() ) ) {
            return false;
        }
        // With no upper limit, every value that passed the lower check is accepted; an exclusive
        // maximum of 100 rejects 100, and an inclusive one accepts it.
        return max == null || ( maxInclusive ? value <= max.doubleValue() : value < max.doubleValue() );
    }
}
