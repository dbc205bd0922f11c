package com.inet.lib.g.components;

import java.awt.Color;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.log.ValidationError;

/**
 * A component that can be used to enter a floating-point value within
 * a certain range. 
 */
public class RangeField extends ValidatedTextPane {
    
    /**
     * Characters the editor accepts. The minus sign is only offered when the range reaches below
     * zero. Exponent letters are not among them.
     */
    private static final String SIGNED_CHARS = "-.1234567890";
    private static final String UNSIGNED_CHARS = ".1234567890";

    private double min, max;
    private ValidationError missingContentError;
    private ValidationError invalidFormatError;
    private ValidationError rangeError; 
    private String allowedChars;

    /**
     * Creates a range field to edit a value in the range [-inf...+inf].
     */
    public RangeField() {
        // -Double.MAX_VALUE is the lowest finite double. Double.MIN_VALUE would be the smallest
        // positive one.
        this(0, false, -Double.MAX_VALUE, Double.MAX_VALUE, Color.red);
    }
    
    /**
     * Creates a range field to edit a value in the range [-inf...+inf].
     * @param value the initial value
     * @param errorCol the text color for erroneous input
     */
    public RangeField(double value, Color errorCol) {
        this(value, true, -Double.MAX_VALUE, Double.MAX_VALUE, errorCol);
    }
    
    /**
     * Creates a range field to edit a value in the range [minVal...maxVal]
     * without an initial value.
     * @param minVal the minimum allowed input value
     * @param maxVal the maximum allowed input value
     */
    public RangeField(double minVal, double maxVal) {
        // The unused initial value is 0 clamped into [minVal, maxVal]. Range 5..10 gives 5, and
        // range -10..-5 gives -5.
        this(Math.max(Math.min(maxVal, 0), minVal), false, minVal, maxVal, Color.red);
    }

    /**
     * Creates a range field to edit a value in the range [-inf...+inf].
     * @param value the initial value
     * @param hasInitialValue <code>true</code> if the range field should contain
     * the initial value (you should disable this if you invoke this constructor
     * because of its ambiguous declaration)
     */
    public RangeField(double value, boolean hasInitialValue) {
        this(value, hasInitialValue, -Double.MAX_VALUE, Double.MAX_VALUE, Color.red);
    }
    
    /**
     * Creates a range field to edit a value in the range 
     * [minVal...maxVal].
     * @param value the initial value
     * @param hasInitialValue <code>true</code> if the range field should contain
     * the initial value (you should disable this if you invoke this constructor
     * because of its ambiguous declaration)
     * @param minVal the minimum allowed input value
     * @param maxVal the maximum allowed input value
     */
    public RangeField(double value, boolean hasInitialValue, double minVal, double maxVal) {
        this(value, hasInitialValue, minVal, maxVal, Color.red);
    }

    /**
     * Creates a range field to edit a value in the range 
     * [minVal...maxVal].
     * @param value the initial value
     * @param hasInitialValue <code>true</code> if the range field should contain
     * the initial value (you should disable this if you invoke this constructor
     * because of its ambiguous declaration)
     * @param minVal the minimum allowed input value
     * @param maxVal the maximum allowed input value
     * @param errorCol the text color for erroneous input
     */
    public RangeField(double value, boolean hasInitialValue, double minVal, 
            double maxVal, Color errorCol) {
        super(errorCol);
        // Stored as given. Only setMin and setMax reorder an inverted range.
        min = minVal;
        max = maxVal;

        ResourceManager rs = ResourceManager.getInstance();
        // The range message embeds min and max, so setMin and setMax rebuild it.
        missingContentError = new ValidationError(2, 
            rs.getMessage("inet.lib.missingcontent"));
        invalidFormatError = new ValidationError(2, 
            rs.getMessage("inet.lib.invalidformat"));
        rangeError = new ValidationError(2, 
            rs.getMessage("inet.lib.valuenotinrange",
            new Double(min), new Double(max)));
        
        // A range starting at 0 or above never needs a minus sign.
        if( min >= 0 ) {
            allowedChars = UNSIGNED_CHARS;
        } else {
            allowedChars = SIGNED_CHARS;
        }
        
        if( hasInitialValue ) {
            setValue(value);
        }
        // Runs even without an initial value, so an empty field gets its error state too.
        updateError();
    }
    
