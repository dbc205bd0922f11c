package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.Property;
import com.inet.report.validation.ValidationField;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Implements a text editor for string properties.
 */
public class TextEditor extends TextBoxRenderer
{

    private static final long serialVersionUID = 1L;
    private ValidationField textField2;

    public TextEditor( Property model2, CategoryPresenter context )
    {
        super( model2, context );
    }

    /**
     * Creates the text field and fills it with the current value of the property.
     *
     * @return the text field
     */
    protected ValidationField createTextField()
    {
        // textField2 is only assigned here. getTextValue and setToolTipText dereference it, so
        // they may run only after createTextComponent has built the field.
        textField2 = new ValidationField();
        // The initial text is set between setUpdating(true) and setUpdating(false); keep any
        // programmatic setText inside this pair.
        textField2.setUpdating( true );
        // The property value is cast to String, so any other value type throws ClassCastException.
        textField2.setText( (String)getModel().getValue() );
        textField2.setUpdating( false );
        return textField2;
    }

    /**
     * Returns the current text of the text field.
     *
     * @return the text
     */
    protected String getTextValue()
    {
        return textField2.getText();
    }

    /** {@inheritDoc} */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        textField2.setToolTipText( text );
    }

    /** {@inheritDoc} */
    @Override
    protected Serializable readValue()
    {
        // The raw field text is returned as the value, with no trimming or conversion.
        return getTextValue();
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent createTextComponent()
    {
        return createTextField();
    }

}
