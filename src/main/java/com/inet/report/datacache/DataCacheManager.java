/*
 * Keeps one process-wide Ehcache cache mapping ReportDataKey values to DataSnapshot copies of
 * sorted report data. Configuration values drive it: the enabled setter builds or shuts down the
 * cache, the size setters clamp input and resize a live cache, and the expiry values are read on
 * each store. Callers build a key with keyOf and check isEnabled before store, lookup or remove.
 */
package com.inet.report.datacache;

import com.inet.config.ConfigValue;
import com.inet.report.LicenseManager;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.SortedReportData;
import com.inet.report.config.license.provider.MemoryDefaultProvider;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.SizeOfPolicyConfiguration;

public class DataCacheManager {

    static {
        // Both properties are set before the field initializers below, which can create a
        // CacheManager.
        System.setProperty("net.sf.ehcache.enableShutdownHook", "true"); // ensure that the shutdown hook is installed //$NON-NLS-1$ //$NON-NLS-2$
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true"); // disable the ehcache update check //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static final String CACHE_NAME = "ReportDataCache";

    private static Cache cache;

    /**
     * Values at or below zero become 1, values above half of MemoryDefaultProvider.maxMemory() are
     * warned about and capped there; a live cache then gets the result in bytes, so 64 becomes
     * 67108864.
     */
    private static final ConfigValue<Integer> maxHeapMb = new ConfigValue<Integer>(ConfigProperty.rowSourceCacheHeapSize) {
        @Override
        protected void setValue(String value) throws IllegalArgumentException {
            super.setValue(value);
            if (get() <= 0) {
                super.setValue("1");
            } else if (get() > MemoryDefaultProvider.maxMemory() / 2) {
                if (ReportHelper.isWarning()) {
                    ReportHelper.warn("Row source cache heap to large: " + value);
                }
                // the maximal memory usage for the cache is the maximal memory / 2
                super.setValue(String.valueOf(MemoryDefaultProvider.maxMemory() / 2));
            }

            if (cache != null && get() > 0) {
                // The long literals force long arithmetic, so 4096 gives 4294967296 instead of
                // overflowing int.
                cache.getCacheConfiguration().setMaxBytesLocalHeap(get() * 1024l * 1024l);
            }
        }
    };

    /**
     * Negative input becomes 0; only a positive size reaches a live cache, so 0 leaves its disk
     * limit unchanged.
     */
    private static final ConfigValue<Integer> maxDiskMb = new ConfigValue<Integer>(ConfigProperty.rowSourceCacheDiskSize) {
        @Override
        protected void setValue(String o) throws IllegalArgumentException {
            super.setValue(o);
            if (get() < 0) {
                super.setValue("0");
            }
            if (cache != null && get() > 0) {
                cache.getCacheConfiguration().setMaxBytesLocalDisk(get() * 1024l * 1024l);
            }
        }
    };

    /**
     * Turning this on builds a new cache from the current heap and disk sizes; turning it off
     * shuts down the cache's manager and clears the field. A failure while building is printed and
     * leaves the field as it was.
     */
    private static final ConfigValue<Boolean> enabled = new ConfigValue<Boolean>(ConfigProperty.rowSourceCacheEnabled) {
        @Override
        protected void setValue(String o) throws IllegalArgumentException {
            super.setValue(o);
            if (get()) {
                try {
                    CacheConfiguration cfg = new CacheConfiguration();
                    cfg.setName(CACHE_NAME);
                    cfg.setMaxBytesLocalHeap(maxHeapMb.get() * 1024l * 1024l);
                    if (maxDiskMb.get() > 0) {
                        cfg.setMaxBytesLocalDisk(maxDiskMb.get() * 1024l * 1024l);
                    }
                    SizeOfPolicyConfiguration policy = new SizeOfPolicyConfiguration();
                    policy.setMaxDepth(Integer.MAX_VALUE);
                    cfg.sizeOfPolicy(policy);
                    // This local shadows the static field, which is assigned only after initialise
                    // succeeds.
                    Cache cache = new Cache(cfg);
                    cache.setCacheManager(CacheManager.newInstance());
                    cache.initialise(); // cache initialised but not available
                    DataCacheManager.cache = cache;
                } catch (Throwable ex) {
                    ReportHelper.printStackTrace(ex);
                }
            } else if (cache != null) {
                cache.getCacheManager().shutdown();
                cache = null;
            }
        }
    };
    private static final ConfigValue<Integer> ttlSeconds = new ConfigValue<>(ConfigProperty.rowSourceCacheTimeToLive);

    private static final ConfigValue<Integer> idleSeconds = new ConfigValue<>(ConfigProperty.rowSourceCacheTimeToIdle);

    private DataCacheManager() {
        // not instantiable
    }

    /**
     * Also false while the cache failed to build or outside designer and trial license modes.
     */
    public static boolean isEnabled() {
        return enabled.get()
               && cache != null
               && (LicenseManager.getInstance().isDesignerMode() || LicenseManager.getInstance().isTrial());
    }

    public static ReportDataKey keyOf(ReportDataTable table) throws ReportException2 {
        ReportDataKey key = new ReportDataKey();
        key.capture(table);
        return key;
    }

    /**
     * This and the methods below dereference cache without a check, so they need a built cache, as
     * isEnabled confirms.
     */
    public static boolean containsKey(ReportDataKey key) {
        return cache.getKeys().contains(key);
    }

    public static void store(ReportDataKey key, SortedReportData data) {
        DataSnapshot snapshot = new CachedRowData();
        snapshot.load(data);
        Element element = new Element(key, snapshot);
        // Expiry comes from the current config per element, so a changed setting affects only
        // entries stored later.
        element.setTimeToIdle(idleSeconds.get());
        element.setTimeToLive(ttlSeconds.get());
        cache.put(element);
    }

    /**
     * Returns null when the key is absent or its entry has expired.
     */
    public static DataSnapshot lookup(ReportDataKey key) {
        Element element = cache.get(key);
        if (element != null) {
            return (DataSnapshot)element.getValue();
        }
        return null;
    }

    public static void remove(ReportDataKey key) {
        cache.remove(key);
    }

    /**
     * Removes only an entry whose key equals the table's current state.
     */
    public static void invalidate(ReportDataTable dataTable) throws ReportException2 {
        remove(keyOf(dataTable));
    }
}
