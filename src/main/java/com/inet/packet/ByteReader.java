/*
 * Cursor over a byte array that starts at a fixed offset: every read advances one shared position.
 * getPosition, setPosition, size and reset all count from that offset, while the end of the array
 * is the end of the data.
 */
package com.inet.packet;

/**
 * Reads values from a byte array: bytes, 4 byte ints with the high byte first and variable length numbers.
 */
class ByteReader {

    private final byte[] data;

    private final int start;

    private int position;

    /**
     * @param data the data
     * @param offset the start of the data in the array
     */
    ByteReader( byte[] data, int offset ) {
        this.data = data;
        this.start = offset;
        this.position = offset;
    }

    /**
     * Moves to the start of the data.
     */
    void reset() {
        position = start;
    }

    /**
     * @return the next byte
     */
    int readByte() {
        // The byte is sign-extended, so 0x80 to 0xFF come back as -128 to -1.
        return data[position++];
    }

    /**
     * @return the next 4 bytes as int, the high byte first
     */
    int readInt() {
        // The first byte needs no mask because shifting it by 24 pushes its sign bits out; the
        // bytes 00 00 01 2C give 300.
        int value = ( data[position] << 24 ) | ( ( data[position + 1] & 0xFF ) << 16 ) | ( ( data[position + 2] & 0xFF ) << 8 ) | ( data[position + 3] & 0xFF );
        position += 4;
        return value;
    }

    /**
     * @return the next variable length number: 7 bits a byte, low bits first, the high bit set where more bytes follow
     */
    int readVarInt() {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = data[position++];
            // Example: 0xAC 0x02 gives 0x2C plus 2 shifted by 7, that is 44 + 256 = 300; the loop
            // ends at the first byte without the high bit.
            value |= ( b & 0x7F ) << shift;
            shift += 7;
        } while( ( b & 0x80 ) != 0 );
        return value;
    }

    /**
     * @return the size of the data
     */
    int size() {
        return data.length - start;
    }

    /**
     * @return the count of bytes after the read position
     */
    int available() {
        return data.length - position;
    }

    /**
     * @return the read position, relative to the start of the data
     */
    int getPosition() {
        return position - start;
    }

    /**
     * @param pos the read position, relative to the start of the data
     */
    void setPosition( int pos ) {
        position = start + pos;
    }

    /**
     * @return the array that holds the data
     */
    byte[] getBuffer() {
        return data;
    }
}
