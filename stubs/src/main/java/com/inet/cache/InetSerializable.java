// Stand-in for the platform's interface com.inet.cache.InetSerializable (the maker's platform is not served by any registry).
package com.inet.cache;

/**
 * A value of a store map that is written to and read from a stream by its own serializer.
 *
 * @param <T> the type of the value
 * @param <S> the type of its serializer
 */
public interface InetSerializable<T extends InetSerializable<T, S>, S extends InetSerializer<T, S>> {

    /**
     * @return the serializer that writes and reads this value
     */
    S getSerializer();
}
