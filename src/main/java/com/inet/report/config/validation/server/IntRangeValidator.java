package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

/**
 * A Validator which validates a range for integers.
 */
public class IntRangeValidator implements Validator<Number> {

    /**
     * The defaults leave each bound open until a constructor sets it.
     */
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;

    private IntRangeValidator() {

    }

    /**
     * Create a range with a min and a max boundary.
     * 
     * @param min the minimum value
     * @param max the max value
     */
    public IntRangeValidator( int min, int max ) {
        // Reversed bounds are swapped, so (10, 5) gives the range 5 to 10 instead of rejecting
        // every value.
        if( min > max ) {
            int t = min;
            min = max;
            max = t;
        }
        this.min = min;
        this.max = max;
    }

    /**
     * Create a range with an open max boundary.
     * 
     * @param min the minimum value
     */
    public IntRangeValidator( int min ) {
        this.min = min;
    }

    /**
     * Get the max integer.
     * 
     * @return the max
     */
    public int getMax() {
        return max;
    }

    /**
     * Get minimum integer
     * 
     * @return min
     */
    public int getMin() {
        return min;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate( Property<Number> property ) {
        Number n = property.getValue();
        // A missing value gets the empty-field message.
        if( n == null ) {
            return LicenseMessages.getInstance().getMessage( "error.validator.empty", Messages.getLocale() );
        }
        // The comparison is done on long, so Long values outside the int range are still checked.
        // Fractions are truncated, so 4.9 counts as 4.
        if( n.longValue() < min ) {
            return LicenseMessages.getInstance().getMessage( "error.validator.range.min", Messages.getLocale(), min );
        }
        if( n.longValue() > max ) {
            return LicenseMessages.getInstance().getMessage( "error.validator.range.max", Messages.getLocale(), max );
        }
        return null;
    }

}
