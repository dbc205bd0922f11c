/*
 * Template for single-row editors: subclasses supply the text component and the way its content is
 * read, and may add an extra component to the right. buildComponent lays out the label, the text
 * component and the optional extra component, and chooses a three-column layout only when the
 * extra component exists. Only text components that are ValidationFields write back. Their
 * value-change events are filtered so that the property is written, and listeners notified, only
 * when the read value differs in string form from the last value shown or written.
 */
package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;
import com.inet.report.validation.UiHelper;
import com.inet.report.validation.ValidationField;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.Format;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Base of the editors that show the label, a text component and an optional extra component in one
 * row. The value read from the text component is written to the property whenever the field reports
 * a change.
 */
public abstract class TextBoxRenderer extends FieldEditor<Serializable>
{

    private static final long serialVersionUID = 1L;

    private final JLabel titleLabel;

    /**
     * Null until buildComponent runs, as is the extra component below, hence the null checks in
     * setEnabled.
     */
    private JComponent textComponent;

    private Component extraComponent;

    /**
     * The value last shown or written, in string form.
     */
    private String shownValue;

    /**
     * @param model the property to edit
     * @param context the current category view context
     */
    public TextBoxRenderer( Property model, CategoryPresenter context )
    {
        super( model, context );
        titleLabel = new JLabel( model.getLabel() );
        titleLabel.setName( "TextBoxRenderer_lblProperty" );
    }

    /**
     * Creates the component the user types into.
     *
     * @return the text component
     */
    protected abstract JComponent createTextComponent();

    /**
     * Reads the value of the text component.
     *
     * @return the value to write to the property
     */
    protected abstract Serializable readValue();

    /**
     * Creates a component shown right of the text component, e.g. a button or a unit label.
     *
     * @return the component, or null for none
     */
    public Component createExtraComponent()
    {
        return null;
    }

    /**
     * Creates the format of the input.
     *
     * @return the format, or null for plain text
     */
    protected Format createFormat()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent buildComponent()
    {
        textComponent = createTextComponent();
        extraComponent = createExtraComponent();
        setLayout( extraComponent == null ? UiHelper.twoColumnLayout() : UiHelper.threeColumnLayout() );
        add( titleLabel, "0,0" );
        add( textComponent, "1,0" );
        if( extraComponent != null )
        {
            add( extraComponent, "2,0" );
        }
        titleLabel.setLabelFor( textComponent );
        if( textComponent instanceof ValidationField )
        {
            // Seeded from the initial content so that the first change event, such as a focus
            // loss, does not write the unchanged value back. Example: with "10" shown, losing
            // focus while the field still reads "10" leaves the property alone, while typing "12"
            // writes 12.
            shownValue = String.valueOf( readValue() );
            ( (ValidationField)textComponent ).addChangeListener( new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent evt )
                {
                    // Changes that arrive while the editor is disabled are dropped, and shownValue
                    // is not updated.
                    if( !ValidationField.VALUE_CHANGE.equals( evt.getPropertyName() ) || !isEnabled() )
                    {
                        return;
                    }
                    // The field also reports a change on focus loss and re-enabling; only a changed
                    // value is written.
                    Serializable value = readValue();
                    if( !String.valueOf( value ).equals( shownValue ) )
                    {
                        // Updated before writing, so a change event fired during the write reads
                        // the same value, compares equal and writes nothing again. The string
                        // comparison treats 10 and "10" as the same value.
                        shownValue = String.valueOf( value );
                        setValue2( value );
                        valueChanged();
                        notifyChanged();
                    }
                }
            } );
        }
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        titleLabel.setEnabled( enabled );
        if( textComponent != null )
        {
            textComponent.setEnabled( enabled );
        }
        if( extraComponent != null )
        {
            extraComponent.setEnabled( enabled );
        }
    }

    /** {@inheritDoc} */
    @Override
    public JLabel getTitleLabel()
    {
        return titleLabel;
    }
}
