/*
 * Writes the combo box selection, as its string form, into one configuration property and saves
 * the configuration file on every selection event. bindTo must run first: it fills the box with
 * the property's valid values and only then starts listening.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.gui.ComparePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Binds a combo box to a config key.
 * If the user chooses a value the configuration is updated immediately and saved.
 *
 */
public class ComboBoxPropertyBinder implements ActionListener {

    private final JComboBox<Object> comboBox;

    private final DefaultConfiguration configuration;

    private PDFCProperty property;

    /**
     * creates a new binder
     *
     * @param comboBox      the combo box to bind. Note that this combo box is NOT enabled before
     *                      bindTo() is called.
     * @param configuration configuration to be bound to.
     */
    public ComboBoxPropertyBinder( final JComboBox<Object> comboBox, final DefaultConfiguration configuration ) {
        this.comboBox = comboBox;
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     *
     * @see DefaultConfiguration
     */
    @Override
    public void actionPerformed( final ActionEvent e ) {
        final Object o = comboBox.getSelectedItem();

        Repository.get( ComparePanel.class ).resumeIfRestart();

        // String.valueOf turns the selected item into the stored text; the box itself is not
        // updated from later configuration changes.
        configuration.putObject( property, String.valueOf( o ) );
        Repository.storeConfigurationToFile( configuration );
    }

    /**
     * value comfigkey to bind
     *
     * @param property value configkey to bind
     */
    public void bindTo( final PDFCProperty property ) {
        this.property = property;
        // The choices come only from property.getValidValues(), so only those values can be stored
        // through this box.
        comboBox.setModel( new DefaultComboBoxModel<Object>( property.getValidValues() ) );
        comboBox.addActionListener( this );
    }
}
