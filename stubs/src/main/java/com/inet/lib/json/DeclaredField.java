// Stand-in for the platform's class com.inet.lib.json.DeclaredField (the maker's platform is not served by any registry).
package com.inet.lib.json;

import java.lang.reflect.Field;

import javax.annotation.Nonnull;

/**
 * A field that is written to and read from JSON.
 */
public class DeclaredField {

    private final Field field;

    /**
     * @param field the java field
     */
    DeclaredField( @Nonnull Field field ) {
        this.field = field;
    }

    /**
     * @return the java field
     */
    public Field getField() {
        return field;
    }

    /**
     * @return the JSON member name
     */
    public String getName() {
        return field.getName();
    }
}
