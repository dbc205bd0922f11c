/*
 * Reads the cache configuration through static ConfigValue and ConfigValueSet objects and exposes
 * it through static getters. Registering the database, hard-disk and cache-type properties in one
 * set ties them to its changed() hook. That hook reapplies the error-page code and rebuilds the
 * cache via ReportCache.init, which destroys the current cache first. The virtual-generation flag
 * mirrors each new value into ReportParameters under the reserved key vgen.
 */
package com.inet.report.cache;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigValueSet;
import com.inet.report.LicenseManager;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportParameters;
import com.inet.report.biff.ErrorPages;
import com.inet.report.config.KeyValidation;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import javax.annotation.Nullable;

/**
 * Class for reading the configuration of the caching
 */
public class CacheSettings {

    private static final ConfigValue<Integer> timeoutMinutes = new ConfigValue<Integer>(ConfigProperty.engineCacheTimeout);
    private static final ConfigValue<Boolean> virtualGenerationFlag = new ConfigValue<Boolean>(ConfigProperty.reloadOnNewRequest) {

        @Override
        protected void setValue(String value) throws IllegalArgumentException {
            super.setValue(value);
            // Runs after super.setValue, so get() already returns the new value.
            ReportParameters.setReservedKey("vgen", get().booleanValue());
        }
    };
    private static boolean enabled;

    private static final ConfigValueSet settings = new ConfigValueSet() {

        @Override
        protected void changed() {
            int t = CacheSettings.getCacheType();
            new KeyValidation(null);
            // Unless the license is a trial, the code passed to ErrorPages is TYPE_MEMORY;
            // ReportCache.init still reads the configured type on its own.
            if (!LicenseManager.getInstance().isTrial()) {
                t = ReportCache.TYPE_MEMORY;
            }
            ErrorPages.setErrorCode(t);
            ReportCache.init();
        }
    };

    static {
        settings.setSettings(ConfigProperty.cacheDbDriverClass, ConfigProperty.cacheDbPassword,
                             ConfigProperty.cacheDbUrl, ConfigProperty.cacheDbUsername,
                             ConfigProperty.cacheHdRootDirectory, ConfigProperty.cacheHdSubDirectory,
                             ConfigProperty.cacheType);
    }

    private CacheSettings() {
    }

    public static boolean isVirtualGenerationEnabled() {
        return virtualGenerationFlag.get().booleanValue();
    }

    /**
     * @return the cache timeout in milliseconds
     */
    public static int getTimeoutMillis() {
        int m = timeoutMinutes.get().intValue();
        // Converts minutes to milliseconds and clamps negative settings to 0, e.g. 5 gives 300000
        // and -2 gives 0; a zero timeout makes CacheEntry.isExpired return false.
        return Math.max(0, 60000 * m);
    }

    /**
     * @return the Connectionurl
     */
    public static String getConnectionUrl() {
        return (String) settings.getValue(ConfigProperty.cacheDbDriverClass);
    }

    /**
     * @return the Drivername
     */
    public static String getDriverName() {
        return (String) settings.getValue(ConfigProperty.cacheDbUrl);
    }

    /**
     * @return the Username
     */
    public static String getUserName() {
        return (String) settings.getValue(ConfigProperty.cacheDbUsername);
    }

    /**
     * @return the Password
     */
    public static String getPassword() {
        return (String) settings.getValue(ConfigProperty.cacheDbPassword);
    }

    public static int getCacheType() {
        return (Integer) settings.getValue(ConfigProperty.cacheType);
    }

    /**
     * Tests whether caching is enabled.
     *
     * @return the enabled flag
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * looks for a job of a report
     * @param cache the cache
     * @param key the report key
     * @return job maybe <code>null</code> if no job has currently been set
     */
    @Nullable
    public static ReportEngine3 getJob(ReportCache cache, ReportCacheKey key) {
        CacheEntry entry = cache.getEntry(key);
        // The job is also null once the entry has finished, since CacheEntry.setState drops it
        // then.
        return entry == null ? null : entry.getJob();
    }

}
