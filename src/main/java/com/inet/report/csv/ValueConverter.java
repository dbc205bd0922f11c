package com.inet.report.csv;

/**
 * Converts the text of a cell to the value of a column type.
 *
 * @param <T> the type of the values
 */
public interface ValueConverter<T> {

    /**
     * Converts a text; an empty text gives null.
     *
     * @param value the text
     * @return the value
     * @throws Exception if the text is no value of this type
     */
    T convert( String value ) throws Exception;
}
