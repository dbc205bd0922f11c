/*
 * A field editor for a boolean property: a check box carrying the property label sits in the
 * second column, next to an empty title label in the first. Each click writes the selection to the
 * property, refreshes the validation messages and marks the presenter modified. buildComponent
 * returns the panel itself, so the FieldEditor wrappers are built around this panel.
 */
package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.BooleanProperty;
import com.inet.report.validation.UiHelper;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Implements a JCheckBox based ValueRenderer. Writes the selection to the property and notifies the context.
 */
public class CheckBoxEditor extends FieldEditor<Boolean>
{
    private static final long serialVersionUID = 1L;

    private JCheckBox checkBox;

    private JLabel titleLabel;

    public CheckBoxEditor( final BooleanProperty property, CategoryPresenter context )
    {
        super( property, context );
        titleLabel = new JLabel( "" );
        setLayout( UiHelper.twoColumnLayout() );

        String label = property.getLabel();
        // A null value shows as unchecked.
        boolean v = property.getValue() != null ? property.getValue().booleanValue() : false;

        checkBox = new JCheckBox( label, v );
        checkBox.setOpaque( false );
        add( titleLabel, "0,0" );
        add( checkBox, "1,0" );

        titleLabel.setName( "checkboxrenderer_label" );
        checkBox.setName( "checkboxrenderer_checkbox" );

        bindCheckBox( property );
    }

    private void bindCheckBox( final BooleanProperty property )
    {
        checkBox.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The order matters. The value is stored first so validation sees the new
                // selection. valueChanged ends in updateMessages, which marks the presenter
                // unmodified, so notifyChanged must come last to leave it modified.
                property.setValue( checkBox.isSelected() );
                valueChanged();
                notifyChanged();
            }
        } );
    }

    @Override
    public JComponent buildComponent()
    {

        return this;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // Forwarded so that updateEnabledState greys out the check box itself, not just the panel.
        checkBox.setEnabled( enabled );
    }

    @Override
    public JLabel getTitleLabel()
    {
        return titleLabel;
    }

    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        // The HTML tooltip that getEditor builds also reaches the check box.
        checkBox.setToolTipText( text );
    }
}
