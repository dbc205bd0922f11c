// Stand-in for the platform's list of CSV delimiters, used by the reporting engine's CSV parser.
package com.inet.shared.utils;

/**
 * The characters that may separate the values of a CSV file.
 */
public enum CsvDelimiters {
    SEMICOLON( ';' ), COMMA( ',' ), TAB( '\t' ), PIPE( '|' );

    private final char delimiter;

    CsvDelimiters( char delimiter ) {
        this.delimiter = delimiter;
    }

    /**
     * @return the character
     */
    public char getDelimiter() {
        return delimiter;
    }
}
