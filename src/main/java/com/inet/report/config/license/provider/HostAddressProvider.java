package com.inet.report.config.license.provider;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.StringListItem;

import java.net.InetAddress;

/**
 * Adds the addresses of the host as entries.
 */
public class HostAddressProvider extends ValueProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate( Property prop, Configuration config )
    {
        addHostAddresses( (StringListItem)prop, config );
    }

    /**
     * Add the host addresses
     *
     * @param prop the property to add the addresses to
     * @param config the configuration
     */
    public void addHostAddresses( StringListItem prop, Configuration config )
    {
        // Each local address becomes one entry, with the same text as label and value. Existing
        // entries are kept.
        for( InetAddress a : ConfigHub.getInstance().getLocalAddresses() )
        {
            prop.getEntries().add( new ChoiceItem( a.getHostAddress(), a.getHostAddress(), null ) );
        }

        // The limit equals the processor count the JVM reports, which is always at least 1.
        int i = Runtime.getRuntime().availableProcessors();
        prop.setLimit( i );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<StringListItem> getType()
    {
        return StringListItem.class;
    }

}
