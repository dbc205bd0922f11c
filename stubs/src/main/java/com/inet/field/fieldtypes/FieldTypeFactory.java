// Stand-in for the platform's class com.inet.field.fieldtypes.FieldTypeFactory (the maker's platform is not served by any registry).
package com.inet.field.fieldtypes;

/**
 * Creates the types of fields.
 */
public class FieldTypeFactory {

    /**
     * @param <T> the value type
     * @return a type chosen from the value type of the field
     */
    public static <T> FieldType<T> auto() {
        return new FieldType<>();
    }
}
