// Stand-in for the platform's class com.inet.drive.api.feature.MetaKey (the maker's platform is not served by any registry).
package com.inet.drive.api.feature;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key of a meta data value of the entries of the drive.
 *
 * @param <T> the value type
 */
public class MetaKey<T> {

    private final String key;

    private final boolean searchable;

    private final boolean visible;

    /**
     * @param key the unique key
     * @param searchable true if the search finds the entries by the value
     * @param visible true if the value is shown with the entry
     */
    public MetaKey( String key, boolean searchable, boolean visible ) {
        this.key = key;
        this.searchable = searchable;
        this.visible = visible;
    }

    /**
     * @return the unique key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the name of the value shown to the user
     */
    @Nonnull
    public String getLabel() {
        return key;
    }

    /**
     * @param value a value
     * @return the value as shown to the user
     */
    @Nonnull
    public String formatValue( @Nullable Object value ) {
        return String.valueOf( value );
    }
}
