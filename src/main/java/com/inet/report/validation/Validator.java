package com.inet.report.validation;

/**
 * Checks a text value. A null message means the value passed.
 */
public interface Validator {

    /**
     * Validate the String.
     *
     * @param s the string
     * @return null if the string is valid, else the message that describes why it isn't valid.
     */
    String getErrorMessage( String s );


}
