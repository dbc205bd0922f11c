package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.DelimiterProperty;
import com.inet.report.validation.SeparatorNewlineListener;
import com.inet.report.validation.ValidationField;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Editor for a plain text property.
 *
 */
public class TextEditor2 extends TextBoxRenderer {

    /**
     * The current text field.
     */
    private ValidationField textField4;

    /**
     *
     * @param property the property to edit
     * @param presenter the current category view context
     */
    public TextEditor2( DelimiterProperty property, CategoryPresenter presenter )
    {
        super( property, presenter );
    }


    /**
     * Creates the text field for the property value.
     * @return the created text field
     */
    protected ValidationField createTextField()
    {
        // The cast requires the model to be a PlainTextProperty, which the constructor guarantees;
        // its multi-value flag decides how the field is built.
        textField4 = new ValidationField( ((DelimiterProperty) getModel()).isEnabled());
        textField4.addKeyListener( new SeparatorNewlineListener() );
        textField4.setText((String) getModel().getValue());
        return textField4;
    }

    /**
     * @return the user input
     */
    protected String getText()
    {
        // Reads textField4, which only exists once createTextField has run.
        return textField4.getText();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Serializable readValue() {
        // The raw field text is returned unparsed, so an empty field gives an empty string.
        return getText();
    }


    @Override
    protected JComponent createTextComponent()
    {
        // Besides building the field, this stores it in textField4, which getText depends on.
        return createTextField();
    }
}
