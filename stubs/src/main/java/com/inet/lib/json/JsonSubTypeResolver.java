// Stand-in for the platform's interface com.inet.lib.json.JsonSubTypeResolver (the maker's platform is not served by any registry).
package com.inet.lib.json;

import java.util.HashMap;
import java.util.Map;

/**
 * Selects the concrete class for a JSON object of an abstract type, see {@link Json#registerTypeResolver(Class, JsonSubTypeResolver)}.
 *
 * @param <T> the abstract type
 */
public interface JsonSubTypeResolver<T> {

    /**
     * Returns the class to create.
     *
     * @param fieldValues the parsed values of the members that are fields of the abstract type
     * @param extraFieldValues the raw JSON text of the other members
     * @return the class or null to create no object
     */
    Class<? extends T> getTypeFor( Map<String, Object> fieldValues, HashMap<String, Object> extraFieldValues );
}
