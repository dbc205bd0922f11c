package com.inet.report.config.valuefmt;

import com.inet.report.permission.PermissionStore;

/**
 * Resolver to convert an internal gets the value in it readable version.
 */
public interface ValueResolver {
    /**
     * Converts the value in it readable version.
     * 
     * @param store the value to convert
     * @param format format specification
     * @return the human version
     */
    public String resolve( PermissionStore store, String format );

    /**
     * Create a value from string.
     * 
     * @param string a string representation
     * @return the value specified by the string
     */
    public PermissionStore fromString( String string );
}
