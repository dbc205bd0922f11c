// Stand-in for the platform's class com.inet.lib.ui.UISliderProperty (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import java.math.BigDecimal;

/**
 * A slider that sets a number between a minimum and a maximum in steps.
 */
public class UISliderProperty extends UIProperty<Number> {

    /** The type of a plain slider. */
    public static final String TYPE_SLIDER = "slider";

    /**
     * How the slider shows its value.
     */
    public enum Format {
        /** As a decimal number. */
        DECIMAL,
        /** As a percentage. */
        PERCENT
    }

    private final double minValue;

    private final double maxValue;

    private final double step;

    private String suffix;

    private Format format = Format.DECIMAL;

    /**
     * @param type the type of the field, which names its renderer
     * @param key the key of the value
     * @param label the label
     * @param description the description
     * @param minValue the smallest value
     * @param maxValue the largest value
     * @param step the step between values
     */
    public UISliderProperty( String type, String key, String label, String description, double minValue, double maxValue, double step ) {
        super( type, key, label, description );
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    /**
     * @param suffix the unit shown after the value, null for none
     */
    public void setSuffix( String suffix ) {
        this.suffix = suffix;
    }

    /**
     * @param format how the value is shown
     */
    public void setFormat( Format format ) {
        this.format = format;
    }

    @Override
    boolean accepts( Object value ) {
        try {
            double number = new BigDecimal( String.valueOf( value ) ).doubleValue();
            return number >= minValue && number <= maxValue;
        } catch( NumberFormatException e ) {
            return false;
        }
    }
}
