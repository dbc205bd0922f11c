/*
 * Gives OutputBuffer its own type with the same two constructors, so it grows, writes and hands on
 * data exactly like OutputBuffer.
 */
package com.inet.report.biff;

/**
 * A growing buffer of the binary elements of a font file, for example its tables.
 */
public class FormatElements extends OutputBuffer {

    /**
     * Creates an empty buffer.
     */
    public FormatElements() {
        super();
    }

    /**
     * Creates an empty buffer.
     *
     * @param capacity the initial capacity
     */
    public FormatElements( int capacity ) {
        super( capacity );
    }
}
