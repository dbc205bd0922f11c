package com.inet.report.config.validation.rules;

import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.model.units.Unit;

/**
 * Twips implementation of the {@link RangeValidator}.
 * The property value is interpreted as pixels and checked against the min/max values in twips.
 * 
 */
public class TwipsRangeValidator extends RangeValidator
{

    private TwipsRangeValidator()
    {
        // This instance accepts every value: min is Integer.MIN_VALUE and max keeps its default of
        // Integer.MAX_VALUE.
        super( Integer.MIN_VALUE );
    }

    /**
     * Checks if property's value is an integer at a given range.
     * If {@code max} value is smaller than {@code min}, their values
     * are swapped.
     * 
     * @param min the minimum value (inclusive) in twips.
     * @param max the maximum value (inclusive) in twips.
     */
    public TwipsRangeValidator( int min, int max )
    {
        super( min, max );
    }

    /**
     * Checks if property's value is an integer equals or greater min value.
     * 
     * @param min the minimum value (inclusive).
     */
    public TwipsRangeValidator( int min )
    {
        super( min );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidationMessage validate( Property<Number> property )
    {
        Number value = property.getValue();
        if ( value == null )
        {
            // A null value is an error here, unlike in the string validators.
            return new ValidationMessage( "error.validator.range.null" );
        }

        float pixel = value.floatValue();
        // The limits are in twips, so the pixel value is converted first. Both messages report the
        // converted twips, not the pixels the user entered.
        int twips = Unit.PIXEL.toTwips( pixel );
        if ( twips < getMin() )
        {
            return new ValidationMessage( "error.validator.range.min.twips", getMin(), twips );
        }
        else if ( twips > getMax() )
        {
            return new ValidationMessage( "error.validator.range.max.twips", getMax(), twips );
        }

        return null;
    }
}
