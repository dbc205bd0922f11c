// Stand-in for the platform's interface com.inet.cache.InetSerializer (the maker's platform is not served by any registry).
package com.inet.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads values of one {@link InetSerializable} type. Store maps create a serializer with its no-argument
 * constructor to read a value back.
 *
 * @param <T> the type of the value
 * @param <S> the type of this serializer
 */
public interface InetSerializer<T extends InetSerializable<T, S>, S extends InetSerializer<T, S>> {

    /**
     * Write the value to the stream.
     * @param out the target stream
     * @param value the value to write
     * @throws IOException if writing fails
     */
    void write( OutputStream out, T value ) throws IOException;

    /**
     * Read a value from the stream.
     * @param in the source stream
     * @return the value
     * @throws IOException if reading fails
     */
    T read( InputStream in ) throws IOException;
}
