package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Binds a {@linkplain JCheckBox} to a boolean value {@linkplain PDFCProperty}. Use the properties value for the
 * checkboxes state and update the property on state changed.
 */
public class BooleanCheckBoxBinder implements ActionListener
{

    private final JCheckBox checkBox;

    private final DefaultProfile profile;

    /**
     * Null until setProperty is called. Only updates for this exact instance refresh the checkbox.
     */
    private PDFCProperty<?> property;

    /**
     * Creates a new binder for the given checkbox and profile.
     * 
     * @param checkBox the checkbox to bind
     * @param profile PDFC profile to bound to the checkbox
     */
    public BooleanCheckBoxBinder( JCheckBox checkBox, DefaultProfile profile )
    {
        this.checkBox = checkBox;
        this.profile = profile;

        profile.addProfileChangeListener( new ProfileChangeAdapter()
        {

            @Override
            public void onPropertyUpdate( PDFCProperty<?> property, Object value )
            {
                if( property == BooleanCheckBoxBinder.this.property )
                {
                    // Re-reads the value from the profile rather than using the value passed in.
                    setProperty( BooleanCheckBoxBinder.this.property );
                }
            }
        } );

        checkBox.addActionListener( this );
    }

    /**
     * Sets the property to bind to the checkbox.
     * 
     * @param property the property to bind
     */
    public void setProperty( PDFCProperty<?> property )
    {
        this.property = property;
        // setSelected fires no ActionEvent, so refreshing the checkbox here never writes back to
        // the profile.
        checkBox.setSelected( profile.getBool( property ) );
    }

    /*
     * (non-Javadoc)
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // The profile receives the literal strings "true" or "false".
        profile.putValue( property, Boolean.toString( checkBox.isSelected() ) );
    }
}
