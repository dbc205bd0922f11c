package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * A Pair that groups a string property and a number property.
 */
public class PropertyPair extends CompositeProperty {

    /**
     * Create an empty PropertyPair.
     */
    public PropertyPair() {
        // Creates no children, so getFirst and getSecond throw IndexOutOfBoundsException.
        super();
    }

    /**
     * Create a new PropertyPair.
     * 
     * @param first the first property for the pair.
     * @param second the second property for the pair.
     */
    public PropertyPair(ConfigProperty first, ConfigProperty second) {
        // The order matters: getFirst casts child 0 and getSecond casts child 1.
        super(new StringProperty(first), new NumberItem(second));
    }

    /**
     * The first Property.
     *
     * @return the first.
     */
    public final StringProperty getFirst() {
        return (StringProperty)getChildren().get(0);
    }

    /**
     * The second Property.
     *
     * @return the number-Property.
     */
    public final NumberItem getSecond() {
        return (NumberItem)getChildren().get(1);
    }

}
