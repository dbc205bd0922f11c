// Stand-in for the platform's class com.inet.lib.json.JsonTypeResolver (the maker's platform is not served by any registry).
package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Resolves the java types of JSON values while parsing. Subclasses can replace abstract types by concrete classes.
 */
public class JsonTypeResolver {

    /**
     * The type of a field value.
     *
     * @param object the object that is filled, null for records
     * @param field the field
     * @return the type to parse
     */
    protected Type getGenericType( Object object, Field field ) {
        return field.getGenericType();
    }

    /**
     * The type of a map value.
     *
     * @param key the key of the value
     * @param valueType the declared value type
     * @return the type to parse
     */
    protected Type getMapValueType( Object key, Type valueType ) {
        return valueType;
    }

    /**
     * The type of a collection element.
     *
     * @param collection the collection that is filled
     * @param elementType the declared element type
     * @return the type to parse
     */
    protected Type getCollectionValueType( Collection<?> collection, Type elementType ) {
        return elementType;
    }
}
