// Stand-in for the platform's class com.inet.taskplanner.server.api.field.FieldCondition (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

/**
 * A condition on the value of another field under which a field is shown.
 */
public class FieldCondition {

    /**
     * The comparisons of the value.
     */
    public enum OP {
        /** the value equals */
        equals,
        /** the value differs */
        notequal
    }

    private final String fieldId;

    private final OP op;

    private final String value;

    private FieldCondition( String fieldId, OP op, String value ) {
        this.fieldId = fieldId;
        this.op = op;
        this.value = value;
    }

    /**
     * @param field the other field
     * @param op the comparison
     * @param value the value to compare with
     * @return a condition for the visibility of a field
     */
    public static FieldCondition visible( Field field, OP op, String value ) {
        return new FieldCondition( field.getId(), op, value );
    }
}
