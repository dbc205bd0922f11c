package com.inet.report.config.validation.rules;

import com.inet.report.config.d.b.property.Property;

/**
 * Checks that a number lies in a given range.
 * 
 */
public class RangeValidator implements Validator<Number>
{

    private int min = Integer.MIN_VALUE;

    private int max = Integer.MAX_VALUE;

    private RangeValidator()
    {
    }

    /**
     * Checks if property's value is an integer at a given range.
     * If {@code max} value is smaller than {@code min}, their values
     * are swapped.
     * 
     * @param min the minimum value (inclusive).
     * @param max the maximum value (inclusive).
     */
    public RangeValidator( int min, int max )
    {
        super();
        // sanity check
        if ( min > max )
        {
            int temp = min;
            min = max;
            max = temp;
        }
        this.min = min;
        this.max = max;
    }

    /**
     * Checks if property's value is an integer equals or greater min value.
     * 
     * @param min the minimum value (inclusive).
     */
    public RangeValidator( int min )
    {
        super();
        // max keeps Integer.MAX_VALUE, so only the lower bound is checked.
        this.min = min;
    }

    /**
     * the maximum value for this validator
     *
     * @return the maximum value for this validator
     */
    public int getMax()
    {
        return max;
    }

    /**
     * the minimum value for this validator
     *
     * @return the minimum value for this validator
     */
    public int getMin()
    {
        return min;
    }

    @Override
    public ValidationMessage validate( Property<Number> property )
    {
        Number value = property.getValue();
        if ( value == null )
        {
            return new ValidationMessage( "error.validator.range.null" );
        }
        // longValue truncates toward zero. With min 1, 0.9 fails. With min 0, -0.9 becomes 0 and
        // passes. Doubles beyond the long range are clamped first.
        if ( value.longValue() < min )
        {
            // The messages report the bound, not the rejected value.
            return new ValidationMessage( "error.validator.range.min", min );
        }
        if ( value.longValue() > max )
        {
            return new ValidationMessage( "error.validator.range.max", max );
        }
        return null;
    }

}
