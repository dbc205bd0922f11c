/*
 * Hand-built ParameterizedType that describes a generic type from a raw type and its argument
 * types, with no owner type. Equality and hash use the raw type and the arguments element by
 * element, so two instances built from equal parts act as one map key.
 */
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 *  Holds a generic type. A standalone implementation of {@link ParameterizedType}.
 */
public class JsonParameterizedType implements ParameterizedType {

    /**
     * Must not be null: hashCode and equals call its methods without a check.
     */
    private final Type rawType;
    /**
     * Stored as given; getActualTypeArguments returns this same array.
     */
    private final Type[] typeArguments;

    /**
     * @param rawType the raw type of the parameter
     * @param typeArguments the parameter
     */
    public JsonParameterizedType( Type rawType, Type... typeArguments ) {
        this.rawType = rawType;
        this.typeArguments = typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getRawType() {
        return rawType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getOwnerType() {
        // Always null, so no enclosing type is recorded even for a nested raw type.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Consistent with equals: an equal raw type and element-wise equal arguments give equal
        // hashes.
        return rawType.hashCode() + Arrays.hashCode( typeArguments );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Only this class compares equal, so a ParameterizedType obtained by reflection for the
        // same type is not equal and gets its own TypeInfo cache entry.
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        JsonParameterizedType type = (JsonParameterizedType)obj;
        return rawType.equals( type.rawType ) && Arrays.equals( typeArguments, type.typeArguments );
    }
}
