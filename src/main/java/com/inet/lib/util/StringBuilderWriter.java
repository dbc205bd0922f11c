package com.inet.lib.util;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer which will append data to a StringBuilder.
 * <p>
 *
 * <p>NOTE: This implementation, as an alternative to <code>StringBuffer</code>,
 * is not synchronized.</p>
 * 
 */
public class StringBuilderWriter extends Writer {

    /**
     * When a builder is passed in, all writes go into the caller's builder. Neither class
     * synchronizes access to it.
     */
    private final StringBuilder builder;

    /**
     * Construct a new {@link StringBuilder} instance with default capacity.
     */
    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }

    /**
     * Construct a new instance that writes to the given {@link StringBuilder}.
     *
     * @param builder The <code>StringBuilder</code> to use, must not be <code>null</code>
     */
    public StringBuilderWriter( StringBuilder builder ) {
        if( builder == null ) throw new IllegalArgumentException( "Cannot create a StringBuilderWriter with a null target" );
        this.builder = builder;
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
        // nothing to close
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws IOException {
        // nothing to flush
    }

    /**
     * {@inheritDoc}
     */
    public void write( char[] cbuf, int off, int len ) throws IOException {
        // StringBuilder checks the range itself and throws IndexOutOfBoundsException for an
        // invalid off or len.
        builder.append( cbuf, off, len );
    }

    /**
     * {@inheritDoc}
     */
    public Writer append( char value ) throws IOException {
        builder.append( value );
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public Writer append( CharSequence value ) throws IOException {
        // Following StringBuilder, a null value appends the text "null".
        builder.append( value );
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public Writer append( CharSequence value, int start, int end ) throws IOException {
        // A null value, start >= value.length() or start >= end appends nothing and throws
        // nothing. For example, ("abc", 1, 3) appends "bc".
        if( ( value != null ) && ( start < value.length() ) && ( start < end ) ) {
            builder.append( value, start, end );
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public void write( char[] cbuf ) throws IOException {
        builder.append( cbuf );
    }

    /**
     * {@inheritDoc}
     */
    public void write( int c ) throws IOException {
        // Only the low 16 bits of c are kept, as Writer.write(int) specifies.
        builder.append( (char)c );
    }

    /**
     * {@inheritDoc}
     */
    public void write( String str ) throws IOException {
        builder.append( str );
    }

    /**
     * {@inheritDoc}
     */
    public void write( String str, int off, int len ) throws IOException {
        // StringBuilder takes an end index here and not a length. For example, off 2 with len 3
        // appends characters 2 to 4.
        builder.append( str, off, off + len );
    }

    /**
     * Return the StringBuilder's String representation.
     *
     * @return The StringBuilder String.
     */
    public String toString() {
        return builder.toString();
    }
}
