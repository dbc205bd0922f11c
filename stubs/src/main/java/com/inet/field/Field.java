// Stand-in for the platform's interface com.inet.field.Field (the maker's platform is not served by any registry).
package com.inet.field;

/**
 * A field of the data of a user or a group.
 *
 * @param <T> the value type
 */
public interface Field<T> {

    /**
     * @return the unique key
     */
    String getKey();
}
