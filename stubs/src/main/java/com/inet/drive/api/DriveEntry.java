// Stand-in for the platform's interface com.inet.drive.api.DriveEntry (the maker's platform is not served by any registry).
package com.inet.drive.api;

import com.inet.drive.api.feature.MetaKey;

/**
 * A file or folder of the drive.
 */
public interface DriveEntry {

    /**
     * @return the unique ID
     */
    String getID();

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the path in the drive
     */
    String getPath();

    /**
     * @return the time of the last change in milliseconds
     */
    long getLastModified();

    /**
     * @return true if the entry still exists
     */
    boolean exists();

    /**
     * @param feature the type of a feature, for example Content
     * @return true if the entry has the feature
     */
    boolean hasFeature( Class<?> feature );

    /**
     * @param feature the type of a feature, for example Content
     * @param <T> the type of the feature
     * @return the feature, null if the entry has none
     * @throws DriveIOException if the entry can not be read
     */
    <T> T getFeature( Class<T> feature );

    /**
     * @param key the key of a meta data value
     * @param <T> the value type
     * @return the value, null if none is set
     */
    <T> T getMetaData( MetaKey<T> key );
}
