// Stand-in for the platform's class com.inet.config.structure.model.LocalizedKey (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

/**
 * A key with its display name.
 *
 * @param <T> the type of the value the key stands for
 */
public class LocalizedKey<T> {

    private String key;

    private String displayName;

    /**
     * @param key the key
     * @param displayName the display name
     */
    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }
}
