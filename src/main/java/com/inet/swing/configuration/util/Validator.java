package com.inet.swing.configuration.util;

/**
 * Checks the input of a {@link FormattedTextBox}.
 */
public interface Validator {

    /**
     * @param value the input
     * @return the error message, null if the input is valid
     */
    String isValid( String value );
}
