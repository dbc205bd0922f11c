/*
 * When the per-module log levels setting is absent but a single log level is set, builds the
 * per-module map from the default log levels JSON, gives every listed module the single level
 * capped at 4, and writes the map back as JSON.
 */
package com.inet.h.jetty;

import com.inet.config.Configuration;
import com.inet.config.SettingsProcessor;
import com.inet.lib.json.Json;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.defaults.DefaultValueMap;
import com.inet.report.config.d.b.defaults.ModuleNames;

/**
 * Converts a single log level setting into the per module log levels setting if these are not set yet.
 */
public class JettyThreadConfigurer implements SettingsProcessor
{
    @Override
    public void process( Configuration config )
    {
        // The write below sets the per-module key, so later calls skip this conversion.
        if( config.get( ConfigProperty.logLevels.getKey() ) == null && config.get( ConfigProperty.logLevel.getKey() ) != null )
        {
            String enabled = config.get( ConfigProperty.logLevel.getKey(), ConfigProperty.logLevel.getDefault() );
            String disabledJetty = config.get( ConfigProperty.logServer.getKey(), ConfigProperty.logServer.getDefault() );
            String logLevels = config.get( ConfigProperty.logLevels.getKey(), ConfigProperty.logLevels.getDefault() );

            DefaultValueMap defaultValueMap = new Json().fromJson(logLevels, DefaultValueMap.class);
            try
            {
                Integer logLevel = Integer.valueOf(enabled);
                // For example, "7" becomes 4; lower or negative values pass through unchanged.
                if( logLevel > 4 )
                {
                    logLevel = 4;
                }
                for (String moduleName : ModuleNames.moduleNames)
                {
                    defaultValueMap.put(moduleName, logLevel );
                }
                // Jetty gets the level only if logServer parses as "true", ignoring case;
                // otherwise it keeps any entry from the defaults.
                if( Boolean.parseBoolean( disabledJetty ) )
                {
                    defaultValueMap.put( "Jetty", logLevel );
                }
            }
            catch( NumberFormatException ex )
            {
                // ignore
            }
            // Also runs after a non-numeric level, storing the parsed defaults unchanged.
            config.put( ConfigProperty.logLevels.getKey(), new Json().toJson( defaultValueMap ) );
        }
    }
}
