/*
 * Ties a checkbox to whether one value appears in a comma-separated list property: clicks add or
 * remove that value, rewrite the list and save the configuration file, while configuration updates
 * re-evaluate the selection. toAddOrRemove chooses the property and value and starts listening for
 * clicks, and getSelectedValues reads the list fresh each time.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.gui.ComparePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * Binds a checkbox to a string out of a comma separated string list. If the
 * selection is changed by user the property string list is updated and written back.
 * If the configuration is changed this will be reflected on the checkbox.
 *
 */
public class CheckBoxPropertyBinder implements ActionListener {

    private final JCheckBox checkBox;
    
    private final DefaultConfiguration configuration;
    
    private PDFCProperty property;
    
    private String value;
    
    public CheckBoxPropertyBinder( final JCheckBox checkBox, final DefaultConfiguration configuration) {
        this.checkBox = checkBox;
        this.configuration = configuration;
        
        // Registered once for the binder's lifetime; it compares against whatever property
        // toAddOrRemove set last.
        configuration.addConfigChangeListener( new ConfigChangeAdapter() {

            @Override
            public void onPropertyUpdate( final PDFCProperty property, final Object value ) {
                if (property == CheckBoxPropertyBinder.this.property) {
                    checkBox.setSelected( getSelectedValues().contains( CheckBoxPropertyBinder.this.value ) );
                }
            }
        });
    }
    
    /**
     * Current value for property.
     * 
     * @param property the name of property to bind
     * @param value the value to bind to. 
     */
    public void toAddOrRemove( final PDFCProperty property, final String value ) {
        this.property = property;
        this.value = value;
        final List<String> list= getSelectedValues();
        
        checkBox.setSelected( list.contains( value ) );
        // Remove then add, so repeated binding leaves one registration.
        checkBox.removeActionListener( this );
        checkBox.addActionListener( this );
    }
    
    /**
     * Called if user has changed the checkbox selection.
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( final ActionEvent e ) {
        final List<String> list = getSelectedValues();
        if( checkBox.isSelected() & !list.contains( value ) ) {
            list.add( value );            
        } else {
            list.remove( value );
        }
        
        // Rejoined with ", " and the trailing separator cut, so [A, B] becomes "A, B" and an empty
        // list becomes an empty string.
        final StringBuilder sb = new StringBuilder();
        
        for (final String s : list) {
            sb.append( s ).append( ", " );
        }
        if( sb.length() > 0) {
            sb.setLength( sb.length() - 2 );
        }
        
        Repository.get( ComparePanel.class ).resumeIfRestart();
                
        configuration.putObject( property, sb.toString() );
        Repository.storeConfigurationToFile( configuration );
    }
    
    /**
     * Get currently stored values from configuration.
     * @return the values list
     */
    private List<String> getSelectedValues() {
        // Splits on a comma followed by any whitespace, so "A, B,C" gives [A, B, C], while
        // whitespace before a comma stays part of the value. The result is a modifiable copy so
        // actionPerformed can add and remove.
        final String[] values = configuration.getString( property ).split( ",\\s*" );
        
        return new ArrayList<String>( Arrays.asList( values ) );
    }
}
