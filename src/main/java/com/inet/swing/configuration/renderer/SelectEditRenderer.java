/*
 * Turns the select input into an editable combo box, so the user can type any value besides the
 * listed options.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.configuration.util.DataFactory;

import javax.swing.JComponent;

/**
 * A choice of the options of a select property that also accepts any typed value.
 */
public class SelectEditRenderer extends SelectRenderer {

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    public SelectEditRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        super( propertyKey, dataFactory, noLabel );
    }

    @Override
    protected JComponent createTextComponent() {
        JComponent comboBox = super.createTextComponent();
        // The box is made editable only after the parent has created and filled it, and from then
        // on getEnteredValue reads the editor's text.
        getComboBox().setEditable( true );
        return comboBox;
    }
}
