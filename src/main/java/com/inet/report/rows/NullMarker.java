/*
 * Provides one shared marker object that stands in for null where a value is required. It compares
 * equal to null and to itself but lower than every other value, and serialization keeps it a
 * single instance.
 */
package com.inet.report.rows;

import java.io.Serializable;

/**
 * Stands for a null value where a value must not be null, for example a null group value. It sorts before all other
 * values.
 */
public final class NullMarker implements Comparable<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only instance.
     */
    public static final NullMarker NULL_VALUE = new NullMarker();

    /**
     * Private, so that NULL_VALUE stays the only instance this class makes.
     */
    private NullMarker() {
    }

    /**
     * Compares with another value: equal to null and to the marker, less than any other value.
     * @param other the other value
     * @return 0 or -1
     */
    @Override
    public int compareTo( Object other ) {
        // Only the marker's own side of the comparison is defined here: any non-null value that is
        // not a marker gives -1.
        return other == null || other instanceof NullMarker ? 0 : -1;
    }

    /**
     * Keeps the single instance after deserialization.
     * @return the single instance
     */
    private Object readResolve() {
        // Replaces each deserialized copy with NULL_VALUE, so identity checks against it still
        // hold.
        return NULL_VALUE;
    }

    @Override
    public String toString() {
        return "";
    }
}
