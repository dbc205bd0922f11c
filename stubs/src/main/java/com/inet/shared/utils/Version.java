// Stand-in for the platform's class com.inet.shared.utils.Version (the maker's platform is not served by any registry).
package com.inet.shared.utils;

import java.io.Serializable;

/**
 * A version like "24.10.284 (2025-01-18)": major, minor, build and micro build number, optionally followed by text.
 * Versions compare by their numbers.
 */
public class Version implements Comparable<Version>, Serializable {

    private final String text;

    private final int[] numbers = new int[4];

    /**
     * Parse a version.
     * @param version the version text; the numbers before the first character that is no digit or dot are used
     */
    public Version( String version ) {
        this.text = version.trim();
        int index = 0;
        int part = 0;
        while( index < text.length() && part < numbers.length ) {
            char c = text.charAt( index++ );
            if( c >= '0' && c <= '9' ) {
                numbers[part] = numbers[part] * 10 + (c - '0');
            } else if( c == '.' ) {
                part++;
            } else {
                break;
            }
        }
    }

    /**
     * @return the version of the running Java
     */
    public static Version getJavaVersion() {
        return new Version( System.getProperty( "java.version" ) );
    }

    /**
     * @return the suffix of a technical build; empty, since this build is no technical build
     */
    public static String getTechnicalBuildSuffix() {
        return "";
    }

    /**
     * @return the major version
     */
    public int getMajor() {
        return numbers[0];
    }

    /**
     * @return the minor version
     */
    public int getMinor() {
        return numbers[1];
    }

    /**
     * @return the build number
     */
    public int getBuild() {
        return numbers[2];
    }

    /**
     * @return the micro build number
     */
    public int getMicroBuild() {
        return numbers[3];
    }

    /**
     * @param other a version
     * @return true if this version is higher than the other
     */
    public boolean isHigherThan( Version other ) {
        return compareTo( other ) > 0;
    }

    /**
     * @param other a version
     * @return true if this version is higher than or equal to the other
     */
    public boolean isHigherOrEquals( Version other ) {
        return compareTo( other ) >= 0;
    }

    @Override
    public int compareTo( Version other ) {
        for( int i = 0; i < numbers.length; i++ ) {
            int diff = Integer.compare( numbers[i], other.numbers[i] );
            if( diff != 0 ) {
                return diff;
            }
        }
        return 0;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Version && compareTo( (Version)obj ) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode( numbers );
    }

    @Override
    public String toString() {
        return text;
    }
}
