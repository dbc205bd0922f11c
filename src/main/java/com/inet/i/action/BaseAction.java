package com.inet.i.action;

/**
 * An abstract base class of all action implementations.
 */
public abstract class BaseAction {

    /**
     * Final and set only through the constructor; the serialization constructors of subclasses
     * pass null.
     */
    private final String name;

    /**
     * Create an action with a name.
     *
     * @param name the name of the action
     */
    protected BaseAction( String name ) {
        this.name = name;
    }

    /**
     * Return the name of the action.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

}
