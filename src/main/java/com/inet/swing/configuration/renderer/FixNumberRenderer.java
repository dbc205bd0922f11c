/*
 * Edits a whole-number property in a formatted text box and hands on the text only when the box
 * accepts it. createTextComponent builds the box from createFormat, which subclasses override to
 * allow other number forms. refreshValue writes the property's value back as text.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.FormattedTextBox;

import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * An input for a whole number.
 */
public class FixNumberRenderer extends AbstractInputBoxRenderer<String> {

    private FormattedTextBox box;

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     * @param noLabel true to leave out the label
     */
    public FixNumberRenderer( String propertyKey, DataFactory dataFactory, boolean noLabel ) {
        super( propertyKey, dataFactory, noLabel );
        refreshValue();
    }

    @Override
    protected JComponent createTextComponent() {
        box = new FormattedTextBox( createFormat(), null );
        return box;
    }

    /**
     * @return the format of the number
     */
    protected NumberFormat createFormat() {
        NumberFormat format = NumberFormat.getIntegerInstance();
        // Grouping is off, so 12345 is shown and parsed as 12345 with no thousands separator.
        format.setGroupingUsed( false );
        return format;
    }

    @Override
    protected String getEnteredValue() {
        // An input the box reports as invalid yields null instead of its text.
        return box.getValidity() ? box.getText() : null;
    }

    @Override
    public void refreshValue() {
        Object value = getProperty().getValue();
        box.setText( value == null ? "" : value.toString() );
    }
}
