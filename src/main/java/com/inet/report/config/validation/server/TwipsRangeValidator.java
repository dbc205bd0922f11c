package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.units.Unit;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

/**
 * A Validator which validates a range for twips. The value is converted from pixels to twips before it is compared.
 */
public class TwipsRangeValidator extends IntRangeValidator {

    private TwipsRangeValidator() {
        // With both bounds left at the int extremes, this range accepts every value that converts
        // to an int.
        super( Integer.MIN_VALUE );
    }

    /**
     * Create a default range.
     * 
     * @param min the minimum twips
     * @param max the maximum twips
     */
    public TwipsRangeValidator( int min, int max ) {
        super( min, max );
    }

    /**
     * Create a range with an open max boundary.
     * 
     * @param min the minimum in twips
     */
    public TwipsRangeValidator( int min ) {
        super( min );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validate( Property<Number> property ) {
        Number n = property.getValue();
        if( n == null ) {
            // A null value is reported as an error, not treated as valid.
            return LicenseMessages.getInstance().getMessage( "error.validator.range.null", Messages.getLocale() );
        }
        float value = n.floatValue();
        // The value is read as pixels and converted to twips before the comparison, so min and max
        // are in twips, not in the property's unit.
        int valueInTwips = Unit.PIXEL.toTwips( value );
        if( valueInTwips < getMin() ) {
            return LicenseMessages.getInstance().getMessage( "error.validator.range.min.twips", Messages.getLocale(), getMin() );
        } else if( valueInTwips > getMax() ) {
            return LicenseMessages.getInstance().getMessage( "error.validator.range.max.twips", Messages.getLocale(), getMax() );
        }
        return null;
    }
}
