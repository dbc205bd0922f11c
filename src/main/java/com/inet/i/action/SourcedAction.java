package com.inet.i.action;

/**
 * Action with a source
 */
public abstract class SourcedAction extends BaseAction {

    /**
     * Final with no setter; it can only be set through the constructor.
     */
    private final String source;

    /**
     * Create the action with a source.
     *
     * @param name the name of the action
     * @param source the source of this action
     */
    public SourcedAction( String name, String source ) {
        super( name );
        this.source = source;
    }

    /**
     * Return the source
     * @return the source
     */
    public String getSource() {
        return source;
    }
}
