package com.inet.i.action;

/**
 * Button action with a group and a member list.
 */
public abstract class GroupButton extends Button {

    /**
     * Null until setGroup is called.
     */
    private String   group;

    private String[] members;

    @SuppressWarnings( "unused" )
    private GroupButton() {
        // All four values start as null; the deserializer fills the fields in.
        super( null, null, null, null ); // for serialization
    }

    /**
     * Create an action that can be a group representative of several objects.
     *
     * @param name the name of the action
     * @param description the description
     * @param text a default text
     * @param iconPath a default icon path
     */
    public GroupButton( String name, String description, String text, String iconPath ) {
        super( name, description, text, iconPath );
    }

    /**
     * Set the group name.
     *
     * @param group the group name
     */
    public void setGroup( String group ) {
        this.group = group;
    }

    /**
     * Set the list of member names.
     *
     * @param members the members
     */
    public void setMembers( String[] members ) {
        // Kept by reference, not copied; getMembers returns this same array.
        this.members = members;
    }

    /**
     * Return the group name
     *
     * @return the group name
     */
    public String getGroup() {
        return group;
    }

    /**
     * Return the list of member names.
     *
     * @return the members
     */
    public String[] getMembers() {
        return members;
    }
}
