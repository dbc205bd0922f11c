/*
 * Removes request parameters whose switch allow.param.<name> in the report configuration does not
 * read as true. Each key is tested against the rules in order, and the first rule whose name
 * matches decides, whether or not it removes the key. datasource, password, prompt and sproc match
 * as case-insensitive prefixes; the others match as whole case-insensitive names.
 */
package com.inet.report.biff;

import com.inet.report.ReportHelper;
import com.inet.report.ReportEnvironment;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Filters the Properties according to the enable disable config values
 */
public class PropertyFilter {

    /**
     * Removes or skip properties that must be enabled first.
     * 
     * @param params the params
     */
    public static void removeDisabledProperties( Properties params )
    {
        Enumeration<Object> en = params.keys();
        PROPERTIES: while( en.hasMoreElements() )
        {
            String key = (String)en.nextElement();
            // datasource and password default to false, so they are removed unless configured,
            // while prompt, init and sproc default to true. Example: key "prompt1" starts with
            // "prompt" and is kept unless allow.param.prompt holds something other than true.
            if( removeIfDisabled( params, key, ReportConstants.ValueSourceType.datasource.name(), "false", false ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, ReportConstants.ValueSourceType.password.name(), "false", false ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, ReportConstants.ValueSourceType.prompt.name(), "true", false ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, "init", "true", true ) ) continue PROPERTIES;

            if( removeIfDisabled( params, key, ReportConstants.ValueSourceType.sproc.name(), "true", false ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, "sf", "false", true ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, "gf", "false", true ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, "queryfile", "false", true ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, "stopAfterPage", "true", true ) ) continue PROPERTIES;
            if( removeIfDisabled( params, key, "sql", "false", true ) ) continue PROPERTIES;
        }
    }
    
    /**
     * Remove when parameter is not allowed.
     *
     * @return true if the key matches the name
     */
    private static boolean removeIfDisabled( Properties params, String key, String name, String defaultValue, boolean isMatch )
    {
        String lowerName = name.toLowerCase();
        // Matching lowercases both sides, but the config key uses name as passed, for example
        // allow.param.stopAfterPage.
        if( isMatch && key.toLowerCase().equals( lowerName ) || !isMatch && key.toLowerCase().startsWith( lowerName ) )
        {
            // Boolean.valueOf treats any value other than "true", ignoring case, as false, so an
            // unrecognised setting removes the key.
            if( !Boolean.valueOf( ReportEnvironment.config.get( "allow.param." + name, defaultValue ) ).booleanValue() )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "Removing disabled property: " + key );
                }
                params.remove( key );
                // Removing a key that is exactly "init", when no viewer parameter is present, also
                // drops export_fmt.
                if( isMatch && "init".equals( key ) && !params.containsKey( "viewer" ) )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "Removing disabled property: export_fmt" );
                    }
                    params.remove( "export_fmt" );
                }
            }
            // true means the key matched this rule, kept or not, which stops the remaining rules
            // for that key.
            return true;
        }
        return false;
    }
}
