package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * Binds multiple {@linkplain JCheckBox}es to a {@linkplain PDFCProperty}. The property holds a comma separated list
 * of values; each checkbox toggles one of them.
 */
public class MultiValueCheckBoxBinder implements ActionListener
{

    /**
     * Get the checkbox bounded to the single value.
     */
    private final JCheckBox checkBox;

    private final DefaultProfile profile;

    /**
     * Profile property this checkbox is bounded to.
     */
    private PDFCProperty<?> property;

    /**
     * The single value that toggles this checkbox.
     */
    private String itemValue;

    /**
     * Creates a new binder for a single checkbox and a profile.
     * 
     * @param checkBox the checkbox to bind
     * @param profile profile to be updated when action-performed
     */
    public MultiValueCheckBoxBinder( JCheckBox checkBox, DefaultProfile profile )
    {
        this.checkBox = checkBox;
        this.profile = profile;

        profile.addProfileChangeListener( new ProfileChangeAdapter()
        {

            @Override
            public void onPropertyUpdate( PDFCProperty<?> property, Object value )
            {
                if( property == MultiValueCheckBoxBinder.this.property )
                {
                    // A removed or null value unchecks the box.
                    if( value == null )
                    {
                        checkBox.setSelected( false );
                    }
                    else
                    {
                        // Splits on a comma plus optional whitespace, which also accepts the ", "
                        // separator written by actionPerformed. For example, "a, b,c" gives a, b
                        // and c.
                        String[] values = value.toString().split( ",\\s*" );
                        List<String> list = new ArrayList<>( Arrays.asList( values ) );
                        checkBox.setSelected( list.contains( itemValue ) );
                    }
                }
            }
        } );

        checkBox.addActionListener( this );
    }

    /**
     * Binds this {@linkplain MultiValueCheckBoxBinder} to the property and a single value belonging to the multiple
     * values set in the property.
     * @param property the mulitple value property
     * @param itemValue the single value belonging to the property
     */
    public void bind( PDFCProperty<?> property, String itemValue )
    {
        this.property = property;
        this.itemValue = itemValue;

        // Takes its initial checked state from the current profile value.
        List<String> list = getSelectedValues();
        checkBox.setSelected( list.contains( itemValue ) );
    }

    /*
     * (non-Javadoc)
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        List<String> list = getSelectedValues();

        if( checkBox.isSelected() & !list.contains( itemValue ) )
        {
            list.add( itemValue );
        }
        else
        {
            list.remove( itemValue );
        }

        // Joins with ", " and then cuts the trailing separator. For example, [a, b] becomes "a,
        // b", and an empty list becomes "".
        StringBuilder sb = new StringBuilder();
        for( String item : list )
        {
            sb.append( item ).append( ", " );
        }
        if( sb.length() > 0 )
        {
            sb.setLength( sb.length() - 2 );
        }

        profile.putValue( property, sb.toString() );
    }

    private List<String> getSelectedValues()
    {
        // Arrays.asList is fixed-size, so the values are copied into an ArrayList that
        // actionPerformed can add to and remove from.
        String[] values = profile.getString( property ).split( ",\\s*" );
        List<String> nlist = new ArrayList<String>( Arrays.asList( values ) );
        nlist.remove( "" );
        return nlist;
    }
}
