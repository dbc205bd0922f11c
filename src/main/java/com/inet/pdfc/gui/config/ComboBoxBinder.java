package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.ValidValueProvider;
import com.inet.pdfc.config.ValidValueProvider.ValidValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Binds a {@link JComboBox} to a {@link PDFCProperty}. The combobox uses the
 * {@link ValidValueProvider.ValidValue ValidValues} from the property as the combobox elements.
 */
public class ComboBoxBinder implements ActionListener
{

    /**
     * Combobox this binder is bound to.
     */
    private final JComboBox<ValidValue> comboBox;

    private final DefaultProfile profile;

    /**
     * The profile property this combobox is bound to.
     */
    private PDFCProperty<?> property;

    /**
     * Creates a new binder, binding the combobox to a profile.
     * 
     * @param comboBox the combobox to bind
     * @param profile profile to be updated on action performed
     */
    public ComboBoxBinder( JComboBox<ValidValue> comboBox, DefaultProfile profile )
    {
        this.comboBox = comboBox;
        this.profile = profile;

        profile.addProfileChangeListener( new ProfileChangeAdapter()
        {

            @Override
            public void onPropertyUpdate( PDFCProperty<?> property, Object value )
            {
                if( property == ComboBoxBinder.this.property )
                {
                    // A null value is passed on, and selectValue then falls back to the default
                    // value.
                    selectValue( value != null ? value.toString() : null );
                }
            }
        } );

        // Programmatic selection through setSelectedIndex also fires an ActionEvent. That means
        // selectValue and bind write the selected value back to the profile through
        // actionPerformed.
        comboBox.addActionListener( this );
    }

    /*
     * (non-Javadoc)
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        ValidValue selection = (ValidValue)comboBox.getSelectedItem();
        // Stores the chosen entry's profile value, not its display form, as a string.
        profile.putValue( property, String.valueOf( selection.getProfileValue() ) );
    }

    /**
     * Selects the {@link ValidValue} with the given profile value in the combobox.
     * @param value raw value to search for
     */
    public void selectValue( String value )
    {
        // fall back to the property's default value
        if( value == null )
            value = property.getDefaultValue().toString();

        int rows = comboBox.getModel().getSize();
        int newIndex = -1;
        for( int i = 0; i < rows; i++ )
        {
            // String.equals matches only when getProfileValue returns an equal String.
            Object profileValue = comboBox.getModel().getElementAt( i ).getProfileValue();
            if( value.equals( profileValue ) )
            {
                newIndex = i;
                break;
            }
        }

        // If no entry matches, the current selection is left unchanged.
        if( newIndex >= 0 )
        {
            comboBox.setSelectedIndex( newIndex );
        }
    }

    /**
     * Updates the combobox to represent the new property.
     * @param property the property to bind
     */
    @SuppressWarnings( "unchecked" )
    public void bind( PDFCProperty<?> property )
    {
        this.property = property;

        comboBox.setModel( new DefaultComboBoxModel<>( (ValidValue[])property.getAvailableValues().toArray( new ValidValue[0] ) ) );

        // Must run after setModel, because it searches the new model.
        selectValue( profile.getString( property ) );
    }
}
