package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.NumberItem;
import com.inet.report.validation.ValidationField;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * Numeric editor for integers.
 *
 */
public class IntegerEditor extends TextBoxRenderer {

    /**
     * standard serial number
     */
    private static final long serialVersionUID = 1L;

    /**
     * Reference to the integer input field.
     */
    private ValidationField textField3;

    /**
     * @param numberItem the property to edit
     * @param presenter  the current category view context
     */
    public IntegerEditor(NumberItem numberItem, CategoryPresenter presenter)
    {
        super(numberItem, presenter);
    }

    /**
     * Creates the input field for the integer.
     * @return the created text field
     */
    protected ValidationField createTextField()
    {
        // The computed default is passed in as the field's fallback number, then the current value
        // is shown.
        textField3 = new ValidationField( createFormat(), (Number)getModel().computeDefault() );
        textField3.setValue( getModel().getValue() );
        return textField3;
    }

    /**
     * @return the integer contained in the text field
     */
    protected Number getNumber()
    {
        Object o = textField3.getValue();
        if( o instanceof Number )
        {
            return (Number)o;
        }
        // Anything that is not a Number, such as an unparsed entry, yields null, which readValue
        // passes on.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Format createFormat()
    {
        // An integer format parses only up to the decimal separator, e.g. "12.7" reads as 12;
        // separators follow the default locale.
        return NumberFormat.getIntegerInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        // textField3 exists only after createTextField has run.
        textField3.setToolTipText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Serializable readValue() {
        return getNumber();
    }

    @Override
    protected JComponent createTextComponent()
    {
        return createTextField();
    }
}
