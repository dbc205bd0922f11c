// Stand-in for the common base of the platform's configuration structure elements (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import java.util.Objects;

/**
 * An element of the configuration structure with its position, key and display name. Elements are equal if they
 * have the same class and key.
 */
public class ConfigElement implements Comparable<ConfigElement> {

    private final int order;

    private final String key;

    private final String displayName;

    /**
     * @param order the position among the elements
     * @param key the key
     * @param displayName the display name
     */
    ConfigElement( int order, String key, String displayName ) {
        this.order = order;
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

    @Override
    public int compareTo( ConfigElement other ) {
        int result = Integer.compare( order, other.order );
        return result != 0 ? result : String.valueOf( key ).compareTo( String.valueOf( other.key ) );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj != null && obj.getClass() == getClass() && Objects.equals( key, ((ConfigElement)obj).key );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }
}
