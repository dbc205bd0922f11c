// Stand-in for the platform's class com.inet.lib.json.BaseParser (the maker's platform is not served by any registry).
package com.inet.lib.json;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common part of the parsers: the type resolver, the value pool and the holder of members without a field.
 */
abstract class BaseParser {

    private final Map<Object, Map<String, String>> extraFields;

    final JsonTypeResolver typeResolver;

    private final Function<Object, Object> pool;

    /**
     * @param extraFields holder for the members without a field per object, can be null
     * @param typeResolver the type resolver
     * @param pool returns a shared instance for an equal value
     */
    BaseParser( @Nullable Map<Object, Map<String, String>> extraFields, @Nonnull JsonTypeResolver typeResolver, @Nonnull Function<Object, Object> pool ) {
        this.extraFields = extraFields;
        this.typeResolver = typeResolver;
        this.pool = pool;
    }

    /**
     * @param value a value
     * @param <T> the type of the value
     * @return the shared instance equal to the value
     */
    <T> T pool( T value ) {
        return (T)pool.apply( value );
    }

    /**
     * Reads the value of a member that has no field and saves it for the object.
     *
     * @param obj the object
     * @param key the member name
     * @throws IOException if reading fails
     */
    void saveExtraField( Object obj, String key ) throws IOException {
        String value = parseExtraFieldValue();
        if( extraFields != null ) {
            extraFields.computeIfAbsent( obj, o -> new HashMap<>() ).put( key, value );
        }
    }

    /**
     * Reads the next value as raw JSON.
     *
     * @return the JSON text
     * @throws JsonException if the data are invalid
     * @throws IOException if reading fails
     */
    abstract String parseExtraFieldValue() throws JsonException, IOException;
}
