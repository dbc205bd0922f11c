package com.inet.report.config.license.provider;

import com.inet.config.Configuration;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.DualStringProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.error.Messages;

/**
 * Sets the localized message for the key of a DualStringProperty.
 */
@SuppressWarnings("rawtypes")
public class LocalizedValueProvider extends ValueProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate( Property parent, Configuration config )
    {
        applyLocalizedValue( (DualStringProperty)parent, config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType()
    {
        return DualStringProperty.class;
    }

    /**
     * Sets the localized message of the first value as the second value.
     * 
     * @param parent the property
     * @param config the configuration
     */
    public void applyLocalizedValue( DualStringProperty parent, Configuration config )
    {
        // The first value is used as the message key.
        String key = parent.getFirst();
        // The second value is always overwritten, even if it was set before. The locale comes from
        // Messages, not from the configuration.
        parent.setSecond( LicenseMessages.getInstance().getMessage( key, Messages.getLocale() ) );
    }

}
