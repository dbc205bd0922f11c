package com.inet.i.action;

/**
 * Class action variant.
 */
public class SimpleClassAction extends ClassAction {

    /**
     * @param name the name of the action
     * @param className the class used by the action
     */
    public SimpleClassAction( String name, String className ) {
        // Adds nothing to ClassAction; only the concrete type differs.
        super( name, className );
    }
}
