package com.inet.swing.configuration.util;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.swing.configuration.renderer.license.SwingLicenseInfo;

import java.awt.Color;

/**
 * Utilities of the configuration to duplicate a {@link Configuration}.
 */
public class ConfigUtils {

    /**
     * Shared by every dialog in the JVM; stays null until setSwingLicenseInfo is called, and a
     * later call replaces the earlier value.
     */
    private static SwingLicenseInfo swingLicenseInfo = null;

    /**
     * The color green light to which active entries will be colored in list views.
     */
    public static final Color COLOR_ACTIVE = new Color(228, 248, 224);

    /**
     * Store Info object for Swing modules, so dialogs can make decisions
     * 
     * @param swingLicenseInfo
     */
    public static void setSwingLicenseInfo(SwingLicenseInfo swingLicenseInfo) {
        ConfigUtils.swingLicenseInfo = swingLicenseInfo;
    }

    /**
     * Get Info object for Swing modules, so dialogs can make decisions
     * 
     * @return
     */
    public static SwingLicenseInfo getSwingLicenseInfo() {
        return swingLicenseInfo;
    }

    /**
     * Find an available configuration name duplicate.
     * 
     * @param targetScope
     * @param name
     * @return Return an available configuration name.
     */
    public static String getAvailableConfigName( int targetScope, String name ) {
        Configuration targetConfiguration = ConfigurationManager.getInstance().get( targetScope, name );
        String newName = name;
        int counter = 1;
        // If the name is free it is returned unchanged. If it is taken and ends in a numeric
        // "(n)", numbering continues from n+1 on the bare name, so "Report (2)" yields "Report
        // (3)" or later, not "Report (2) (1)".
        if( targetConfiguration != null ) {
            int end = name.lastIndexOf( ")" );
            int start = name.lastIndexOf( "(" );
            if( start > -1 && end > -1 && end > start ) {
                String countStr = name.substring( start + 1, end );
                try {
                    counter = Integer.parseInt( countStr );
                    counter++;
                    name = name.substring( 0, start ).trim();
                } catch( Exception e ) {
                    // ignore false entry
                }
            }
        }
        while( targetConfiguration != null ) {
            newName = name + " (" + counter + ")";
            targetConfiguration = ConfigurationManager.getInstance().get( targetScope, newName );
            // The counter advances after each try, so the first free number wins.
            counter++;
        }

        return newName;
    }

    /**
     * Duplicate a configuration.
     *
     * @param targetScope
     *            The target scope of the {@link Configuration} to duplicate.
     * @param selectedConfiguration
     *            {@link Configuration} to duplicate.
     * @return The duplicated {@link Configuration}.
     */
    public static Configuration duplicateConfig( int targetScope, Configuration selectedConfiguration ) {
        ConfigurationManager instance = ConfigurationManager.getInstance();
        String availableConfigName = getAvailableConfigName( targetScope, selectedConfiguration.getName() );
        instance.copy( selectedConfiguration.getScope(), selectedConfiguration.getName(), targetScope,
                       availableConfigName );

        // The copy is looked up again under the new name.
        return instance.get( targetScope, availableConfigName );
    }
}
