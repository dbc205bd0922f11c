// Stand-in for the platform's class com.inet.lib.ui.UIProperty (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.math.BigDecimal;
import java.util.List;

/**
 * A field of the user interface that shows or edits the value of one key.
 *
 * @param <T> the type of the value
 */
public class UIProperty<T> {

    static final String CHECKBOX = "checkbox";

    static final String FIXEDNUMBER = "fixednumber";

    private final String type;

    private final String key;

    private final String label;

    private final String description;

    /** The placeholder of an input or the text of a label. */
    String text;

    /** The options of a selection, null for other fields. */
    List<SelectOption> options;

    private UICondition enabledWhen;

    private UICondition visibleWhen;

    /**
     * @param type the type of the field, which names its renderer
     * @param key the key of the value
     * @param label the label
     * @param description the description
     */
    public UIProperty( String type, String key, String label, String description ) {
        this.type = type;
        this.key = key;
        this.label = label;
        this.description = description;
    }

    /**
     * @return the key of the value
     */
    public String getKey() {
        return key;
    }

    /**
     * Enables the field only if the condition is met.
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
     * Enables the field only if the condition on the value of another field is met.
     *
     * @param property the other field
     * @param operator the comparison
     * @param value the value to compare with
     * @return the condition, to add more terms
     */
    public UICondition enabledWhen( UIProperty<?> property, UIConditionOperator operator, Object value ) {
        return enabledWhen( property.getKey(), operator, value );
    }

    /**
     * @param condition the condition under which the field is enabled, null for always
     */
    public void setEnabledWhen( UICondition condition ) {
        enabledWhen = condition;
    }

    /**
     * Shows the field only if the condition is met.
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

    /**
     * Shows the field only if the condition on the value of another field is met.
     *
     * @param property the other field
     * @param operator the comparison
     * @param value the value to compare with
     * @return the condition, to add more terms
     */
    public UICondition visibleWhen( UIProperty<?> property, UIConditionOperator operator, Object value ) {
        return visibleWhen( property.getKey(), operator, value );
    }

    /**
     * @param condition the condition under which the field is shown, null for always
     */
    public void setVisibleWhen( UICondition condition ) {
        visibleWhen = condition;
    }

    /**
     * @return the label, or the key if there is none
     */
    String getName() {
        return label != null ? label : key;
    }

    /**
     * @param value a value of the server model
     * @return the value as the field shows it: the text of an option, a boolean for a check box
     */
    Object toUiValue( Object value ) {
        if( value == null ) {
            return null;
        }
        if( options != null ) {
            return String.valueOf( value );
        }
        if( CHECKBOX.equals( type ) && isBooleanText( value ) ) {
            return Boolean.valueOf( (String)value );
        }
        return value;
    }

    /**
     * @param value a value of the user interface
     * @return whether the field can hold the value
     */
    boolean accepts( Object value ) {
        if( options != null ) {
            return value != null && options.stream().anyMatch( option -> String.valueOf( value ).equals( option.getValue() ) );
        }
        if( CHECKBOX.equals( type ) ) {
            return value instanceof Boolean || isBooleanText( value );
        }
        if( FIXEDNUMBER.equals( type ) && value != null ) {
            try {
                new BigDecimal( String.valueOf( value ) ).toBigIntegerExact();
            } catch( ArithmeticException | NumberFormatException e ) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBooleanText( Object value ) {
        return "true".equals( value ) || "false".equals( value );
    }
}
