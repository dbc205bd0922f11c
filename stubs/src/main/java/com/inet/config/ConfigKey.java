// Stand-in for the platform's class com.inet.config.ConfigKey (the maker's platform is not served by any registry).
// It is a ConfigProperty of the project, so ConfigValue and the configuration classes take it.
package com.inet.config;

import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * A key of the configuration with its default value and value type.
 *
 * @param <T> the type of the value
 */
public class ConfigKey<T> extends ConfigProperty {

    /** The stored license keys, separated by comma. */
    public static final ConfigKey LICENSEKEY = new ConfigKey( "licensekey", "" );

    /** The log file, empty for the console. */
    public static final ConfigKey LOG_FILE = new ConfigKey( "log.file", "" );

    /** The log levels per logger as JSON object. */
    public static final ConfigKey LOG_LEVELS = new ConfigKey( "log.levels", "" );

    /** The activation state per plugin ID as JSON object. */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey( "plugins.activated", "" );

    /** The cache type as number. */
    public static final ConfigKey CACHE_TYPE = new ConfigKey( "cache.type", "2" );

    /** If native fonts are used. */
    public static final ConfigKey USE_NATIVE_FONTS = new ConfigKey( "UseNativeFonts", "true" );

    /** The public URL of the server. */
    public static final ConfigKey SERVER_URL = new ConfigKey( "server.url", "" );

    /** The port of the HTTP server, empty for the default port of the application. */
    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", "" );

    /** The URL of the logo of the imprint. */
    public static final ConfigKey LISTENER_SSL_PORT = new ConfigKey( "listener.ssl.port", "" );

    public static final ConfigKey COOKIEBANNER_ACTIVE = new ConfigKey( "cookiebanner.active", "true" );

    public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey( "systempermission.enabled", "false" );

    public static final ConfigKey AUTHENTICATION_SETTINGS = new ConfigKey( "authentication.settings", "" );

    public static final ConfigKey AUTHENTICATION_ALLOW_NEW_USER = new ConfigKey( "authentication.allownewuser", "true" );

    public static final ConfigKey IMPRINT_LOGO_URL = new ConfigKey( "imprint.logo.url", "" );

    /** The time in minutes after which a job of a user who is gone is stopped. */
    public static final ConfigKey JOB_TIMEOUT = new ConfigKey( "job.timeout", "15" );

    /**
     * Creates and registers a key.
     *
     * @param key the unique key
     * @param defaultValue the default value
     * @param type the value type
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        super( key, defaultValue, type );
    }

    /**
     * Creates a string key that is not registered, because the keys of the platform share their names with the
     * properties of the reporting configuration.
     */
    private ConfigKey( String key, String defaultValue ) {
        super( key );
        setDefault( defaultValue );
    }
}
