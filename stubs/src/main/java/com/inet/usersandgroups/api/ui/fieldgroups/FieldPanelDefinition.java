// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.ui.Type;

/**
 * A panel of the editor of the users and groups that shows a group of fields.
 */
public abstract class FieldPanelDefinition {

    private final Type type;

    private final String subType;

    private final String groupID;

    private final int priority;

    private final boolean visible;

    private final boolean restricted;

    /**
     * @param type whether the panel belongs to users or to groups
     * @param subType the type of account or group that has the panel
     * @param groupID the ID of the group of fields
     * @param priority the position among the panels
     * @param visible true if the panel is shown
     * @param restricted true if only the administrators of the users and groups see the panel
     */
    public FieldPanelDefinition( Type type, String subType, String groupID, int priority, boolean visible, boolean restricted ) {
        this.type = type;
        this.subType = subType;
        this.groupID = groupID;
        this.priority = priority;
        this.visible = visible;
        this.restricted = restricted;
    }

    /**
     * @return the title of the panel
     */
    public abstract String getDisplayName();

    /**
     * @return the text shown if the panel has no field with a value, null for none
     */
    public String getEmptyHint() {
        return null;
    }

    /**
     * @return true if the panel is shown in the overview of the user or group
     */
    public boolean isVisibleInPreview() {
        return false;
    }
}
