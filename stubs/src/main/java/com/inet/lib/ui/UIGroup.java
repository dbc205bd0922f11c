// Stand-in for the platform's class com.inet.lib.ui.UIGroup (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of fields of the user interface, with an optional header field.
 */
public class UIGroup implements UIPropertyContainer {

    private final String key;

    private final String label;

    private final List<UIProperty> properties = new ArrayList<>();

    private UIProperty<?> header;

    private String icon;

    private boolean collapsible;

    private UICondition enabledWhen;

    private UICondition visibleWhen;

    UIGroup( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    /**
     * @return the key of the group
     */
    public String getKey() {
        return key;
    }

    @Override
    public List<UIProperty> getProperties() {
        return properties;
    }

    /**
     * Shows the field in the header of the group instead of among its fields.
     *
     * @param property the field
     * @return this group
     */
    public UIGroup header( UIProperty<?> property ) {
        properties.remove( property );
        header = property;
        return this;
    }

    /**
     * @return the field in the header, null if none
     */
    public UIProperty<?> getHeaderProperty() {
        return header;
    }

    /**
     * @param icon the name of the icon of the group
     * @return this group
     */
    public UIGroup icon( String icon ) {
        this.icon = icon;
        return this;
    }

    /**
     * @param collapsible whether the user can collapse the group
     * @return this group
     */
    public UIGroup collapsible( boolean collapsible ) {
        this.collapsible = collapsible;
        return this;
    }

    /**
     * Enables the fields of the group only if the condition is met.
     *
     * @param key the key of the value
     * @param operator the comparison
     * @param value the value to compare with
     * @return the condition, to add more terms
     */
    public UICondition enabledWhen( String key, UIConditionOperator operator, Object value ) {
        enabledWhen = new UICondition( operator, key, value );
        return enabledWhen;
    }

    /**
     * @param condition the condition under which the fields of the group are enabled, null for always
     */
    public void setEnabledWhen( UICondition condition ) {
        enabledWhen = condition;
    }

    /**
     * Shows the group only if the condition is met.
     *
     * @param key the key of the value
     * @param operator the comparison
     * @param value the value to compare with
     * @return the condition, to add more terms
     */
    public UICondition visibleWhen( String key, UIConditionOperator operator, Object value ) {
        visibleWhen = new UICondition( operator, key, value );
        return visibleWhen;
    }
}
