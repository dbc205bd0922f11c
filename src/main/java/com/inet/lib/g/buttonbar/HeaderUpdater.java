package com.inet.lib.g.buttonbar;

import com.inet.lib.swing.TitlePanel;

import java.beans.PropertyChangeEvent;
import java.util.Properties;

/**
 * This control deal whith each notifications about step selections of the dialog
 * and update the titel, icon and description.
 *
 */
public class HeaderUpdater
    extends TitlePanel
    implements Configurable
{

    public HeaderUpdater()
    {
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Copies description, title and icon of the selected page; the new value must be a Page.
        if( evt.getPropertyName().equals( "SELECTED" ) )
        {
            Page s = (Page) evt.getNewValue();
            setDescription( s.getDescription() );
            setTitle( s.getName() );
            setIcon( s.getIcon() );
        }
    }

    @Override
    public void configure( Properties prop )
    {
    }
}
