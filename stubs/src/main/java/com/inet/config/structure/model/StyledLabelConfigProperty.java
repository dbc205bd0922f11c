// Stand-in for the platform's class com.inet.config.structure.model.StyledLabelConfigProperty (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import java.util.Set;

/**
 * A text shown in a style.
 */
public class StyledLabelConfigProperty extends ConfigProperty {

    /**
     * The styles of the text.
     */
    public enum Style {
        /** A warning. */
        warning
    }

    private final Set<Style> styles;

    /**
     * @param styles the styles
     * @param order the position in the group
     * @param key the key
     * @param prefix the text in front of the message
     * @param message the message
     */
    public StyledLabelConfigProperty( Set<Style> styles, int order, String key, String prefix, String message ) {
        super( order, key, "StyledLabel", prefix, message, null, null );
        this.styles = styles;
    }
}
