package com.inet.i.action;

/**
 * Action with a int type.
 */
public abstract class TypedAction extends BaseAction {

    private int type;

    private int[] values;

    /**
     * Create the action with a type.
     *
     * @param name the name
     * @param type the value of the action type
     * @param values the set of values that are relevant for this type
     */
    public TypedAction( String name, int type, int[] values ) {
        super( name );
        this.type = type;
        // The array is kept as given, not copied, so later changes by the caller show through
        // getValues.
        this.values = values;
    }

    /**
     * Return the type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Return the set of values that are relevant for this type.
     *
     * @return the values
     */
    public int[] getValues() {
        // Returns the stored array itself, so callers can change it.
        return values;
    }
}
