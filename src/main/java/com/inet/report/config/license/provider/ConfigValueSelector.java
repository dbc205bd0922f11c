/*
 * Reads the repository list from the configuration and sets the parent's caption to the repository
 * whose entry is flagged "true". The caption is set only when the configuration's license is a
 * plus license.
 */
package com.inet.report.config.license.provider;

import com.inet.config.Configuration;
import com.inet.report.config.license.LicenseCache;
import com.inet.report.config.model.Captioned;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Sets the repository that has the flag "true" as caption.
 */
public class ConfigValueSelector extends ValueProvider<Property<Serializable>>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void populate( Property<Serializable> parent, Configuration config )
    {
        String defaultRepo = null;
        String repos = config.get( ConfigProperty.ccRepositoryPathList.getKey(), "" );
        if( repos != null && repos.length() != 0 )
        {
            String[] repo = repos.split( Pattern.quote( "|" ) );
            for( int i = 0; i < repo.length; i++ )
            {
                // Each entry is split at its last ';', so "a;b;true" gives key "a;b" with flag
                // "true". The flag is compared case-insensitively. A later flagged entry
                // overwrites an earlier one, and entries without ';' are skipped.
                repo[i] = repo[i].trim();
                if( repo[i].indexOf( ";" ) != -1 )
                {
                    String repoKey = repo[i].substring( 0, repo[i].lastIndexOf( ";" ) );
                    if( repo[i].substring( repo[i].lastIndexOf( ";" ) + 1 ).equalsIgnoreCase( "true" ) )
                    {
                        defaultRepo = repoKey;
                    }
                }
            }

            // Because of short-circuiting, the license is looked up only when some entry was
            // flagged.
            if( defaultRepo != null
                && LicenseCache.getInstance().getLicense( config.getName(), config.getScope(), config.get( ConfigProperty.licenseKey.getKey() ) ).isPlusLicense() )
            {
                // Assumes parent implements Captioned.
                Captioned cp = (Captioned)parent;
                cp.setCaption( defaultRepo );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType()
    {
        return Captioned.class;
    }

}
