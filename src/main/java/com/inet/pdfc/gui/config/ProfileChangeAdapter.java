package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;

/**
 * Listener that listens to {@link DefaultProfile} updates and filters unknown properties.
 */
public abstract class ProfileChangeAdapter implements DefaultProfile.ProfileChangeListener
{

    /**
     * Keys that valueOf rejects with IllegalArgumentException are dropped, so subclasses only
     * receive known PDFCProperty updates.
     */
    public void onPropertyUpdate( String key, Object value )
    {
        try
        {
            PDFCProperty<?> property = PDFCProperty.valueOf( key );
            onPropertyUpdate( property, value );
        }
        catch( IllegalArgumentException e )
        {
            // unknown properties are ignored
        }
    }
}
