/*
 * Reuses the text box input but creates a JPasswordField, so the characters are masked while
 * TextBoxRenderer still reads and writes the value through getText and setText; the label is
 * always shown.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.configuration.util.DataFactory;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A password input that hides the characters.
 */
public class PasswordRenderer extends TextBoxRenderer {

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     */
    public PasswordRenderer( String propertyKey, DataFactory dataFactory ) {
        super( propertyKey, dataFactory, false );
    }

    @Override
    protected JTextField createField() {
        return new JPasswordField();
    }
}
