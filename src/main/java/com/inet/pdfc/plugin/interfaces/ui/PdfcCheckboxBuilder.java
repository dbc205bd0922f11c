/*
 * Static factories that build a boolean check box and add it to a UI property container in one
 * call. The two shorter overloads pass null for help and recommendation and end in the
 * six-argument form. That form builds the private Checkbox subclass and hands it to
 * container.custom, and the property that call returns is what the caller gets back.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates check boxes of the profile user interface, with tooltip, help and recommendation text.
 */
@InternalApi
public class PdfcCheckboxBuilder {

    /**
     * Private, because the class only holds static factory methods and no instances are ever made.
     */
    private PdfcCheckboxBuilder() {
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @return the check box, added to the container
     */
    public static UIProperty<Boolean> create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip ) {
        // Delegates with both help and recommendation null, which gives a plain check box.
        return create( container, key, label, tooltip, null, null );
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param help the help, may be null
     * @return the check box, added to the container
     */
    public static UIProperty<Boolean> create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, @Nullable PdfcHelpContent help ) {
        return create( container, key, label, tooltip, help, null );
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param help the help, may be null
     * @param recommendation the text shown if checking the box is recommended for the documents, may be null
     * @return the check box, added to the container
     */
    public static UIProperty<Boolean> create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, @Nullable PdfcHelpContent help,
                                              @Nullable String recommendation ) {
        // The property is already in the container when the caller receives it, so the caller only
        // configures it further and does not add it again.
        return container.custom( new Checkbox( key, label, tooltip, help, recommendation ) );
    }

    /**
     * A check box with help and recommendation text.
     */
    private static class Checkbox extends UIProperty<Boolean> {

        private final PdfcHelpContent help;

        private final String recommendation;

        private Checkbox( String key, String label, String tooltip, PdfcHelpContent help, String recommendation ) {
            // The type name "checkbox" is fixed here. Key, label and tooltip go to UIProperty
            // unchanged, and help and recommendation stay on this instance, either of them
            // possibly null.
            super( "checkbox", key, label, tooltip );
            this.help = help;
            this.recommendation = recommendation;
        }
    }
}
