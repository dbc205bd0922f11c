// Stand-in for the platform's interface com.inet.lib.ui.UIPropertyContainer (the maker's platform is not served by any registry).
package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the user interface that holds fields: a group or a section. The factories add the fields they create.
 */
public interface UIPropertyContainer {

    /**
     * @return the fields in their order, to read and to change
     */
    List<UIProperty> getProperties();

    /**
     * @param property a field of any type
     * @param <P> the type of the field
     * @return the field, now added
     */
    default <P extends UIProperty<?>> P custom( P property ) {
        getProperties().add( property );
        return property;
    }

    /**
     * @param key the key of the section
     * @param label the label
     * @return a new section
     */
    default UISectionProperty section( String key, String label ) {
        return custom( new UISectionProperty( UISectionProperty.SECTION, key, label ) );
    }

    /**
     * @param key the key of the section
     * @param label the label
     * @return a new section shown indented
     */
    default UISectionProperty indentSection( String key, String label ) {
        return custom( new UISectionProperty( UISectionProperty.INDENT, key, label ) );
    }

    /**
     * @param key the key of the section
     * @param label the label
     * @return a new section of advanced options, collapsible
     */
    default UISectionProperty advancedSection( String key, String label ) {
        return custom( new UISectionProperty( UISectionProperty.ADVANCED, key, label ) ).collapsible( true );
    }

    /**
     * @return the factory of input fields
     */
    default Input input() {
        return new Input( this );
    }

    /**
     * @return the factory of check boxes
     */
    default Checkbox checkbox() {
        return new Checkbox( this );
    }

    /**
     * @return the factory of selections
     */
    default Select select() {
        return new Select( this );
    }

    /**
     * @return the factory of labels
     */
    default Label label() {
        return new Label( this );
    }

    /**
     * Creates input fields.
     */
    class Input {

        private final UIPropertyContainer container;

        Input( UIPropertyContainer container ) {
            this.container = container;
        }

        private <T> UIProperty<T> add( String type, String key, String label, String description, String placeholder ) {
            UIProperty<T> property = new UIProperty<>( type, key, label, description );
            property.text = placeholder;
            return container.custom( property );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param description the description
         * @param placeholder the text shown while empty
         * @return a field for one line of text
         */
        public UIProperty<String> text( String key, String label, String description, String placeholder ) {
            return add( "text", key, label, description, placeholder );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param description the description
         * @param placeholder the text shown while empty
         * @return a field for several lines of text
         */
        public UIProperty<String> multiline( String key, String label, String description, String placeholder ) {
            return add( "multiline", key, label, description, placeholder );
        }

        /**
         * @param key the key of the value
         * @return a field for a whole number
         */
        public UIProperty<Number> fixedNumber( String key ) {
            return fixedNumber( key, null, null, null );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param description the description
         * @param placeholder the text shown while empty
         * @return a field for a whole number
         */
        public UIProperty<Number> fixedNumber( String key, String label, String description, String placeholder ) {
            return add( UIProperty.FIXEDNUMBER, key, label, description, placeholder );
        }
    }

    /**
     * Creates check boxes.
     */
    class Checkbox {

        private final UIPropertyContainer container;

        Checkbox( UIPropertyContainer container ) {
            this.container = container;
        }

        /**
         * @param key the key of the value
         * @return the check box
         */
        public UIProperty<Boolean> create( String key ) {
            return create( key, null );
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @return the check box
         */
        public UIProperty<Boolean> create( String key, String label ) {
            return container.custom( new UIProperty<>( UIProperty.CHECKBOX, key, label, null ) );
        }
    }

    /**
     * Creates selections.
     */
    class Select {

        private final UIPropertyContainer container;

        Select( UIPropertyContainer container ) {
            this.container = container;
        }

        /**
         * @param key the key of the value
         * @param label the label
         * @param description the description
         * @param options the options
         * @return the selection, whose value is the value of an option
         */
        public UIProperty<String> options( String key, String label, String description, List<SelectOption> options ) {
            UIProperty<String> property = new UIProperty<>( "select", key, label, description );
            property.options = new ArrayList<>( options );
            return container.custom( property );
        }
    }

    /**
     * Creates labels, which show a text and hold no value.
     */
    class Label {

        private final UIPropertyContainer container;

        Label( UIPropertyContainer container ) {
            this.container = container;
        }

        /**
         * @param key the key of the label
         * @param label the caption
         * @param description the description
         * @param text the text of the warning
         * @return the label, shown as a warning
         */
        public UIProperty<Void> warning( String key, String label, String description, String text ) {
            UIProperty<Void> property = new UIProperty<>( "warning", key, label, description );
            property.text = text;
            return container.custom( property );
        }
    }
}
