package com.inet.lib.g.events;

import com.inet.lib.log.ValidationError;
import com.inet.lib.g.components.ValidatedTextPane;

/**
 * Produces the validation result for a validated text component.
 */
@SuppressWarnings("UnusedDeclaration")
public interface ComponentFactory
{
    /**
     * Builds the validation result for the given validated text pane.
     */
    ValidationError createComponent( ValidatedTextPane validatedText );

}
