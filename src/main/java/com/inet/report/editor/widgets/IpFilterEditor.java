package com.inet.report.editor.widgets;

import com.inet.report.config.license.ui.IpFilterPanel;
import com.inet.report.config.d.b.property.MarkedStringProperty;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Editor for a list of IP addresses with masks.
 */
public class IpFilterEditor extends FieldEditor<String> {

    /**
     * standard serial number
     */
    private static final long serialVersionUID = 1L;

    /**
     * Property changer control
     */
    private IpFilterPanel ipFilterField;

    /**
     * Hold the {@link MarkedStringProperty} to set the value if the {@link IpFilterPanel} changed.
     *
     * @param property the {@link MarkedStringProperty} to edit
     * @param presenter {@link CategoryPresenter}
     */
    public IpFilterEditor( MarkedStringProperty property, CategoryPresenter presenter )
    {
        super( property, presenter );
        this.setLayout( new BorderLayout() );

        ipFilterField = new IpFilterPanel();
        this.add( ipFilterField, BorderLayout.CENTER );

        // The initial addresses are loaded before the listener is attached, so loading does not
        // write back to the model. The value must be a String.
        ipFilterField.setAddresses( (String) property.getValue() );
        ipFilterField.setOpaque( false );
        // The event name has to match the panel's event name exactly, including its casing, or
        // edits never reach the model.
        ipFilterField.addPropertyChangeListener( "IpFIlterChanged", new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // Every change writes the full address list back, not just the changed entry.
                setValue2( ipFilterField.getAddresses() );
            }
        } );

        // A fixed 400 x 200 preferred size gives the list room inside the property layout.
        ipFilterField.setPreferredSize( new Dimension( 400, 200 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        ipFilterField.setEnabled( enabled );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent buildComponent()
    {
        // Everything is built in the constructor, so the editor returns itself.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        ipFilterField.setToolTipText( text );
    }

}
