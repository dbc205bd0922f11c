// Stand-in for the platform's class com.inet.usersandgroups.api.ui.fields.FieldDefinition (the maker's platform is not served by any registry).
package com.inet.usersandgroups.api.ui.fields;

import com.inet.classloader.translations.TranslationKey;

/**
 * How the editor of the users and groups shows a field in a group of fields.
 */
public abstract class FieldDefinition {

    private final String groupID;

    private final String fieldKey;

    private final int priority;

    /**
     * @param groupID the ID of the group of fields
     * @param fieldKey the key of the field
     * @param priority the position in the group of fields
     */
    protected FieldDefinition( String groupID, String fieldKey, int priority ) {
        this.groupID = groupID;
        this.fieldKey = fieldKey;
        this.priority = priority;
    }

    /**
     * @return the key of the field
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return the position in the group of fields
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the label, the key of the field if not given
     */
    public String getLabel() {
        return fieldKey;
    }

    /**
     * @return the description, null for none
     */
    public String getDescription() {
        return null;
    }

    /**
     * @return the key of the label for translations, null for none
     */
    public TranslationKey getLabelTranslationKey() {
        return null;
    }

    /**
     * @return true if the value can be changed
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * @param value the value as the editor sends it
     * @return the value to store
     */
    public Object convertFromString( String value ) {
        return value;
    }
}
