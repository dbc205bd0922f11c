// Stand-in for the platform's class com.inet.config.structure.provider.ConfigValidator (the maker's platform is not served by any registry).
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Validates the changed values of the settings of a client.
 */
public class ConfigValidator {

    private final List<ConfigValidationMsg> messages;

    private final ConfigStructureSettings settings;

    /**
     * @param messages receives the messages
     * @param settings the settings with the changed values
     */
    public ConfigValidator( List<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Checks that a changed value is empty or a whole number in the range.
     *
     * @param key the key
     * @param min the smallest value
     * @param max the largest value
     */
    public void validateNumberRange( ConfigKey key, long min, long max ) {
        String value = settings.getChangedValue( key.getKey() );
        if( value != null ) {
            validateNumberRange( key.getKey(), value, min, max );
        }
    }

    /**
     * Checks that a value is empty or a whole number in the range.
     *
     * @param key the key
     * @param value the value
     * @param min the smallest value
     * @param max the largest value
     */
    public void validateNumberRange( String key, String value, long min, long max ) {
        if( value == null || value.trim().isEmpty() ) {
            return;
        }
        try {
            long number = Long.parseLong( value.trim() );
            if( number < min || number > max ) {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "The value must be between " + min + " and " + max + ".", key ) );
            }
        } catch( NumberFormatException ex ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "The value must be a number.", key ) );
        }
    }

    /**
     * Asks the user to confirm a changed value that takes effect only after a restart.
     *
     * @param key the key
     */
    public void checkNeedRestart( ConfigKey key ) {
        String value = settings.getChangedValue( key.getKey() );
        if( value != null && !value.equals( settings.getOriginalValue( key ) ) ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation, "The change takes effect after a restart.", key ) );
        }
    }

    /**
     * Checks that a changed value is empty, an existing file or a URL.
     *
     * @param key the key
     */
    public void validateFileOrURL( ConfigKey key ) {
        String value = settings.getChangedValue( key.getKey() );
        if( value == null || value.trim().isEmpty() || new File( value.trim() ).isFile() ) {
            return;
        }
        try {
            new URL( value.trim() );
        } catch( MalformedURLException ex ) {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "No file or URL: " + value, key ) );
        }
    }
}
