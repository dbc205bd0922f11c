/*
 * Static factories for a single-choice field whose value is a string. The overloads without help
 * or recommendation pass null for them and end in the seven-argument form. That form builds a
 * UIPdfcSelectProperty and adds it to the container through container.custom, returning what that
 * call gives back. The concrete return type lets callers read the options, label, tooltip and help
 * later.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIPropertyContainer;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates selections of the profile user interface.
 */
@InternalApi
public class PdfcSelectBuilder {

    /**
     * Private, because only the static methods are meant to be used.
     */
    private PdfcSelectBuilder() {
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param options the options; the value of the field is the value of an option
     * @return the selection, added to the container
     */
    public static UIPdfcSelectProperty create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, @Nonnull List<SelectOption> options ) {
        // Same as the seven-argument form with neither help nor recommendation.
        return create( container, key, label, tooltip, options, null, null );
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param options the options; the value of the field is the value of an option
     * @param help the help, may be null
     * @return the selection, added to the container
     */
    public static UIPdfcSelectProperty create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, @Nonnull List<SelectOption> options,
                                               @Nullable PdfcHelpContent help ) {
        return create( container, key, label, tooltip, options, help, null );
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param options the options; the value of the field is the value of an option
     * @param help the help, may be null
     * @param recommendation the text shown if a value is recommended for the documents, may be null
     * @return the selection, added to the container
     */
    public static UIPdfcSelectProperty create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, @Nonnull List<SelectOption> options,
                                               @Nullable PdfcHelpContent help, @Nullable String recommendation ) {
        // The property's constructor copies the options list, so changes to the caller's list
        // afterwards do not affect the field.
        return container.custom( new UIPdfcSelectProperty( key, label, tooltip, options, help, recommendation ) );
    }
}