    /**
     * Sets the minimum allowed input value.
     * @param minVal the minimum allowed input value
     */
    public void setMin(double minVal) {
        min = minVal;
        // A min above max swaps the two, so min <= max afterwards. Range 0..10 with setMin(20)
        // becomes 10..20.
        if( min > max ) {
            swapMinMax();
        }
        
        //update error message
        rangeError.setMessage(ResourceManager.getInstance().getMessage(
            "inet.lib.valuenotinrange",
            new Double(min), new Double(max)));
        
        // Checked after the swap, so the character set follows the final min.
        if( min >= 0 ) {
            allowedChars = UNSIGNED_CHARS;
        } else {
            allowedChars = SIGNED_CHARS;
        }
        
        updateError();
    }
    
    /**
     * Returns the minimum allowed input value.
     * @return the minimum
     */
    public double getMin() {
        return min;
    }
    
    /**
     * Sets the maximum allowed input value.
     * @param maxVal the maximum allowed input value
     */
    public void setMax(double maxVal) {
        max = maxVal;
        // setMax(-5) on 0..10 swaps to -5..0, and the signed characters apply below.
        if( max < min ) {
            swapMinMax();
        }
        
        //update error messages
        rangeError.setMessage(ResourceManager.getInstance().getMessage(
            "inet.lib.valuenotinrange",
            new Double(min), new Double(max)));
        
        if( min >= 0 ) {
            allowedChars = UNSIGNED_CHARS;
        } else {
            allowedChars = SIGNED_CHARS;
        }
        
        updateError();
    }
    
    /**
     * Returns the maximum allowed input value.
     * @return the maximum
     */
    public double getMax() {
        return max;
    }
    
    /** *** documented by superclass */
    public final void setText(String text) {
        // Content is accessed only through setValue and getValue. Internally super.getText and
        // super.setText are used.
        throw new UnsupportedOperationException();
    }
    
    /** *** documented by superclass */
    public final String getText() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Sets the value shown in the range field.
     * @param val the value to set
     */
    public void setValue(double val) {
        // Written as Double.toString, so 5 appears as "5.0".
        super.setText("" + val);
        updateError();
    }
    
    /**
     * Returns the value represented by the current content of the editor. 
     * If this field contains an erroneous value, the method returns 
     * Double.NaN.
     * @return the value represented by the current content of this field
     */
    public double getValue() {
        // Empty, unparsable and out-of-range content all yield NaN. Callers must test with
        // Double.isNaN, since NaN never equals itself.
        try {
            double v = Double.parseDouble(super.getText());
            if( v < min || v > max ) {
                return Double.NaN;
            } else {
                return v;
            }
        } catch( NumberFormatException e ) {
            return Double.NaN;
        }
    }
    
    /** *** documented by superclass */
    public String toString() {
        return "" + getValue();
    }
    
    /**
     * Returns the set of characters that are allowed to be input to this field;
     * all other characters are ignored. This field returns the following
     * character set:
     * <ul>
     *   <li>if min < 0: "-.0123456789"</li>
     *   <li>otherwise: ".0123456789"</li>
     * </ul>
     * @see #computeError()
     * @return the set of characters that are allowed to be input to this field
     */
    protected String getAllowedCharacters() {
        return allowedChars;
    }
    
    /**
     * Returns a validation error if the field contents are not a number in the
     * predefined range.
     * @return the validation error for the current content
     */
    protected ValidationError computeError() {
        String content = super.getText();
        // Empty content gets its own error, separate from unparsable text.
        if( content.length() > 0 ) {
            try {
                double v = Double.parseDouble(content);
                // Both bounds are inclusive.
                if( v < min || v > max ) {
                    return rangeError;
                } else {
                    return null;
                }
            } catch( NumberFormatException e ) {
                return invalidFormatError;
            }
        } else {
            return missingContentError;
        }
    }
    
    //swap minimum and maximum variable
    private void swapMinMax() {
        double tmp = min;
        min = max;
        max = tmp;
    }
    
}
