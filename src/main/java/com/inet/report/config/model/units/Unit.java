package com.inet.report.config.model.units;

import com.inet.report.config.model.Localizer;
import com.inet.report.config.model.MessageLookup;

/**
 * All supported units
 *
 */
public enum Unit implements Localizer
{

    /**
     * Each factor is the number of twips in one unit: 1440 per inch, 20 per point (1440 / 72),
     * about 566.93 per cm and 15 per pixel at 96 dpi.
     */
    INCH( "unit.inch", 1440, false ),

    POINT( "unit.points", 20, false ),

    CM( "unit.cm", 1440 / 2.54d, true ),

    MM( "unit.mm", 1440 / 25.4d, true ),

    TWIPS( "unit.twips", 1, false ),

    PIXEL( "unit.pixel", 1440 / 96d, false ),;

    private String key;

    private double factor;

    /**
     * @param key
     * @param factor
     * @param isTransformable <code>true</code> if the unit can be transform to and from other units
     */
    private Unit( String key, double factor, boolean isTransformable )
    {
        this.key = key;
        this.factor = factor;
    }

    /**
     * Returns value in twip
     * @param value in {@link Unit}
     * @return Converts the overgiven value from this unit to twips.
     */
    public int toTwips( double value )
    {
        // Rounds to the nearest twip; for example, CM.toTwips(1) = round(566.93) = 567. The long
        // result is cut to int.
        return Double.valueOf( Math.round( value * factor ) ).intValue();
    }

    /**
     * Returns the factor.
     * @return Returns the factor with which the value of the current unit has to be multiplied
     * to get the equivalent in twips.
     */
    public double getFactor()
    {
        return factor;
    }

    /**
     * Returns a given value in twips translated to this Unit
     *
     * @param value in twips
     * @return value in this {@link Unit}
     */
    public double fromTwips( int value )
    {
        // No rounding, so a round trip can drift: CM.fromTwips(567) is about 1.0001.
        return value / factor;
    }

    /**
     * Returns the key of this unit.
     * @return the key
     */
    @Override
    public String toString()
    {
        // Returns the message key, not the constant name, so Unit.valueOf(toString()) fails.
        return key;
    }

    @Override
    public String localize( MessageLookup messageLookup )
    {
        return messageLookup.getMessage( key );
    }

    /**
     * @return The key to resolve the nicestring in a bundle
     */
    public String getKey()
    {
        return key;
    }
}
