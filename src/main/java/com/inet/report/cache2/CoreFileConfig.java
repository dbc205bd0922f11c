/*
 * Holds the core file settings, an enabled flag and a file name prefix that is turned into an
 * absolute path ending with a dot. The prefix option's setValue override also stores the target
 * directory in a static field, creating it if missing, so getDirectory returns null until that
 * option has been set.
 */
package com.inet.report.cache2;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Config for the core file
 */
public class CoreFileConfig {

    static final String DEFAULT_PREFIX = "CCcore";

    private static final String PREFIX = File.separator + DEFAULT_PREFIX;

    private static File directory;

    private static final ConfigValue<String> prefixOption = new ConfigValue<String>(ConfigProperty.coreFile) {

        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException {
            // A missing or empty setting falls back to the default prefix relative to the working
            // directory.
            if (value == null || value.isEmpty()) {
                value = DEFAULT_PREFIX;
            }
            directory = new File(value);
            directory = directory.getAbsoluteFile();
            String path = directory.getPath();
            // A value ending in the default prefix names a file stem, so its parent becomes the
            // directory and the path is kept.
            if (path.endsWith(PREFIX) && !directory.isDirectory()) {
                directory = directory.getParentFile();
                directory.mkdirs();
            } else {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // For example, an existing directory "/tmp/dumps" gives the stored prefix
                // "/tmp/dumps/CCcore.".
                if (directory.isDirectory()) {
                    // append the default prefix to the directory
                    path = directory.getAbsolutePath() + PREFIX;
                } else if (!directory.isFile()) {
                    // default
                    path = DEFAULT_PREFIX;
                    directory = new File(path).getAbsoluteFile();
                    directory = directory.getParentFile();
                    directory.mkdirs();
                }
            }
            super.setValue(path + '.');
        }
    };

    private static final ConfigValue<Boolean> enabledOption = new ConfigValue<Boolean>(ConfigProperty.logData);

    private CoreFileConfig() {

    }

    public static boolean isEnabled() {
        return enabledOption.get();
    }

    public static String getPrefix() {
        return prefixOption.get();
    }

    public static File getDirectory() {
        return directory;
    }
}
