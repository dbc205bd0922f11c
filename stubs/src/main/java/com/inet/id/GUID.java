// Stand-in for the platform's class com.inet.id.GUID (the maker's platform is not served by any registry).
package com.inet.id;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A global unique ID. Its string form is the ID, so any non empty string is an ID.
 */
public final class GUID implements Serializable, Comparable<GUID> {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;

    /**
     * @param id the string form of the ID
     * @throws IllegalArgumentException if the string is null or empty
     */
    public GUID( String id ) {
        if( id == null || id.isEmpty() ) {
            throw new IllegalArgumentException( "Empty GUID" );
        }
        this.id = id;
    }

    /**
     * @return a new random ID
     */
    @Nonnull
    public static GUID generateNew() {
        return new GUID( new BigInteger( 128, RANDOM ).toString( 36 ) );
    }

    /**
     * @param legacyId a numeric ID of an older version
     * @return the GUID that always stands for the numeric ID
     */
    @Nonnull
    public static GUID generateFor( int legacyId ) {
        return new GUID( "legacy" + Integer.toString( legacyId, 36 ) );
    }

    /**
     * @param id the string form of the ID, can be null
     * @return the ID or null
     */
    @Nullable
    public static GUID valueOf( @Nullable String id ) {
        return id == null ? null : new GUID( id );
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && ((GUID)obj).id.equals( id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo( GUID other ) {
        return id.compareTo( other.id );
    }
}
