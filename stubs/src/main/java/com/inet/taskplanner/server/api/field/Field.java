// Stand-in for the platform's class com.inet.taskplanner.server.api.field.Field (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.List;

/**
 * An input of the settings of a job or an action; its value is the property of its ID in the definition.
 */
public abstract class Field {

    private final String id;

    private final String label;

    private String value;

    private String placeholder;

    private boolean updateValuesOnChange;

    private List<FieldCondition> conditions = new ArrayList<>();

    /**
     * @param id the ID, the key of the property
     * @param label the label
     */
    protected Field( String id, String label ) {
        this.id = id;
        this.label = label;
    }

    /**
     * @return the ID, the key of the property
     */
    public String getId() {
        return id;
    }

    /**
     * @param value the default value
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * @param placeholder the text shown in an empty input
     */
    public void setPlaceholder( String placeholder ) {
        this.placeholder = placeholder;
    }

    /**
     * @param updateValuesOnChange true if a change of the value asks the factory for updates of other values
     */
    public void setUpdateValuesOnChange( boolean updateValuesOnChange ) {
        this.updateValuesOnChange = updateValuesOnChange;
    }

    /**
     * @param conditions the conditions under which the field is shown; one of them must be met
     */
    public void setConditions( List<FieldCondition> conditions ) {
        this.conditions = conditions;
    }
}
