// Stand-in for the platform's class com.inet.cache.PersistenceKey (the maker's platform is not served by any registry).
package com.inet.cache;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Key of an entry in a store map. Two keys are equal if their key values are equal.
 */
public final class PersistenceKey implements Serializable {

    private final String keyValue;

    private final transient Object runtimeData;

    private PersistenceKey( String keyValue, Object runtimeData ) {
        this.keyValue = keyValue;
        this.runtimeData = runtimeData;
    }

    /**
     * Create a key for the given value.
     * @param keyValue the value of the key
     * @return the key
     */
    @Nonnull
    public static PersistenceKey create( @Nonnull String keyValue ) {
        if( keyValue == null ) {
            throw new IllegalArgumentException( "key value must not be null" );
        }
        return create( keyValue, null );
    }

    /**
     * Create a key for the given value with data for the time the program runs, e.g. about the entry it names.
     * @param keyValue the value of the key
     * @param runtimeData the data, not part of the equality and not serialized, may be null
     * @return the key
     */
    @Nonnull
    public static PersistenceKey create( @Nonnull String keyValue, Object runtimeData ) {
        if( keyValue == null ) {
            throw new IllegalArgumentException( "key value must not be null" );
        }
        return new PersistenceKey( keyValue, runtimeData );
    }

    /**
     * @return the data given to {@link #create(String, Object)}, null after deserialization
     */
    public Object getRuntimeData() {
        return runtimeData;
    }

    /**
     * @return the value of this key
     */
    @Nonnull
    public String keyValue() {
        return keyValue;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof PersistenceKey && keyValue.equals( ((PersistenceKey)obj).keyValue );
    }

    @Override
    public int hashCode() {
        return keyValue.hashCode();
    }

    /**
     * @return the key value, so that {@link #create(String)} of it gives an equal key
     */
    @Override
    public String toString() {
        return keyValue;
    }
}
