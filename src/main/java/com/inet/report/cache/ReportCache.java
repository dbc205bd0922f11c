package com.inet.report.cache;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.CachedReportSource;
import com.inet.report.CompositeReport;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.ReportPropertyConfigurer;
import com.inet.report.biff.ErrorPages;
import com.inet.report.biff.ReportOpener;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceListener;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.viewer.io.ArchiveFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.prefs.BackingStoreException;

/**
 * This is an abstract class used as the base class for all cache types.
 * Cache Types are: MemoryCache, HDCache, DatabaseCache and JndiConnectionCache.
 */
public abstract class ReportCache {

    /**
     * The mapping from cache key to a entry instances.
     */
    private final Hashtable<ReportCacheKey, CacheEntry> entries = new Hashtable<ReportCacheKey, CacheEntry>();

    /**
     * Creation time of this cache instance in milliseconds, returned by getCreatedTime.
     */
    private final long createdAt = System.currentTimeMillis();

    /**
     * Factory used by the open and open2 overloads that take no factory. It is replaced only
     * through setEngineFactory, which rejects null.
     */
    private static CacheReportFactory engineFactory = new DefaultCacheReportFactory();
    /**
     * Shared source for the jra_java_id values, so that each asynchronous java export gets its own
     * cache key.
     */
    private static final Random random = new Random();

    /**
     * The default Cache.
     */
    protected static ReportCache defaultCache;

    /**
     * Cache returned by getInstance. It is set by init and setCurrent, and reset to null by
     * destroy.
     */
    private static ReportCache currentCache;

    /**
     * The writer thread.
     */
    protected static Thread writerThread;

    /**
     * Pending page requests. waitForPage adds keys, and notifyWriter and dropEntry remove them and
     * call release on them. It is also the monitor under which waitForPage checks an entry and
     * queues its key.
     */
    static final ChainedHashTable writeQueue = new ChainedHashTable();

    /**
     * The page store, may be null.
     */
    static PageWriter store;

    /**
     * Helper Array
     */
    static final byte[] EMPTY_DATA = new byte[0];

    protected static int writerCount = 0;

    /**
     * Guards the lazy creation in getInstance.
     */
    static final Object lock = new Object();
    /**
     * Option for memory type cache
     */
    public static final int TYPE_MEMORY = 0;
    /**
     * Option for database type cache
     */
    public static final int TYPE_DATABASE = 1;
    /**
     * Option for File type cache
     */
    public static final int TYPE_HARDDISK = 2;

    /**
     * Option for external database type cache
     */
    public static final int TYPE_EXTERNAL_DATABASE = 3;

    /**
     * Constructor, empty at this time.
     */
    protected ReportCache() {
    }

    /**
     * Returns the Cache object instance.
     *
     * @return the Cache instance.
     */
    public static ReportCache getInstance() {
        // The unlocked read serves the common case. The recheck under the lock lets only the first
        // of several concurrent callers run init.
        ReportCache ret = currentCache;
        if (ret == null) {
            synchronized (lock) {
                // The result is unused. The call makes sure CacheSettings and its settings set are
                // initialized before the recheck.
                CacheSettings.getCacheType();
                if (currentCache == null) {
                    init();
                }
                ret = currentCache;
            }
        }
        return ret;
    }

    /** @noinspection AccessStaticViaInstance*/
    static void setCurrent(ReportCache cache) {
        // Only the current cache changes. defaultCache is kept, and the previous instance is not
        // destroyed.
        currentCache = cache;
    }

