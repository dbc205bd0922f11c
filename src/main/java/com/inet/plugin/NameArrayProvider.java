package com.inet.plugin;

/**
 * Provides an array of names for a given length.
 */
public interface NameArrayProvider
{
    /**
     * Get an array of names for the given length.
     *
     * @param length
     *            the length
     * @return an array of names
     */
    String[] getNames( int length );
}
