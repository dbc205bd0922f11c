/*
 * Shows a property's choice items in a labeled combo box and writes the chosen item's value back
 * through setValue2. The label exists from construction, but the combo box is only created in
 * buildComponent. buildComponent also preselects the item that matches the stored value and only
 * then attaches the listener. Because the listener comes last, the preselection never writes to
 * the property; only later user selections do.
 */
package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.MultiValueProperty;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;
import com.inet.report.validation.UiHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Editor that offers the choices of a property in a combo box. The value of the chosen item is
 * written to the property.
 */
public class ComboBoxRenderer extends FieldEditor<Serializable>
{

    private static final long serialVersionUID = 1L;

    /**
     * Created in the constructor, so setEnabled and getTitleLabel work before buildComponent has
     * run.
     */
    private final JLabel titleLabel;

    /**
     * Null until buildComponent runs, which is why the overrides below check it; an enabled state
     * set before that is not passed on to the box created later.
     */
    private JComboBox<ChoiceItem<?>> comboBox;

    /**
     * @param model the property to edit
     * @param context the current category view context
     */
    public ComboBoxRenderer( MultiValueProperty model, CategoryPresenter context )
    {
        super( model, context );
        titleLabel = new JLabel( model.getLabel() );
        titleLabel.setName( "ComboBoxRenderer_lblProperty" );
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent buildComponent()
    {
        MultiValueProperty<?> property = (MultiValueProperty<?>)getModel();
        comboBox = new JComboBox<>( property.getChoices().toArray( new ChoiceItem<?>[0] ) );
        comboBox.setName( "ComboBoxRenderer_cmbProperty" );
        // The stored value may come as another type than the choice's value (e.g. "1" for 1).
        String value = String.valueOf( property.getValue() );
        // The first match wins. With no match, the box keeps the first choice that JComboBox
        // selects by default; that choice is shown but not written to the property. A null stored
        // value matches a choice whose value prints as "null".
        for( ChoiceItem<?> item : property.getChoices() )
        {
            if( value.equals( String.valueOf( item.getValue() ) ) )
            {
                comboBox.setSelectedItem( item );
                break;
            }
        }
        comboBox.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                ChoiceItem<?> item = (ChoiceItem<?>)comboBox.getSelectedItem();
                // Null when the list has no choices. The value is stored before the two
                // notifications run, so they can see it.
                if( item != null )
                {
                    applyValue( (Serializable)item.getValue() );
                    valueChanged();
                    notifyChanged();
                }
            }
        } );
        setLayout( UiHelper.twoColumnLayout() );
        add( titleLabel, "0,0" );
        add( comboBox, "1,0" );
        titleLabel.setLabelFor( comboBox );
        return this;
    }

    /**
     * Writes the value of the chosen item to the property.
     *
     * @param data the value of the chosen item
     */
    public void applyValue( Serializable data )
    {
        setValue2( data );
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        titleLabel.setEnabled( enabled );
        if( comboBox != null )
        {
            comboBox.setEnabled( enabled );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        if( comboBox != null )
        {
            // A tooltip set before buildComponent reaches only the panel, not the combo box
            // created later.
            comboBox.setToolTipText( text );
        }
    }

    /** {@inheritDoc} */
    @Override
    public JLabel getTitleLabel()
    {
        return titleLabel;
    }
}
