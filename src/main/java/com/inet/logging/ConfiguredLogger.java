package com.inet.logging;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.defaults.DefaultValueMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logger whose level is taken from the configured log levels.
 */
class ConfiguredLogger extends AbstractLogger {

    // sets the log level of this logger from the configured levels per module, e.g. Engine=5
    private final ConfigValue<DefaultValueMap> levelSetting = new ConfigValue<DefaultValueMap>(ConfigProperty.logLevels) {

        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException {
            // The new value is stored first, so get() returns the updated map when this logger's
            // level is resolved by its name.
            super.setValue(value);
            ConfiguredLogger.this.setLogLevel(get().resolve(ConfiguredLogger.this.getName()));
        }
    };

    /**
     * Create on logger instance.
     * 
     * @param name the name of logger instance
     */
    ConfiguredLogger(@Nonnull String name) {
        super(name);
    }

}
