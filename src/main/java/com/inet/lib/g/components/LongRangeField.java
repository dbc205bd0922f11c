/*
 * Text field for a whole number within [min, max]: typing is limited to digits, plus the minus
 * sign only when min is negative, and computeError parses the text and returns the format error,
 * the range error or null. getValue repeats that parse and range test but reports bad content as
 * Double.NaN.
 */
package com.inet.lib.g.components;

import java.awt.Color;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.log.ValidationError;

/**
 * A component that can be used to enter an integer value within a certain range.
 */
public class LongRangeField extends ValidatedTextPane {

    private final long min, max;

    private final ValidationError invalidFormatError;

    private final ValidationError rangeError;

    /**
     * Creates a field to edit a value in the range [minVal...maxVal].
     * @param value the initial value
     * @param hasInitialValue <code>true</code> if the field should contain the initial value
     * @param minVal the minimum allowed input value
     * @param maxVal the maximum allowed input value
     */
    public LongRangeField( long value, boolean hasInitialValue, long minVal, long maxVal ) {
        super( Color.red );
        min = minVal;
        max = maxVal;
        ResourceManager rs = ResourceManager.getInstance();
        invalidFormatError = new ValidationError( 2, rs.getMessage( "inet.lib.invalidformat" ) );
        rangeError = new ValidationError( 2, rs.getMessage( "inet.lib.valuenotinrange", Long.valueOf( min ), Long.valueOf( max ) ) );
        if( hasInitialValue ) {
            super.setText( Long.toString( value ) );
        }
        // Runs only after the bounds, both errors and the initial text are in place.
        updateError();
    }

    /**
     * Returns the value of the field.
     * @return the value, or Double.NaN if the content is no integer in the range
     */
    public double getValue() {
        try {
            long v = Long.parseLong( super.getText() );
            // Bounds are inclusive: with range 0 to 100, "100" gives 100.0 and "150" gives NaN,
            // while an empty text fails parseLong and also gives NaN.
            return v < min || v > max ? Double.NaN : v;
        } catch( NumberFormatException e ) {
            return Double.NaN;
        }
    }

    @Override
    protected String getAllowedCharacters() {
        return min < 0 ? "-1234567890" : "1234567890";
    }

    @Override
    protected ValidationError computeError() {
        try {
            long v = Long.parseLong( super.getText() );
            return v < min || v > max ? rangeError : null;
        } catch( NumberFormatException e ) {
            return invalidFormatError;
        }
    }
}
