/*
 * Keeps all data in one byte array that grows on demand, with count marking how many bytes are
 * valid. Every append calls grow first and then advances count, while the ...At methods patch
 * bytes already written without moving count. markHeaderEnd reserves a zero length field that
 * ensureCapacity fills later, and insert and insertLength shift existing data to put bytes in
 * front of it. The result leaves through writeTo, toByteArray or getBuffer.
 */
package com.inet.report.biff;

import java.io.OutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing byte buffer that the writers fill and then hand on to a stream or to another buffer.
 * Binary values are written big-endian (like {@link java.io.DataOutput}), numbers of the record
 * format as variable-length integers, and text either byte for byte (PDF, PostScript, RTF) or as
 * UTF-8 (HTML).
 */
public class OutputBuffer extends OutputStream {

    /**
     * Upper-case digits indexed by a 4-bit value, used by writeByteAsHexString.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Its length is the capacity, not the data size; grow replaces it with a larger copy.
     */
    private byte[] buf;

    /**
     * Count of valid bytes at the start of buf; every append writes at this index.
     */
    private int count;

    /**
     * Creates a buffer with a default start capacity.
     */
    public OutputBuffer() {
        this( 256 );
    }

    /**
     * Creates a buffer.
     * @param capacity the start capacity in bytes
     */
    public OutputBuffer( int capacity ) {
        // A requested capacity below 16, including zero or a negative value, is raised to 16.
        buf = new byte[Math.max( capacity, 16 )];
    }

    private void grow( int min ) {
        if( min > buf.length ) {
            // Doubling keeps copies rare over many small writes, and a larger need is met exactly:
            // with 16 bytes, a need of 17 gives 32 and a need of 100 gives 100.
            buf = Arrays.copyOf( buf, Math.max( min, buf.length * 2 ) );
        }
    }

    /**
     * Makes room for the given size; where the buffer starts with a header ({@link #markHeaderEnd()}),
     * the final size is also stored as its length field.
     * @param size the size the data will have
     * @param lengthPos the position of the 4-byte length field
     */
    public void ensureCapacity( int size, int lengthPos ) {
        // Only the array grows and count stays unchanged, so size() does not report the new size;
        // lengthPos + 3 must already lie inside the array, as it does for the field markHeaderEnd
        // reserved.
        grow( size );
        putInt( lengthPos, size );
    }

    /**
     * Ends the stream header: reserves the 4-byte field that takes the total length.
     */
    public void markHeaderEnd() {
        // Writes four zero bytes at the current end; their position is the lengthPos to pass to
        // ensureCapacity later.
        writeInt( 0 );
    }

    @Override
    public void write( int b ) {
        grow( count + 1 );
        buf[count++] = (byte)b;
    }

    @Override
    public void write( byte[] b ) {
        write( b, 0, b.length );
    }

