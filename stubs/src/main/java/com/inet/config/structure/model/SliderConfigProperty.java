// Stand-in for the platform's class com.inet.config.structure.model.SliderConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A property with a slider between two bounds.
 */
public class SliderConfigProperty extends ConfigProperty {

    /**
     * A bound of the slider with its label.
     */
    public static class SliderBound {

        private final double value;

        private final String label;

        /**
         * @param value the value of the bound
         * @param label the label at the bound
         */
        public SliderBound( double value, String label ) {
            this.value = value;
            this.label = label;
        }
    }

    private final SliderBound min;

    private final SliderBound max;

    private final boolean showValue;

    private String unit;

    /**
     * @param order the position in the group
     * @param key the key of the value
     * @param label the label
     * @param value the current value
     * @param tooltip the tool tip
     * @param min the lower bound
     * @param max the upper bound
     * @param showValue true to show the value beside the slider
     */
    public SliderConfigProperty( int order, String key, String label, String value, String tooltip, SliderBound min, SliderBound max, boolean showValue ) {
        super( order, key, "Slider", label, value, tooltip, null );
        this.min = min;
        this.max = max;
        this.showValue = showValue;
    }

    /**
     * @param unit the unit shown with the value
     * @return this property
     */
    public SliderConfigProperty setUnit( String unit ) {
        this.unit = unit;
        return this;
    }
}