    /**
     * Inits the cache according to settings.
     *
     * @noinspection BooleanMethodIsAlwaysInverted,StaticVariableUsedBeforeInitialization
     */
    public static void init() {
        // Prevent client initialisation
        if (ReportEnvironment.config.get("application", "").equals("i-net Designer")) {
            // currentCache is left untouched, so getInstance returns null in this application if
            // no cache was set before.
            return;
        }

        // Writers, queues and entries of the previous cache are released before it is replaced.
        // destroy also resets currentCache to null.
        if (currentCache != null) {
            currentCache.destroy();
        }
        // Unknown type values fall through to the default MemoryCache.
        int t = CacheSettings.getCacheType();
        switch (t) {
            case ReportCache.TYPE_DATABASE:
                currentCache = defaultCache = new DatabaseCache();
                if (!currentCache.isValid()) {
                    if (ReportHelper.isInfoEnabled()) {
                        ReportHelper.info("[CACHE] initializing database cache failed. Using MemoryCache now.");
                    }
                    currentCache = defaultCache = new MemoryCache();
                    // Records the type actually in use after falling back to MemoryCache.
                    ErrorPages.setErrorCode(ReportCache.TYPE_MEMORY);
                }
                break;
            case ReportCache.TYPE_HARDDISK:
                currentCache = defaultCache = new HDCache();
                if (!currentCache.isValid()) {
                    if (ReportHelper.isInfoEnabled()) {
                        ReportHelper.info("[CACHE] initializing harddisk cache failed. Using MemoryCache now.");
                    }
                    currentCache = defaultCache = new MemoryCache();
                    ErrorPages.setErrorCode(ReportCache.TYPE_MEMORY);
                }
                break;
            case ReportCache.TYPE_EXTERNAL_DATABASE:
                currentCache = defaultCache = new JndiConnectionCache();
                if (!currentCache.isValid()) {
                    if (ReportHelper.isInfoEnabled()) {
                        ReportHelper.info("[CACHE] initializing external database cache failed. Using MemoryCache now.");
                    }
                    currentCache = defaultCache = new MemoryCache();
                    ErrorPages.setErrorCode(ReportCache.TYPE_MEMORY);
                }
                break;
            case ReportCache.TYPE_MEMORY:
            default:
                currentCache = defaultCache = new MemoryCache();
                break;
        }
    }

    public static void shutdown() {
        // destroy leaves currentCache null, so the next getInstance builds a fresh cache through
        // init.
        if (currentCache != null) {
            currentCache.destroy();
        }
    }