    @Override
    public void write( byte[] b, int off, int len ) {
        // len must not be negative, and off + len must lie inside b, or arraycopy throws after
        // grow has already run.
        grow( count + len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Writes the given bytes.
     * @param b the bytes
     */
    public void writeBytes( byte[] b ) {
        write( b, 0, b.length );
    }

    /**
     * Writes one byte.
     * @param b the byte, the low 8 bits are used
     */
    public void writeByte( int b ) {
        write( b );
    }

    /**
     * Writes a boolean as one byte.
     * @param v the value
     */
    public void writeBoolean( boolean v ) {
        write( v ? 1 : 0 );
    }

    /**
     * Writes a short big-endian.
     * @param v the value
     */
    public void writeShort( int v ) {
        // Each write keeps only the low 8 bits, so 0x1234 becomes 12 34 and bits above 16 are
        // ignored.
        write( v >>> 8 );
        write( v );
    }

    /**
     * Writes an int big-endian.
     * @param v the value
     */
    public void writeInt( int v ) {
        // Grows once for all four bytes, then putInt stores them from high to low.
        grow( count + 4 );
        putInt( count, v );
        count += 4;
    }

    /**
     * Writes an int little-endian.
     * @param v the value
     */
    public void writeInverseInt( int v ) {
        // Low byte first: 0x01020304 becomes 04 03 02 01.
        write( v );
        write( v >>> 8 );
        write( v >>> 16 );
        write( v >>> 24 );
    }

    /**
     * Writes a short little-endian.
     * @param v the value
     */
    public void writeInversShort( int v ) {
        write( v );
        write( v >>> 8 );
    }

    /**
     * Overwrites an int little-endian, inside the written data.
     * @param v the value
     * @param pos the position
     */
    public void setIntAt( int v, int pos ) {
        // Little-endian, unlike writeIntAt, which stores the same int big-endian; pos + 3 must lie
        // inside the array, and count does not move.
        buf[pos] = (byte)v;
        buf[pos + 1] = (byte)(v >>> 8);
        buf[pos + 2] = (byte)(v >>> 16);
        buf[pos + 3] = (byte)(v >>> 24);
    }

    /**
     * Writes a long big-endian.
     * @param v the value
     */
    public void writeLong( long v ) {
        // The high 32 bits come first, so the two ints together form the 8 bytes big-endian.
        writeInt( (int)(v >>> 32) );
        writeInt( (int)v );
    }

    /**
     * Writes a double as its 8 bytes big-endian.
     * @param v the value
     */
    public void writeDouble( double v ) {
        writeLong( Double.doubleToLongBits( v ) );
    }

    /**
     * Writes a string in the modified UTF-8 form of {@link java.io.DataOutput#writeUTF(String)}.
     * @param s the string
     */
    public void writeUTF( String s ) {
        int start = count;
        // Placeholder for the 2-byte length, patched after the loop because the encoded length is
        // only known then.
        writeShort( 0 );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            // Char 0 falls to the two-byte branch and becomes C0 80, so the encoded text holds no
            // zero byte; each surrogate half takes the three-byte branch on its own.
            if( c != 0 && c < 0x80 ) {
                write( c );
            } else if( c < 0x800 ) {
                write( 0xC0 | (c >> 6) );
                write( 0x80 | (c & 0x3F) );
            } else {
                write( 0xE0 | (c >> 12) );
                write( 0x80 | ((c >> 6) & 0x3F) );
                write( 0x80 | (c & 0x3F) );
            }
        }
        int len = count - start - 2;
        if( len > 0xFFFF ) {
            // Resetting count drops the partly written string, so the buffer is as it was before
            // the call when the exception leaves.
            count = start;
            throw new IllegalArgumentException( "encoded string too long: " + len + " bytes" );
        }
        // The length counts encoded bytes, not chars: "é" is one char but two bytes.
        buf[start] = (byte)(len >>> 8);
        buf[start + 1] = (byte)len;
    }

    /**
     * Writes a number of the record format: 7 bits a byte, low bits first, the high bit set where
     * more bytes follow.
     * @param v the value
     */
    public void writeNumber( int v ) {
        // The loop runs while bits above the low 7 remain, and the unsigned shift makes a negative
        // value end after 5 bytes; 300 gives AC, then 02.
        while( (v & ~0x7F) != 0 ) {
            write( (v & 0x7F) | 0x80 );
            v >>>= 7;
        }
        write( v );
    }

    /**
     * Inserts the length of a record at its start as a number of the record format.
     * @param pos the position where the record data starts
     * @param length the length of the record data
     */
    public void insertLength( int pos, int length ) {
        // The number goes to a small buffer first because its byte count depends on the value: 1
        // byte up to 127, 2 bytes up to 16383.
        OutputBuffer len = new OutputBuffer( 16 );
        len.writeNumber( length );
        insert( pos, len );
    }

    /**
     * Inserts the content of another buffer at a position.
     * @param pos the position
     * @param other the buffer to insert
     */
    public void insert( int pos, OutputBuffer other ) {
        int len = other.count;
        grow( count + len );
        // Moves the tail from pos up by len bytes before the new bytes are copied in; pos must not
        // exceed size().
        System.arraycopy( buf, pos, buf, pos + len, count - pos );
        System.arraycopy( other.buf, 0, buf, pos, len );
        count += len;
    }

    /**
     * Overwrites an int big-endian, inside the written data.
     * @param pos the position
     * @param v the value
     */
    public void writeIntAt( int pos, int v ) {
        putInt( pos, v );
    }

    /**
     * Overwrites one byte.
     * @param b the byte
     * @param pos the position, inside the written data
     */
    public void writeAt( int b, int pos ) {
        buf[pos] = (byte)b;
    }

    /**
     * Writes a short little-endian at a position.
     * @param v the value
     * @param pos the position
     */
    public void writeInversShortAt( int v, int pos ) {
        writeAt( v, pos );
        writeAt( v >>> 8, pos + 1 );
    }

    /**
     * Writes a double little-endian (its IEEE 754 bits, low byte first).
     * @param v the value
     */
    public void writeInverseDouble( double v ) {
        long bits = Double.doubleToLongBits( v );
        for( int i = 0; i < 8; i++ ) {
            write( (int)(bits >>> (8 * i)) );
        }
    }

    /**
     * Writes bytes at a position; the data grows where they reach past its end.
     * @param b the bytes
     * @param off the offset in b
     * @param pos the position in this buffer
     * @param len the count of bytes
     */
    public void writeAt( byte[] b, int off, int pos, int len ) {
        // Unwritten bytes between the old end and pos keep whatever the array holds; count rises
        // only where the new bytes end past it.
        grow( pos + len );
        System.arraycopy( b, off, buf, pos, len );
        count = Math.max( count, pos + len );
    }

    /**
     * Shared by writeInt, writeIntAt and ensureCapacity; it neither checks nor moves count.
     */
    private void putInt( int pos, int v ) {
        buf[pos] = (byte)(v >>> 24);
        buf[pos + 1] = (byte)(v >>> 16);
        buf[pos + 2] = (byte)(v >>> 8);
        buf[pos + 3] = (byte)v;
    }

    /**
     * Writes the low byte of each character, for the syntax of PDF, PostScript and RTF.
     * @param s the text
     */
    public void writeString( String s ) {
        int len = s.length();
        // One byte per char, so the needed room is known in advance and the loop writes straight
        // into the array.
        grow( count + len );
        for( int i = 0; i < len; i++ ) {
            // The cast keeps the low 8 bits: 'é' (0xE9) gives the byte E9, and a char above 0xFF
            // loses its high byte.
            buf[count++] = (byte)s.charAt( i );
        }
    }

    /**
     * Same as {@link #writeString(String)}.
     * @param s the text
     */
    public void writeAscii( String s ) {
        writeString( s );
    }

    /**
     * Same as {@link #writeString(String)}.
     * @param s the text
     */
    public void writeText( String s ) {
        writeString( s );
    }

    /**
     * Writes one character as one byte.
     * @param c the character
     */
    public void write( char c ) {
        write( (int)c );
    }

    /**
     * Writes text as UTF-8.
     * @param s the text
     */
    public void write( String s ) {
        write( s.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Same as {@link #write(String)}.
     * @param s the text
     */
    public void writeRaw( String s ) {
        write( s );
    }

    /**
     * Same as {@link #write(String)}.
     * @param s the text
     */
    public void print( String s ) {
        write( s );
    }

    /**
     * Same as {@link #write(String)}.
     * @param s the text
     * @return this buffer
     */
    public OutputBuffer append( String s ) {
        write( s );
        return this;
    }

    /**
     * Writes one character as UTF-8.
     * @param c the character
     */
    public void writeChar( char c ) {
        if( c < 0x80 ) {
            write( c );
        } else {
            // Non-ASCII chars go through a String so that they get their multi-byte UTF-8 form,
            // two bytes for 'é'.
            write( String.valueOf( c ) );
        }
    }

    /**
     * Writes text as UTF-8 with the characters that HTML reserves as entities.
     * @param s the text
     */
    public void writeEncoded( String s ) {
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '<':
                    writeString( "&lt;" );
                    break;
                case '>':
                    writeString( "&gt;" );
                    break;
                case '&':
                    writeString( "&amp;" );
                    break;
                case '"':
                    writeString( "&quot;" );
                    break;
                case '\'':
                    writeString( "&#39;" );
                    break;
                default:
                    // A surrogate pair is written as one two-char string, so the code point gets
                    // its single 4-byte UTF-8 form instead of each half being encoded alone.
                    if( i + 1 < s.length() && Character.isSurrogatePair( c, s.charAt( i + 1 ) ) ) {
                        write( s.substring( i, i + 2 ) );
                        i++;
                    } else {
                        writeChar( c );
                    }
            }
        }
    }

    /**
     * Writes an int as decimal text.
     * @param v the value
     */
    public void writeIntAsString( int v ) {
        writeString( Integer.toString( v ) );
    }

    /**
     * Writes a byte as two hexadecimal digits.
     * @param b the byte, the low 8 bits are used
     */
    public void writeByteAsHexString( int b ) {
        // The masks cut the sign bits that a negative byte carries after widening, so the byte -1
        // gives "FF" and 0xAB gives "AB".
        write( HEX[(b >> 4) & 0xF] );
        write( HEX[b & 0xF] );
    }

    /**
     * Writes bytes as hexadecimal digits, two for each byte.
     * @param b the bytes
     */
    public void writeBytesAsHexString( byte[] b ) {
        for( byte x : b ) {
            writeByteAsHexString( x );
        }
    }

    /**
     * Writes a number as decimal text with a point.
     * @param v the value
     * @param decimals the most digits after the point
     * @param trim true to drop trailing zeros (and a trailing point)
     */
    public void writeDecimal( double v, int decimals, boolean trim ) {
        // BigDecimal.valueOf starts from the shortest decimal text of the double, so 2.345 with 2
        // decimals rounds to 2.35 rather than being rounded from its binary value.
        java.math.BigDecimal d = java.math.BigDecimal.valueOf( v ).setScale( decimals, java.math.RoundingMode.HALF_UP );
        if( trim ) {
            // stripTrailingZeros can leave a negative scale, turning 100 into 1E+2; setScale(0)
            // brings it back so that toPlainString writes "100". 1.50 becomes 1.5.
            d = d.stripTrailingZeros();
            if( d.scale() < 0 ) {
                d = d.setScale( 0 );
            }
        }
        if( d.signum() == 0 ) {
            d = d.abs();
        }
        writeString( d.toPlainString() );
    }

    /**
     * Same as {@link #writeDecimal(double, int, boolean)}.
     * @param v the value
     * @param decimals the most digits after the point
     * @param trim true to drop trailing zeros
     */
    public void writeNumber( double v, int decimals, boolean trim ) {
        writeDecimal( v, decimals, trim );
    }

    /**
     * Same as {@link #writeDecimal(double, int, boolean)}.
     * @param v the value
     * @param decimals the most digits after the point
     * @param trim true to drop trailing zeros
     */
    public void writeFloat( float v, int decimals, boolean trim ) {
        writeDecimal( v, decimals, trim );
    }

    /**
     * Same as {@link #writeDecimal(double, int, boolean)}.
     * @param v the value
     * @param decimals the most digits after the point
     * @param trim true to drop trailing zeros
     */
    public void writeDoubleAsString( double v, int decimals, boolean trim ) {
        writeDecimal( v, decimals, trim );
    }

    /**
     * Writes a number as short decimal text.
     * @param v the value
     * @param decimals the most digits after the point
     */
    public void writeDouble( double v, int decimals ) {
        writeDecimal( v, decimals, true );
    }

    /**
     * Same as {@link #writeDouble(double, int)}.
     * @param v the value
     * @param decimals the most digits after the point
     */
    public void writeNumber( double v, int decimals ) {
        writeDecimal( v, decimals, true );
    }

    /**
     * Writes a float as short decimal text, with at most 5 digits after the point.
     * @param v the value
     */
    public void writeFloat( float v ) {
        // The float widens to a double first, so 0.1f becomes 0.10000000149011612, which rounding
        // to 5 decimals and trimming turn back into 0.1.
        writeDecimal( v, 5, true );
    }

    /**
     * @return the count of bytes written
     */
    public int size() {
        return count;
    }

    /**
     * Same as {@link #size()}.
     * @return the count of bytes written
     */
    public int getLength() {
        return count;
    }

    /**
     * Cuts the data to the given length.
     * @param length the new length, not more than the size
     */
    public void setLength( int length ) {
        // No bounds check is made: length must lie between 0 and size().
        count = length;
    }

    /**
     * Empties the buffer.
     */
    public void reset() {
        count = 0;
    }

    /**
     * @return the internal array; the data is the first {@link #size()} bytes
     */
    public byte[] getBuffer() {
        // The reference can go stale: a later write that grows the buffer replaces the array, and
        // the returned array no longer sees further data.
        return buf;
    }

    /**
     * @return a copy of the data
     */
    public byte[] toByteArray() {
        // Copies exactly size() bytes, so later writes do not affect the returned array.
        return Arrays.copyOf( buf, count );
    }

    /**
     * Appends the data of this buffer to another.
     * @param out the other buffer
     */
    public void writeTo( OutputBuffer out ) {
        out.write( buf, 0, count );
    }

    /**
     * Same as {@link #writeTo(OutputBuffer)}.
     * @param out the other buffer
     */
    public void copyTo( OutputBuffer out ) {
        writeTo( out );
    }

    /**
     * Writes the data of this buffer to a stream.
     * @param out the stream
     * @throws IOException if the stream fails
     */
    public void writeTo( OutputStream out ) throws IOException {
        out.write( buf, 0, count );
    }

    @Override
    public void close() {
        // nothing to release
    }
}
