// Stand-in for the platform's class com.inet.lib.ui.UIGroup (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of fields of the user interface.
 */
public class UIGroup {

    private final String key;

    private final String label;

    private final List<UIProperty> properties = new ArrayList<>();

    private UICondition visibleWhen;

    UIGroup( String key, String label ) {
        this.key = key;
        this.label = label;
    }

    private UIProperty add( UIProperty property ) {
        properties.removeIf( p -> p.getKey().equals( property.getKey() ) );
        properties.add( property );
        return property;
    }

    /**
     * @return the factory of input fields in this group
     */
    public Input input() {
        return new Input();
    }

    /**
     * @return the factory of check boxes in this group
     */
    public Checkbox checkbox() {
        return new Checkbox();
    }

    /**
     * @return the factory of selections in this group
     */
    public Select select() {
        return new Select();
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
        visibleWhen = new UICondition( key, operator, value );
        return visibleWhen;
    }

    /**
     * Creates input fields.
     */
    public class Input {

        /**
         * @param key the key of the value
         * @return a field for a whole number
         */
        public UIProperty fixedNumber( String key ) {
            return fixedNumber( key, null, null, null );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param description the description
         * @param placeholder the text shown while empty
         * @return a field for a whole number
         */
        public UIProperty fixedNumber( String key, String label, String description, String placeholder ) {
            return add( new UIProperty( "fixednumber", key, label, null ) );
        }
    }

    /**
     * Creates check boxes.
     */
    public class Checkbox {

        /**
         * @param key the key of the value
         * @return the check box
         */
        public UIProperty create( String key ) {
            return create( key, null );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @return the check box
         */
        public UIProperty create( String key, String label ) {
            return add( new UIProperty( "checkbox", key, label, null ) );
        }
    }

    /**
     * Creates selections.
     */
    public class Select {

        /**
         * @param key the key of the value
         * @param label the label
         * @param description the description
         * @param options the options
         * @return the selection
         */
        public UIProperty options( String key, String label, String description, List<SelectOption> options ) {
            return add( new UIProperty( "select", key, label, new ArrayList<>( options ) ) );
        }
    }
}