    /**
     * Clean Up instance
     */
    private void destroy() {
        // The order matters. Writers are waited for and stopped first, and only then are the
        // shared static fields reset and the queues and entries cleared.
        ReportHelper.waitForThread(writerThread);
        PageWriter.stopAllWriters();
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("all writer threads died");
        }
        // These fields are static, so destroying any instance resets the writer state shared by
        // all caches.
        currentCache = null;
        store = null;
        writerThread = null;
        writeQueue.clear();
        entries.clear();
        PageWriter.writeBuffer.clear();
    }

    static {
        // Any added, changed or removed data source drops the finished entries. Cached results may
        // have been built from that source.
        DataSourceConfigurationManager.addListener(new DataSourceListener() {

            /**
             * Removes all finished entries from the current cache.
             */
            private void clear() {
                try {
                    // Local copy, so that a concurrent destroy resetting currentCache cannot
                    // affect the loop.
                    ReportCache cache = currentCache;
                    if (cache != null) {
                        // first copy the keys to an array, because the iterator is not able to handle removed keys
                        ReportCacheKey[] keys = cache.getKeys();
                        for (ReportCacheKey key : keys) {
                            // don't remove keys for currently running jobs
                            if (cache.isFinished(key)) {
                                cache.removeEntry(key);
                            }
                        }
                    }
                } catch (ReportException2 ex) {
                    // Failures are only logged, so the listener never throws back into the
                    // configuration manager.
                    ReportHelper.printStackTrace(ex);
                }
            }

            @Override
            public void onSaved(DataSourceConfig config) {
                clear();
            }

            @Override
            public void onPropertyChanged(DataSourceConfig config1, String oldName, String oldTable, String oldFile) {
                clear();
            }

            @Override
            public void onDeleted(DataSourceConfig config) {
                clear();
            }
        });
    }

    /**
     * Sets the factory used to create the cache keys.
     *
     * @param engineFactory the factory, not null
     */
    public static void setEngineFactory(CacheReportFactory engineFactory) {
        if (engineFactory == null) {
            throw new IllegalArgumentException("EngineFactory should not be null");
        }
        ReportCache.engineFactory = engineFactory;
    }

    public static CacheReportFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Creates an entry with the given properties.
     *
     * @param props
     *            a properties
     * @return a ReportCacheKey
     */
    public ReportCacheKey createKey(Properties props) throws ReportException2 {
        // Uses no property checker, no request and the static engine factory.
        return open(props, null, null);
    }

    public ReportCacheKey open(Properties props, ReportPropertyConfigurer checker, Object req)
            throws ReportException2 {
        return open(props, checker, engineFactory, req);
    }

    public abstract ReportCacheKey open(Properties props, ReportPropertyConfigurer checker, CacheReportFactory factory,
                                        Object req) throws ReportException2;

    /**
     * Returns  a page from the entry. The order number is the report page number. The group tree is
     * returned with order 0, a font with order -(i+1) where i is index to the font list.
     *
     * @param key   a ReportCache key
     * @param order the order number
     * @return a byte array
     */
    public final byte[] getData(ReportCacheKey key, int order)
            throws PageOutOfRangeException, CacheKeyNotFoundException, ReportException2 {
        return getData(key, order, 0);
    }

    /**
     * Returns  a page from the entry. The order number is the report page number. The group tree is
     * returned with order 0, a font with order -(i+1) where i is index to the font list.
     *
     * @param key   a ReportCache key
     * @param order the order number
     * @param flags the flags
     * @return a byte array
     */
    public abstract byte[] getData(ReportCacheKey key, int order, int flags)
            throws PageOutOfRangeException, CacheKeyNotFoundException, ReportException2;

    /**
     * Returns a page from the entry. The order number is the report page number. The group tree is
     * returned with order 0, a font with order -(i+1) where i is index to the font list.
     *
     * @param key   a ReportCache key
     * @param order the order number
     * @param step  more pages ahead
     * @return a byte array
     */
    public final byte[] getData2(ReportCacheKey key, int order, int step)
            throws CacheKeyNotFoundException, ReportException2 {
        // step is passed through unchanged. The base getData below ignores both order and step.
        return getData(key, order, step, 0);
    }

    /**
     * Returns the group tree of the entry.
     *
     * @param key   a ReportCache key
     * @param order the order number
     * @param step  more pages ahead
     * @param flags the flags
     * @return a byte array
     */
    public byte[] getData(ReportCacheKey key, int order, int step, int flags)
            throws CacheKeyNotFoundException, ReportException2 {

        // This base version always asks for order 0, the group tree, whatever order and step are.
        byte[] ret = getData(key, 0, flags);
        if (ret == null && ReportHelper.isDebug()) {
            ReportHelper.debug("group tree is not in the cache.");
        }
        return ret;
    }

    /**
     * Gets the number of pages for a entry that are in the cache.
     *
     * @param key a ReportCacheKey
     * @return the number of pages
     */
    public final int getPageCount(ReportCacheKey key) throws CacheKeyNotFoundException, ReportException2 {
        return getPageCount(key, 0);
    }

    /**
     * Gets the number of pages for a entry that are in the cache.
     *
     * @param key a ReportCacheKey
     * @param flags the flags
     * @return the number of pages
     */
    public abstract int getPageCount(ReportCacheKey key, int flags)
            throws CacheKeyNotFoundException, ReportException2;


    /**
     * Gets the number of fonts for a entry in the cache.
     *
     * @param key a ReportCacheKey
     * @return the number of fonts
     */
    public final int getFontCount(ReportCacheKey key) throws CacheKeyNotFoundException, ReportException2 {
        return getFontCount(key, 0);
    }

    /**
     * Gets the number of fonts for a entry in the cache.
     *
     * @param key a ReportCacheKey
     * @param flags the flags
     * @return the number of fonts
     */
    public abstract int getFontCount(ReportCacheKey key, int flags)
            throws CacheKeyNotFoundException, ReportException2;

    /**
     * Returns true if a entry with the given key exists in the cache.
     *
     * @param key a ReportCacheKey
     * @return true if the page is in the cache, false otherwise.
     */
    public abstract boolean isCached(ReportCacheKey key) throws CacheKeyNotFoundException, ReportException2;

    /**
     * Stores a cache item in the wrapped cache entry.
     *
     * @param key a ReportCacheKey
     */
    public abstract void store(ReportCacheKey key) throws CacheKeyNotFoundException, ReportException2;


    /**
     * Deletes the wrapped entry.
     *
     * @param key a ReportCacheKey
     */
    public abstract void evict(ReportCacheKey key) throws CacheKeyNotFoundException, ReportException2;


    /**
     * Store a existing report as cache entry.
     *
     * @param engine an existing report engine
     * @param key    the ReportCacheKey
     */
    public void saveReport(ReportEngine engine, ReportCacheKey key) throws ReportException2 {
        // Rejects any key that already has an entry, even an incomplete one.
        if (exists2(key)) {
            throw ReportExceptions.create(ErrorCode.engExistsAlready);
        }
        try {
            ReportCacheBuffer buffer = new ReportCacheBuffer(key);
            // Pages 1..pageCount are appended in order before the group tree. In CacheContent,
            // storing the group tree with addPage2 is what finishes the entry, so it goes last.
            int pageCount = engine.getPageCount();
            for (int i = 1; i <= pageCount; i++) {
                buffer.setGroupTree2(engine.getPageData(i));
            }
            buffer.addPage2(engine.getGroupTree());
        } catch (Exception e) {
            throw ReportExceptions.wrap(e);
        }
    }


    /**
     * Tests whether a cache entry exists. The item may be uncomplete.
     *
     * @param key the instance for which the cache entry shall be retrieved
     * @return true <==> the report exists in the cache
     */
    public abstract boolean exists2(ReportCacheKey key);

    /**
     * Creates a cache key without generating any page based on the current properties.
     *
     * @param props the properties.
     * @return a CacheKey unique for this instance
     * @throws ReportException2 if the key could not be created.
     */
    public ReportCacheKey open2(Properties props) throws ReportException2 {
        return open2(props, null, null);
    }

    /**
     * Creates a cache key without generating any page based on the current properties.
     *
     * @param props the properties.
     * @param checker the propertiesChecker
     * @param req   a engine object or null otherwise
     * @return a CacheKey unique for this instance
     * @throws ReportException2 if the key could not be created.
     */
    public ReportCacheKey open2(Properties props, ReportPropertyConfigurer checker, Object req) throws ReportException2 {
        return open2(props, checker, engineFactory, req);
    }

    /**
     * Creates a cache key without generating any page based on the current properties.
     *
     * @param props   the properties.
     * @param checker the propertiesChecker
     * @param factory the factory
     * @param req     the attribute
     * @return a CacheKey unique for this instance
     * @throws ReportException2 if the key could not be created.
     */
    public ReportCacheKey open2(Properties props, ReportPropertyConfigurer checker, CacheReportFactory factory,
                                Object req)
            throws ReportException2 {
        try {
            ReportEnvironment.config.flush();
        } catch (BackingStoreException e) {
            // ignore it
        }
        // cacheClearOnRequest is a one-shot trigger. When it is true, every entry is removed, then
        // the flag is set to false and flushed so that later requests do not clear again.
        Object clearOnRequest =
                Boolean.valueOf(ReportEnvironment.config.get(ConfigProperty.cacheClearOnRequest.getKey(),
                        ConfigProperty.cacheClearOnRequest.getDefault()));
        if (clearOnRequest.equals(Boolean.TRUE)) {
            // first copy the keys to an array, because the iterator is not able to handle removed keys
            ReportCacheKey[] keys = getKeys();
            // getKeys may return null, in which case nothing is removed.
            if (keys != null) {
                for (ReportCacheKey key : keys) {
                    removeEntry(key);
                }
            }
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("Clear cache on request executed.");
            }
            ReportEnvironment.config.put(ConfigProperty.cacheClearOnRequest.getKey(), "false");
            try {
                ReportEnvironment.config.flush();
            } catch (BackingStoreException e) {
                // ignore it
            }
        }
        //Kontrotll und Manipulation von Parameter
        if (checker != null && props.get("PropertyChecker") == null) {
            // The "PropertyChecker" marker makes the checker run at most once per Properties
            // object, even when open2 is called again with the same props.
            try {
                checker.configure(props, req);
                props.put("PropertyChecker", "PropertyChecker");
            } catch (ReportException2 exc) {
                // A ReportException2 from the checker aborts key creation. Any other throwable is
                // logged, and the key is then built from props as they stand.
                throw exc;
            } catch (Throwable exc) {
                if (ReportHelper.isWarning()) {
                    ReportHelper.warn("Could not execute checkProperties, reason:");
                }
                ReportHelper.printStackTrace(exc);
            }
        }
        return factory.createKey(props);
    }

    public abstract void delete(String folder) throws ReportException2;

    public abstract void removeEntry(ReportCacheKey key) throws ReportException2;

    /**
     * Checks whether the page of the given key is available. If not, the key is queued for the writer.
     *
     * @param key the key
     * @return true if the page is available
     */
    boolean waitForPage(CacheKey key) throws ReportException2 {
        if (!exists2(key.getKey())) {
            throw new CacheKeyNotFoundException(key.getKey());
        }
        // The entry lookup and the queueing both run under the queue's monitor.
        ChainedHashTable queue = writeQueue;
        synchronized (queue) {
            CacheEntry rce = getEntry(key.getKey());
            if (rce == null) {
                throw new CacheKeyNotFoundException(key.getKey());
            }
            int order = key.getPage();
            // A finished entry returns true even without the page, for example after a deletion or
            // the page limit, so the caller never waits for pages that cannot come.
            if (rce.isFinished() || rce.hasPage(order)) {
                return true;
            }
            // The key stays queued until notifyWriter or dropEntry removes it and calls release on
            // it.
            queue.put(key);
            return false;
        }
    }

    /**
     * Generates the java export of a report and writes it as jra or jar archive into the buffer.
     */
    static class ExportTask implements Runnable {

        private final ReportCacheKey key;
        private final Properties props;
        private final ReportPropertyConfigurer checker;
        private final Object req;
        private final ReportCacheBuffer buffer;
        private CachedReportSource exporter;
        private ReportCacheKey exportKey;

        public ExportTask(ReportCacheKey key, Properties props, ReportPropertyConfigurer checker, Object req,
                          ReportCacheBuffer result) {
            this.key = key;
            this.props = props;
            this.checker = checker;
            this.req = req;
            this.buffer = result;
        }

        @Override
        public void run() {
            try {
                // Polls every 500 ms until the java export behind exportKey is ready. An interrupt
                // is only logged and polling goes on. If the key vanishes, isReady throws and the
                // catch below stores the failure.
                while (!currentCache.isReady(exportKey)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        ReportHelper.printStackTrace(e);
                    }
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("JRA/JAR waiting for JAVA");
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Only "jra" and "jar" reach this task (see startEngine). Anything other than
                // "jra" is written as archive data.
                if (props.get("export_fmt").equals("jra")) {
                    ArchiveFactory.writeArchive(out, exporter);
                } else {
                    ArchiveFactory.writeArchiveData(out, exporter);
                }
                try {
                    out.flush();
                } catch (IOException e) {
                    ReportHelper.printStackTrace(e);
                }
                // The intermediate java export entry is removed once the archive bytes exist.
                getInstance().removeEntry(exportKey);

                // As in CacheContent, setGroupTree2 appends the archive as page 1 and addPage2
                // stores an empty group tree, which completes the entry.
                buffer.setGroupTree2(out.toByteArray());
                buffer.addPage2(new byte[0]);
            } catch (Throwable e) {
                ReportHelper.printStackTrace(e);
                // In CacheContent, setFontTree clears the content and leaves the serialized
                // throwable as the only page, at order 1.
                buffer.setFontTree(IoUtils.serializeThrowable(e));
            }
        }

        private void init() throws ReportException2 {
            // Cloned so that the caller's props keep their jra/jar format and file settings.
            Properties props2 = (Properties) props.clone();
            // The archive is built from a java export requested under a separate key.
            props2.put("export_fmt", "java");
            props2.remove("file");
            props2.remove("");
            // The random id makes props2 differ from every earlier request, so its key cannot
            // match a previously cached java export.
            props2.put("jra_java_id", String.valueOf(random.nextLong()));
            exporter = new CachedReportSource(props2, checker, req);
            exportKey = getInstance().createKey(props2);
        }
    }

    /**
     * Starts a thread for jra -generation.
     */
    final void startAsyncExport(ReportCacheKey key, Properties props, ReportPropertyConfigurer checker, Object request) {
        // The buffer exists before init, so that init failures can still be recorded in it.
        ReportCacheBuffer buf = new ReportCacheBuffer(key);
        ExportTask task = new ExportTask(key, props, checker, request, buf);
        try {
            task.init();
            // run depends on exporter and exportKey, which only init sets, so init must complete
            // first.
            new Thread(task, "jra engine").start();
        } catch (Throwable exc) {
            ReportHelper.printStackTrace(exc);
            buf.setFontTree(IoUtils.serializeThrowable(exc));
        }
    }

    /**
     * Starts a new engine.
     */
    final CacheEntry startEngine(ReportCacheKey key, Properties props, ReportPropertyConfigurer checker,
                                 CacheReportFactory factory, Object req) throws ReportException2 {

        // jar and jra exports run in their own thread
        if (props.containsKey("export_fmt") &&
                (props.get("export_fmt").equals("jar") || props.get("export_fmt").equals("jra"))) {
            // No entry is returned for jar/jra. The result arrives in the buffer created for key.
            startAsyncExport(key, props, checker, req);
            return null;
        }
        if (ReportHelper.isInfoEnabled()) {
            ReportHelper.info("### startEngine req" + req);
        }
        if (ReportHelper.isInfoEnabled()) {
            ReportHelper.info("### PropertiesChecker " + checker);
        }

        // create engine due multi report features
        props.put("export_fmt", key.getFormat());
        // props now carry the key's format, and any earlier export_fmt is overwritten.
        String reportSingle = props.getProperty("report");
        String reportNames = props.getProperty("reports");
        ReportEngine3 engine = null;
        // The "reports" list is used only when no single "report" is given. Names are split on
        // ';', so "a.rpt;b.rpt" opens two reports into one CompositeReport.
        if (reportSingle == null && reportNames != null) {
            engine = new CompositeReport(key.getFormat());
            for (String report : reportNames.split(";")) {
                Properties newProperties = (Properties)props.clone();
                newProperties.put("report", report);
                // Each per-report copy carries the composite engine under the
                // CompositeReport.class key. The value returned by createReport is not used.
                newProperties.put(CompositeReport.class, engine);
                ReportOpener.createReport(newProperties, checker, factory, req);
            }
            // The composite is configured from the shared props, not from the per-report copies.
            ReportEnvironment.applyProperties(engine, props);
        } else {
            engine = ReportOpener.createReport(props, checker, factory, req);
        }

        ReportCacheBuffer buf = new ReportCacheBuffer(key);
        CacheEntry entry = buf.getEntry();
        try {
            // The buffer and the job are attached before execute, so the entry is wired up before
            // the engine produces data.
            engine.setConfig(buf);
            entry.setJob(engine);
            engine.execute();
        } catch (Throwable e) {
            // abort marks the entry DELETED so that waiters stop, and drops it only if it is still
            // the registered entry.
            abort(entry);
            throw ReportExceptions.wrap(e);
        }
        return entry;
    }

    /**
     * Checks whether the rendering is done.
     *
     * @param key report key
     * @return whether the rendering is done, true if there is no entry
     */
    public boolean isFinished(ReportCacheKey key) throws ReportException2 {
        CacheEntry entry = getEntry(key);
        // A missing entry counts as finished. The data source listener therefore treats it as
        // removable.
        return entry == null || entry.isFinished();
    }

    /**
     * Checks whether the rendering is done.
     *
     * @param key report key
     * @return whether the rendering is done, false if there is no entry
     */
    boolean isDone(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        // Unlike isFinished, a missing entry counts as not done.
        return entry != null && entry.isFinished();
    }

    /**
     * Returns the number of loaded pages.
     *
     * @param key report key
     * @return the number of loaded pages
     */
    int getLoadedPages(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        if (entry == null) {
            return 0;
        }
        return entry.loadedPages;
    }

    /**
     * Returns the number of total pages.
     *
     * @param key report key
     * @return the number of total pages, -1 if there is no entry
     */
    int getTotalPages(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        if (entry == null) {
            return -1;
        }
        return entry.totalPages;
    }

    /**
     * Returns the entry, if any.
     *
     * @param key the key for which the entry shall be retrieved
     * @return the results entry, null in case there is no such entry
     */
    CacheEntry getEntry(ReportCacheKey key) {
        // On a miss, the page store is asked. An entry it creates is registered, so later lookups
        // skip the store. Store errors are logged at debug level and yield null.
        CacheEntry ret = entries.get(key);
        if (ret == null) {
            // Local copy, so that a concurrent destroy resetting store has no effect here.
            PageWriter s = store;
            if (s != null) {
                try {
                    ret = s.createEntry(key);
                    if (ret != null) {
                        putEntry(key, ret);
                    }
                } catch (ReportException2 ex) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug(ex);
                    }
                }
            }
        }
        return ret != null ? ret : null;
    }

    /**
     * Caches the result entry for the given key.
     *
     * @param key               the entry key
     * @param entry the entry content
     */
    void putEntry(ReportCacheKey key, CacheEntry entry) {
        entries.put(key, entry);
    }

    /**
     * Tests whether any data exists for the given key.
     * @param key report key
     * @return flag whether the entry has data
     */
    public boolean hasData(ReportCacheKey key) {
        // Does not consult the page store. The content is held softly and may already have been
        // collected.
        CacheEntry e = entries.get(key);
        return e == null ? false : (e.getContent() != null);
    }

    /**
     * Doesn't create the entry.
     *
     * @param key report key
     * @return the entry, if exists
     */
    CacheEntry rawEntry(ReportCacheKey key) {
        return entries.get(key);
    }

    public int sizeOf(ReportCacheKey key) {
        // Sums fonts, group tree and pages. With 2 fonts and 3 pages, orders -2..3 are read.
        // Unreadable orders are skipped, and a missing entry yields 0.
        CacheEntry e = entries.get(key);
        int ret = 0;
        try {
            CacheContent c = e.getContent();
            if (c != null) {
                int fonts = c.getFontCount();
                for (int i = -fonts; i <= c.getPageCount(); i++) {
                    try {
                        byte[] data = c.getData(i);
                        ret += data.length;
                    } catch (Throwable t) {
                    }
                }
            }
        } catch (Throwable t) {
        }
        return ret;
    }

    public abstract ReportCacheKey[] getKeys() throws ReportException2;

    /**
     * Removes the mapping for this key from this map if any and releases the entry resources.
     *
     * @param key the cache key
     */
    void dropEntry(ReportCacheKey key) {
        // A null key is ignored.
        if (key == null) {
            return;
        }
        // A waiter queued for order 0 of this key is released first, and the method pauses one
        // second before the entry is removed.
        CacheKey ck = writeQueue.remove(key, 0);
        if (ck != null) {
            ck.release();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
        }
        entries.remove(key);
    }

    /**
     * Returns iterator over all entry keys. It is only for internal use and does not lock the entries atomically.
     *
     * @return all cached keys
     */
    Iterator<ReportCacheKey> keyIterator() {
        // Snapshot, so callers may remove entries while iterating.
        return Arrays.asList(entries.keySet().toArray(new ReportCacheKey[entries.size()])).iterator();
    }

    Iterator<CacheEntry> entryIterator() {
        return Arrays.asList(entries.values().toArray(new CacheEntry[entries.size()])).iterator();
    }

    /**
     * Aborts the given entry to ensure that nobody can continue waiting on it.
     *
     * @param entry
     *            the entry
     */
    void abort(CacheEntry entry) {
        // The state is set first, so anyone checking isFinished stops waiting even if the entry is
        // no longer mapped. Only the registered entry is dropped, so a newer entry under the same
        // key survives.
        entry.setState(CacheEntry.DELETED);
        if (getEntry(entry.getKey()) == entry) {
            dropEntry(entry.getKey());
        }
    }

    /**
     * Tests whether the report is loaded.
     *
     * @param key
     *            the key
     * @return flag whether the report is loaded
     * @throws ReportException2
     *             if the report could not be checked
     */
    public boolean isReady(ReportCacheKey key) throws ReportException2, CacheKeyNotFoundException {
        // Without a page store, ready means finished, and a missing entry counts as finished. With
        // a store, a missing entry throws, and a finished entry counts only if ready or succeeded
        // is set.
        if (store == null) {
            return isFinished(key);
        }
        CacheEntry entry = getEntry(key);
        if (entry == null) {
            throw new CacheKeyNotFoundException(key);
        }
        if (!entry.isFinished()) {
            return false;
        }
        return entry.ready || entry.succeeded;
    }

    public boolean isComplete(ReportCacheKey key) throws ReportException2 {
        CacheEntry ent = getEntry(key);
        if (ent != null) {
            // Reflects the succeeded flag, not the lifecycle state.
            return ent.succeeded;
        }
        throw ReportExceptions.create(ErrorCode.reportNotFoundInCache, key.getReportName());
    }

    /**
     * Returns the throwable stored as first page if isComplete, null otherwise.
     *
     * @param key the key
     * @return the Throwable which causes this error
     * @throws ReportException2 if e.g. the key is invalid or the throwable can't be read.
     */
    public Throwable getFailureCause(ReportCacheKey key) throws ReportException2 {
        if (isComplete(key)) {
            // The serialized throwable is read from order 1.
            byte[] data = getData(key, 1);
            ObjectInputStream oin;
            try {
                oin = new ObjectInputStream(new ByteArrayInputStream(data)) {
                    /** @noinspection UseOfClassLoader*/
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        try {
                            // Classes resolve through ClassLoaderManager first, and fall back to
                            // the stream's default resolution.
                            return ClassLoaderManager.classForName(desc.getName());
                        } catch (ClassNotFoundException e) {
                            return super.resolveClass(desc);
                        }
                    }
                };
                Throwable ret = (Throwable)oin.readObject();
                oin.close();
                return ret;
            } catch (IOException e) {
                throw ReportExceptions.wrapWith(e, ErrorCode.Cache_getFailureCause, key.getReportName());
            } catch (ClassNotFoundException e) {
                throw ReportExceptions.wrapWith(e, ErrorCode.Cache_getFailureCause, key.getReportName());
            }
        }
        return null;
    }

    /**
     * @return one of ReportCache.TYPE_MEMORY, TYPE_DATABASE, TYPE_HARDDISK or TYPE_EXTERNAL_DATABASE
     */
    public int getType() {
        // Reports the configured type, not this instance's. After a fallback to MemoryCache the
        // two differ.
        return CacheSettings.getCacheType();
    }

    boolean isValid() {
        // init uses this to decide on a fallback for the database, harddisk and external database
        // types. MemoryCache is never checked.
        return false;
    }

    public int totalSize() {
        int ttl = 0;
        // Snapshot of the keys. sizeOf tolerates keys removed meanwhile.
        Object[] keys = entries.keySet().toArray(new ReportCacheKey[0]);
        for (int x = 0; x < keys.length; x++) {
            Object key = keys[x];
            ttl += sizeOf(((ReportCacheKey)key));
        }
        return ttl;
    }

    public void touch(ReportCacheKey key) {
        // getEntry may load the entry from the page store before it is touched.
        CacheEntry entry = getEntry(key);
        if (entry != null) {
            entry.touch();
        }
    }

    long getCreatedTime() {
        return createdAt;
    }

}
