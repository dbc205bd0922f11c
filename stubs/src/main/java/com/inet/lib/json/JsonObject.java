// Stand-in for the platform's class com.inet.lib.json.JsonObject (the maker's platform is not served by any registry).
package com.inet.lib.json;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the members of a JSON object whose class is chosen by a {@link JsonSubTypeResolver} after all members are read.
 */
class JsonObject {

    private final ClassWrapper wrapper;

    final HashMap<String, Object> fieldValues = new HashMap<>();

    final HashMap<String, Object> extraFieldValues = new HashMap<>();

    /**
     * @param wrapper the wrapper of the abstract type
     */
    JsonObject( ClassWrapper wrapper ) {
        this.wrapper = wrapper;
    }

    /**
     * Creates the object of the resolved class and sets the collected members.
     *
     * @return the object or null
     */
    Object create() {
        Type type = wrapper.getTypeFor( fieldValues, extraFieldValues );
        ClassWrapper target = ClassWrapper.getWrapper( type, null );
        Object obj = target.create();
        if( obj == null ) {
            return null;
        }
        try {
            for( Map.Entry<String, Object> entry : fieldValues.entrySet() ) {
                Field field = target.findField( entry.getKey() );
                if( field != null ) {
                    field.set( obj, entry.getValue() );
                }
            }
            for( Map.Entry<String, Object> entry : extraFieldValues.entrySet() ) {
                Field field = target.findField( entry.getKey() );
                if( field != null ) {
                    JsonParser parser = new JsonParser( new StringReader( String.valueOf( entry.getValue() ) ), null, new JsonTypeResolver() );
                    field.set( obj, parser.parseValue( field.getGenericType(), type ) );
                }
            }
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
        return obj;
    }
}
