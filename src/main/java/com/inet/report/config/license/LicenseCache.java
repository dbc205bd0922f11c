package com.inet.report.config.license;

import com.inet.report.ReportHelper;
import com.inet.report.config.properties.NullSafeStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A concurrent cache for Licenses in the config tool. All requests are send through a {@link ThreadPoolExecutor}, so
 * only one license is checked at the same time. If the current request needs more time an potential upcoming license
 * request will also wait for the running task. The cache keeps the lookups for 30 minutes.
 * <p/>
 * All models should use this to query the plus status for a product. To improve speed during the startup the
 * {@link #prefetch(String, int, String)} method should be called during the startup of a model. This will check the
 * license in the background.
 */
public class LicenseCache {

    /**
     * Cache the results for 30 minutes.
     */
    private static final long cacheTimeoutMs = 30 * 60 * 1000;

    private static LicenseCache instance = null;

    /**
     * The executor gets this queue, so findPendingTask can scan waiting tasks directly.
     */
    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    private List<LicenseCacheEntry> entries = Collections.synchronizedList(new ArrayList<LicenseCacheEntry>());

    private LicenseCheckExecutor executor;

    // Private constructor
    private LicenseCache()
    {
        executor = new LicenseCheckExecutor(queue);
    }

    /**
     * Starts a license request in a background thread and caches the result. If the result is already cached or
     * requested, the method returns immediately.
     *
     * @param product the product
     * @param version the version
     * @param licenseKey the license key
     */
    public void prefetch(String product, int version, String licenseKey) {
        // No task is queued when a result is cached, a matching task is running, or a matching one
        // is waiting.
        LicenseCacheEntry currentEntry = findCachedEntry(product, version, licenseKey);
        if (currentEntry != null) {
            return;
        }

        // first check the running license request, so that we do no need to synchronize the queue
        LicenseCheckTask currentTask = (LicenseCheckTask)executor.getCurrentTask();
        if (currentTask != null && currentTask.getProduct().equals(product) && currentTask.getVersion() == version
            && NullSafeStrings.isEqual(licenseKey, currentTask.getLicenseKey())) {
            return;
        }

        LicenseCheckTask pendingTask = findPendingTask(product, version, licenseKey);
        if (pendingTask != null) {
            return;
        }

        executor.execute(new LicenseCheckTask(product, version, entries, licenseKey));
    }

    /**
     * Check the plus status of the given product and version. This method will wait for any currently executed or
     * pending license request.
     *
     * @param product the product
     * @param version the version
     * @param licenseKey the license key
     * @return the cached Entry or a new one if no cache was available.
     */
    public LicenseCacheEntry getLicense(String product, int version, String licenseKey) {
        LicenseCacheEntry currentEntry = findCachedEntry(product, version, licenseKey);
        if (currentEntry != null) {
            return currentEntry;
        }
        // first check the running license request, so that we do not need to synchronize the queue
        LicenseCheckTask currentTask = (LicenseCheckTask)executor.getCurrentTask();
        if (currentTask != null && currentTask.getProduct().equals(product) && currentTask.getVersion() == version
            && NullSafeStrings.isEqual(licenseKey, currentTask.getLicenseKey())) {
            synchronized (currentTask.getLock())
            {
                try
                {
                    // If interrupted, the error is logged and whatever result the task holds is
                    // returned, which may be null.
                    currentTask.getLock().wait();
                }
                catch( InterruptedException e )
                {
                    ReportHelper.error( e );
                }
                return currentTask.getResult();
            }
        }

        // now look if the cache was filled by a pending task
        LicenseCheckTask pendingTask = findPendingTask(product, version, licenseKey);
        if (pendingTask != null) {
            synchronized (pendingTask.getLock())
            {
                try
                {
                    pendingTask.getLock().wait();
                }
                catch( InterruptedException e )
                {
                    ReportHelper.error( e );
                }
                return pendingTask.getResult();
            }
        }

        // no current or pending request exists for this version, create a new one
        LicenseCheckTask task = new LicenseCheckTask(product, version, entries, licenseKey);
        // The lock is held from submit until wait releases it. The task's final notifyAll takes
        // the same lock, so it cannot fire before this thread waits.
        synchronized (task.getLock())
        {
            executor.execute(task);
            try
            {
                task.getLock().wait();
            }
            catch( InterruptedException e )
            {
                ReportHelper.error( e );
            }

            return task.getResult();
        }
    }

    /**
     * @param product the product
     * @param version the version
     * @param licenseKey the license key
     * @return if available a cached result of the product, otherwise null
     */
    private LicenseCacheEntry findCachedEntry(String product, int version, String licenseKey) {
        Iterator<LicenseCacheEntry> entryIt = entries.iterator();
        while (entryIt.hasNext()) {
            LicenseCacheEntry licenseCacheEntry = entryIt.next();
            if (licenseCacheEntry.getProduct().equals(product) && licenseCacheEntry.getVersion() == version
                && NullSafeStrings.isEqual(licenseKey, licenseCacheEntry.getLicenseKey())) {
                // Entries older than 30 minutes (1,800,000 ms) are dropped on lookup and treated
                // as missing. One created 31 minutes ago is 1,860,000 ms old and is removed. Only
                // the first match is checked.
                long cacheTime = System.currentTimeMillis() - licenseCacheEntry.getCreatedAt().getTime();
                if (cacheTime > cacheTimeoutMs) {
                    entryIt.remove();
                    licenseCacheEntry = null;
                }
                return licenseCacheEntry;
            }
        }
        return null;
    }

    /**
     * @param product the product
     * @param version the version
     * @param licenseKey the license key
     * @return if available a pending task for the product, otherwise null
     */
    private LicenseCheckTask findPendingTask(String product, int version, String licenseKey) {
        // Every queued runnable is cast to LicenseCheckTask, so only those may be submitted to
        // this executor.
        for (Runnable r: queue) {
            LicenseCheckTask t = (LicenseCheckTask)r;
            if (t.getProduct().equals(product) && t.getVersion() == version
                && NullSafeStrings.isEqual(licenseKey, t.getLicenseKey())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Remove all entries with the given product and version information.
     * 
     * @param product the product
     * @param version the version
     */
    public void removeEntries(String product, int version) {
        // The license key is ignored here, so every key for the product and version is removed.
        Iterator<LicenseCacheEntry> entryIt = entries.iterator();
        while (entryIt.hasNext()) {
            LicenseCacheEntry licenseCacheEntry = entryIt.next();
            if (licenseCacheEntry.getProduct().equals(product) && licenseCacheEntry.getVersion() == version) {
                entryIt.remove();
            }
        }
    }

    /**
     * @return the cached entries
     */
    List<LicenseCacheEntry> getEntries() {
        return entries;
    }

    /**
     * @return the license check executor
     */
    LicenseCheckExecutor getExecutor() {
        return executor;
    }

    /**
     * Simple executor with a single thread, but customizable queue. This class allows access to the current executed
     * task.
     */
    class LicenseCheckExecutor extends ThreadPoolExecutor {

        private Runnable currentTask;

        /**
         * @param workQueue the blocking queue
         */
        public LicenseCheckExecutor(BlockingQueue<Runnable> workQueue) {
            // One core and one maximum thread run tasks one at a time in submission order. The
            // unbounded queue means execute does not reject while the pool is running.
            super(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // Set just before run and cleared just after, so other threads can match a running
            // task that is no longer in the queue.
            currentTask = r;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            currentTask = null;

            // Throwables from a task are logged here. The task's finally block has already woken
            // its waiters.
            if (t != null) {
                ReportHelper.error(t);
            }
        }

        /**
         * @return the currently running task
         */
        public Runnable getCurrentTask() {
            return currentTask;
        }
    }

    /**
     * @return the instance of the cache
     */
    public static LicenseCache getInstance() {
        // reset() clears this, so the next call builds a new cache with no entries and a new
        // executor.
        if (instance == null) {
            instance = new LicenseCache();
        }
        return instance;
    }

    /**
     * Reset the internal instance. This causes a complete new cache.
     *
     */
    static void reset() {
        instance = null;
    }
}
