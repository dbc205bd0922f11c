// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.group.HintGroupFieldDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.ui.fields.FieldDefinition;

/**
 * A hint text among the fields of a group.
 */
public abstract class HintGroupFieldDefinition extends FieldDefinition {

    /**
     * @param groupID the ID of the group of fields
     * @param priority the position in the group of fields
     */
    public HintGroupFieldDefinition( String groupID, int priority ) {
        super( groupID, null, priority );
    }

    /**
     * @return the hint
     */
    public abstract String getHint();

    /**
     * @return true if the hint is shown with a label
     */
    public boolean showHintLabel() {
        return false;
    }
}
