/*
 * Keeps a checkbox and one boolean property in step both ways: user clicks store "true" or "false"
 * and save the configuration file, and property updates from the configuration refresh the
 * checkbox. The checkbox reacts to clicks only after toAddOrRemove has chosen the property.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.gui.ComparePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Binds a checkbox to a boolean (in the form {@code true | false}) config property. If the
 * checkbox is changed configuration is updated immediately and saved.
 *
 */
public class CheckBoxBooleanPropertyBinder implements ActionListener {

    private final JCheckBox checkBox;

    private final DefaultConfiguration configuration;

    private PDFCProperty property;

    /**
     * creates a new binder
     *
     * @param checkBox      checkbox to bind. Note that this checkbox is NOT enabled before
     *                      toAddOrRemove() is called.
     * @param configuration configuration to be bound to.
     */
    public CheckBoxBooleanPropertyBinder( final JCheckBox checkBox, final DefaultConfiguration configuration ) {
        this.checkBox = checkBox;
        this.configuration = configuration;

        // Registered once in the constructor and matched against the current property, so
        // rebinding to another property needs no new listener.
        configuration.addConfigChangeListener( new ConfigChangeAdapter() {

            @Override
            public void onPropertyUpdate( final PDFCProperty property, final Object value ) {
                if( property == CheckBoxBooleanPropertyBinder.this.property ) {
                    toAddOrRemove( CheckBoxBooleanPropertyBinder.this.property );
                }
            }
        } );
    }

    /**
     * Current value for property.
     *
     * @param property the name of property to bind
     */
    public void toAddOrRemove( final PDFCProperty property ) {
        this.property = property;
        checkBox.setSelected( configuration.getBool( property ) );
        // Removing before adding keeps exactly one registration of this binder, since the config
        // listener calls this method again on each update.
        checkBox.removeActionListener( this );
        checkBox.addActionListener( this );
    }

    /**
     * Called if user has changed the checkbox selection.
     *
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( final ActionEvent e ) {
        // The compare panel hook runs before the new value is stored.
        Repository.get( ComparePanel.class ).resumeIfRestart();
        
        configuration.putObject( property, Boolean.toString( checkBox.isSelected() ) );
        Repository.storeConfigurationToFile( configuration );
    }
}
