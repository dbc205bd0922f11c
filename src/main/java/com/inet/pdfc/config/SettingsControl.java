/*
 * Builds storage keys by joining a prefix, the type and the name of a setting with dots, and looks
 * them up in the Properties behind a DefaultSetting. The PURPOSE a caller passes picks the prefix.
 * The raw Properties are handed out live.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.Properties;

/**
 * Builds the keys under which {@link DefaultSetting} stores its values.
 */
@InternalApi
public class SettingsControl
{
    /**
     * What a stored value of a setting is for.
     */
    public enum PURPOSE
    {
        /** the color of the markers of a type of differences */
        marker( "marker" ),
        /** the color of a setting */
        color( "color" ),
        /** the outline color of a type of differences, stored as its color */
        outline( "color" ),
        /** whether the setting is enabled */
        visibility( "visible" ),
        /** the value of an {@link ObjectSetting} */
        object( "object" );

        private final String prefix;

        PURPOSE( String prefix )
        {
            this.prefix = prefix;
        }
    }

    /**
     * Returns the key under which a value of the setting is stored.
     * @param setting the setting
     * @param purpose what the value is for
     * @return the key
     */
    public static String getKey( VisibilitySetting setting, PURPOSE purpose )
    {
        // For example, purpose color with type "OPTION" and name "X" gives "color.OPTION.X".
        // Because outline shares the prefix of color, both purposes read and write the same key
        // for a setting.
        return purpose.prefix + '.' + setting.getTyp() + '.' + setting.name();
    }

    /**
     * Whether the settings hold a value of the setting for the purpose.
     * @param setting the setting
     * @param purpose what the value is for
     * @param settings the settings
     * @return true if a value is stored
     */
    public static boolean hasSetting( VisibilitySetting setting, PURPOSE purpose, DefaultSetting settings )
    {
        // Only presence is tested, so a key stored with an empty value still counts.
        return getRawSettings( settings ).getProperty( getKey( setting, purpose ) ) != null;
    }

    /**
     * Returns the stored values of the settings; changes to it change the settings.
     * @param settings the settings
     * @return the values by key
     */
    public static Properties getRawSettings( DefaultSetting settings )
    {
        return settings.getSettings();
    }
}
