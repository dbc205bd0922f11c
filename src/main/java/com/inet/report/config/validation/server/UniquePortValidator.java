/*
 * Reports a localized error when the security mode is plain_and_secure and the plain and secure
 * ports hold the same number. The three properties given at construction are not read directly;
 * each call looks up their current counterparts in the checked property's category. The result
 * therefore does not depend on the checked property's own value, only on its context. A missing
 * port value, on either side, counts as valid.
 */
package com.inet.report.config.validation.server;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.properties.NullSafeStrings;
import com.inet.report.error.Messages;

/**
 * Validates that if plain_and_secure is chosen, the plainPort != securePort
 * 
 */
public class UniquePortValidator implements Validator<Number>
{

    private static final long serialVersionUID = 1L;

    /**
     * Identifies the properties to look up in the checked property's category; the same applies to
     * the two port fields below.
     */
    private ConfigProperty    securityMode;

    private ConfigProperty    plainPort;

    private ConfigProperty    securePort;

    @SuppressWarnings("unused")
    private UniquePortValidator()
    {
    }

    /**
     * @param securityMode the security mode property
     * @param plainPort the plain port property.
     * @param securePort the secure port property.
     */
    public UniquePortValidator( ConfigProperty securityMode, ConfigProperty plainPort, ConfigProperty securePort )
    {
        this.securityMode = securityMode;
        this.plainPort = plainPort;
        this.securePort = securePort;
    }

    @Override
    public String validate( Property<Number> property )
    {
        Category category = property.getContext();
        // The parameter is reused to hold the security mode property, so the checked property's
        // own value is never read.
        property = (Property)NullSafeStrings.findProperty( category, securityMode );
        Property<Number> plainPort = (Property)NullSafeStrings.findProperty( category, this.plainPort );
        Property<Number> securePort = (Property)NullSafeStrings.findProperty( category, this.securePort );

        if ( "plain_and_secure".equals( property.getValue() ) )
        {
            Number plain = plainPort.getValue();
            Number secure = securePort.getValue();
            if ( plain != null && secure != null )
            {
                // Ports are compared as int values, so 8080 stored as an Integer and 8080 stored
                // as a Long count as equal.
                if ( plain.intValue() == secure.intValue() )
                {
                    return LicenseMessages.getInstance().getMessage( "error.validator.uniqueport",
                                                                     Messages.getLocale() );
                }
            }
        }
        return null;
    }

}
