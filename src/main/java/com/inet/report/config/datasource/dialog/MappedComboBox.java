/*
 * Keeps a value-to-label map and shows only the labels in the combo box. setValue turns a value
 * into its label, and getValue maps the selected label back to its value. setOptions has to come
 * first, otherwise every value is shown as its own item.
 */
package com.inet.report.config.datasource.dialog;

import java.util.Collections;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box that shows the labels of a value to label map and returns the value of the selected label.
 * A selected item that is not a label is its own value.
 */
class MappedComboBox extends JComboBox<Object>
{
    /**
     * Empty by default, so setValue and getValue also work before setOptions.
     */
    private Map<?, ?> options = Collections.emptyMap();

    /**
     * Sets the choices.
     * 
     * @param options map from the values to the shown labels, in display order
     */
    void setOptions( Map<?, ?> options )
    {
        this.options = options;
        // Only the labels go into the model, and the map's iteration order becomes the list order.
        setModel( new DefaultComboBoxModel<Object>( options.values().toArray() ) );
    }

    /**
     * Selects the label of the given value. A value without label is added as item.
     * 
     * @param value the value, can be null
     */
    void setValue( String value )
    {
        // An unknown value is shown as itself and appended as an extra item, so getValue returns
        // it again.
        Object label = options.containsKey( value ) ? options.get( value ) : value;
        if( label != null && ((DefaultComboBoxModel<Object>)getModel()).getIndexOf( label ) < 0 )
        {
            addItem( label );
        }
        setSelectedItem( label );
    }

    /**
     * Returns the value of the selected label.
     * 
     * @return the value or null if nothing is selected
     */
    String getValue()
    {
        Object label = getSelectedItem();
        // Linear search by label: if two values share a label, the first one in map order wins.
        for( Map.Entry<?, ?> entry : options.entrySet() )
        {
            if( entry.getValue().equals( label ) )
            {
                return String.valueOf( entry.getKey() );
            }
        }
        // Free items, such as unknown values or edited text, come back trimmed.
        return label == null ? null : label.toString().trim();
    }
}
