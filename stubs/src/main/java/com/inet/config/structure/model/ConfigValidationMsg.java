// Stand-in for the platform's class com.inet.config.structure.model.ConfigValidationMsg (the maker's platform is not served by any registry).
package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

/**
 * A message of the validation of changed values.
 */
public class ConfigValidationMsg {

    /**
     * The kind of a message.
     */
    public enum Type {
        /** The value is valid. */
        Valid,
        /** The value is invalid and can not be saved. */
        Invalid,
        /** The user must confirm the change. */
        Confirmation,
        /** The structure must be loaded again. */
        Reload
    }

    private final Type type;

    private final String message;

    private final String key;

    /**
     * @param type the kind
     * @param message the message
     * @param key the key of the value
     */
    public ConfigValidationMsg( Type type, String message, String key ) {
        this.type = type;
        this.message = message;
        this.key = key;
    }

    /**
     * @param type the kind
     * @param message the message
     * @param key the key of the value
     */
    public ConfigValidationMsg( Type type, String message, ConfigKey key ) {
        this( type, message, key.getKey() );
    }

    /**
     * @return the kind
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the message
     */
    public String getMsg() {
        return message;
    }

    /**
     * @return the key of the value
     */
    public String getKey() {
        return key;
    }
}
