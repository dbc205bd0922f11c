/*
 * Edits a property as plain single-line text. createTextComponent obtains the field from
 * createField, which subclasses override to use another JTextField. getEnteredValue passes the
 * text on unchanged, and refreshValue shows the property value with null as empty text.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.configuration.util.DataFactory;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A single line text input.
 */
public class TextBoxRenderer extends AbstractInputBoxRenderer<String> {

    private JTextField field;

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    public TextBoxRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        super( propertyKey, dataFactory, noLabel );
        refreshValue();
    }

    @Override
    protected JComponent createTextComponent() {
        field = createField();
        return field;
    }

    /**
     * @return the input field
     */
    protected JTextField createField() {
        return new JTextField();
    }

    @Override
    protected String getEnteredValue() {
        // The text is returned as typed, so an empty field yields an empty string rather than
        // null.
        return field.getText();
    }

    @Override
    public void refreshValue() {
        Object value = getProperty().getValue();
        field.setText( value == null ? "" : value.toString() );
    }
}
