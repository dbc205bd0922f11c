package com.inet.i.action;

/**
 * Action that refers to a class by its name.
 */
public class ClassAction extends BaseAction {

    /**
     * The class name is only stored as text; nothing here loads or checks that class.
     */
    private String className;

    @SuppressWarnings( "unused" )
    private ClassAction() {
        // Null name; the deserializer fills name and className.
        super( null ); // for serialisation
    }
    
    /**
     * @param name the name of the action
     * @param className the class used by the action
     */
    public ClassAction( String name, String className ) {
        super( name );
        this.className = className;
    }

    /**
     * Return the class name.
     * 
     * @return the class name
     */
    public String getClassName() {
        return className;
    }
}
