/*
 * Lets a dialect take table columns and report data from a cache file instead of a live database.
 * Reading goes through one CoreDataSource handler per top-level report, created lazily in
 * getCacheHandler and removed and closed by a listener on that report's document; getColumns and
 * prepareReport both use it. Writing goes through a CoreFileWriter that initProperties creates and
 * registers, and refreshDatabaseProperties writes only after that registration. Both kinds of
 * handler live in static weak maps keyed by report engine.
 */
package com.inet.report;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A feature to use a PropertyCache to obtain the table column definitions from the hard coded ones
 */
public class PropertyCacheSupport extends SqlDialect {
    /** The serial version UID */
    private static final long serialVersionUID = 5678695472078868457L;

    /**
     * Writers registered by initProperties; weak keys let an entry go once its report engine is no
     * longer reachable.
     */
    private static WeakHashMap<ReportEngine2<?>, com.inet.report.cache2.CoreFileWriter> propertyCaches = new WeakHashMap<ReportEngine2<?>, com.inet.report.cache2.CoreFileWriter>();

    /**
     * Read handlers keyed by the parent report, or by the report itself when it has none; accessed
     * under the class lock.
     */
    private static WeakHashMap<ReportEngine2<?>, com.inet.report.cache2.CoreDataSource> cacheHandlers = new WeakHashMap<ReportEngine2<?>, com.inet.report.cache2.CoreDataSource>();

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void prepareReport(ReportEngine reportEngine, String password) throws ReportException2 {
        // Tables are set from the report's cache before the cached data is loaded into the report
        // data.
        setDatabaseTables(reportEngine.reportData.getCache());
        ReportEngine2<?> event = reportEngine.reportData;
        com.inet.report.cache2.CoreDataSource cache = getCacheHandler(event);
        cache.loadInto(event);
    }

    @Override
    public List<com.inet.report.database.ColumnInfo> getColumns(Datasource source, String catalog, String schema, String _table, int kind) throws ReportException2 {
        if (_table != null) {
            try {
                // The lookup name is schema and table joined with no separator, e.g. schema "dbo"
                // and table "Orders" give "dboOrders"; a null schema counts as empty.
                com.inet.report.cache2.CoreDataUtils.OrderedProperties properties = getCacheHandler(source.getEngine().getReportData())
                        .readProperties(com.inet.report.cache2.CoreDataUtils.getColumnsTableName((schema == null ? "" : schema)
                                + _table));
                if (properties != null) {
                    ArrayList<com.inet.report.database.ColumnInfo> fields = new ArrayList<com.inet.report.database.ColumnInfo>();
                    Set<Map.Entry<Object, Object>> entries = properties.entrySet();
                    for (Map.Entry<Object, Object> entry : entries) {
                        // Only string pairs become columns, the key as name and the value parsed
                        // as the type code; a value that is not an integer makes parseInt throw
                        // NumberFormatException.
                        if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                            fields.add(new com.inet.report.database.ColumnInfo((String) entry.getKey(), Integer.parseInt((String) entry.getValue())));
                        }
                    }
                    return fields;
                }
            } catch (IOException e) {
                throw ReportExceptions.wrap(e);
            }
        }
        // Used when no table name is given or the cache has no entry for it.
        return super.getColumns(source, catalog, schema, _table, kind);
    }

    /**
     * Start saving the data as property cache
     *
     * @param engine the report engine
     * @param properties the database access properties
     * @throws ReportException2 when save fails
     */
    public static void initProperties(ReportEngine engine, Properties properties) throws ReportException2 {
        // Returns without saving when the first connection's data source is named "Core".
        if ("Core".equals(engine.getDataSources().getConnection(0).getDataSourceName())) {
            return;
        }
        ReportEngine2 event = ReportEnvironment.getReportRoot(engine);
        com.inet.report.input.ParameterField[] prompts = ReportEngine.buildReportFields(event);
        if (properties == null) {
            properties = new Properties();
        }
        // Each prompt is saved as "prompt" plus its name mapped to "formula:" plus its value, e.g.
        // prompt Region with value North gives promptRegion=formula:North.
        for (com.inet.report.input.ParameterField prompt : prompts) {
            properties.put("prompt" + prompt.getName(), "formula:" + prompt.getValue());
        }
        try {
            com.inet.report.cache2.CoreFileWriter cache = new com.inet.report.cache2.CoreFileWriter(event);
            cache.saveUserProperties(properties);
            // Registering the writer enables later refreshDatabaseProperties calls for this
            // report.
            propertyCaches.put(event, cache);
        } catch (IOException e) {
            throw ReportExceptions.wrap(e);
        }
    }

    /**
     * Writes the binary core, then for each table source without a column entry writes its columns
     * as short name to value type; existing entries are left as they are.
     */
    static void refreshDatabaseProperties(ReportEngine2<?> event) throws ReportException2 {
        try {
            com.inet.report.cache2.CoreFileWriter cache = getPropertyCache(event);
            if (cache == null) {
                return;
            }
            cache.writeBinaryCore(event);
            ElementList2 tableSources = event.getDocument().getDataSources().getTableSourceList();
            for (int x = 0; x < tableSources.size(); x++) {
                TableSource table = tableSources.get(x);
                String tableId = com.inet.report.cache2.CoreDataUtils.getColumnsTableName(table.getDatabaseIdentifier());
                if (!cache.hasEntry(tableId)) {
                    java.util.Properties columns = new java.util.Properties();
                    for (DbField field : table.getColumns()) {
                        columns.put(field.getShortName(), Integer.toString(field.getValueType()));
                    }
                    cache.writeProperties(tableId, columns);
                }
            }
        } catch (IOException e) {
            throw ReportExceptions.wrap(e);
        }
    }

    /**
     * Returns the PropertyCache for a given ReportSource.
     *
     * @param reportData the report source
     */
    private static com.inet.report.cache2.CoreFileWriter getPropertyCache(ReportEngine2<?> reportData) throws ReportException2 {
        // A suppressed report looks up its own writer; any other report uses its parent's key when
        // it has a parent.
        ReportEngine2 root = reportData.isSuppressed() ? null : reportData.getParentReport2();
        return propertyCaches.get(root == null ? reportData : root);
    }

    private static synchronized com.inet.report.cache2.CoreDataSource getCacheHandler(final ReportEngine2<?> reportData) throws ReportException2 {
        final ReportEngine2 cacheKey = reportData.getParentReport2() == null ? reportData : reportData.getParentReport2();
        com.inet.report.cache2.CoreDataSource cacheHandl = cacheHandlers.get(cacheKey);
        if (cacheHandl == null) {
            try {
                // The report URL's path is URL-decoded as UTF-8 before becoming a File, and the
                // handler kind depends on whether that file is a core data file.
                File reportFile = new File(URLDecoder.decode(cacheKey.getDocument().getReportUrl().getFile(), "UTF-8"));
                if (com.inet.report.cache2.CoreDataUtils.isCoreDataFile(reportFile)) {
                    cacheHandl = new com.inet.report.cache2.CoreDataReader(reportFile);
                } else {
                    cacheHandl = new CoreFileLoader();
                }
                // When the listener is called, the handler is removed under the class lock shared
                // with this method and closed outside it, so the next call creates a fresh one.
                cacheKey.getDocument().addEngineListener(new com.inet.report.event.ReportSourceListener() {
                    @Override
                    public void handleSource(com.inet.report.event.ReportSource source) {
                        com.inet.report.cache2.CoreDataSource handl;
                        synchronized (PropertyCacheSupport.class) {
                            handl = cacheHandlers.remove(cacheKey);
                        }
                        if (handl != null) {
                            handl.close();
                        }
                    }
                });
                cacheHandlers.put(cacheKey, cacheHandl);
            } catch (IOException e) {
                throw ReportExceptions.wrap(e);
            }
        }
        return cacheHandl;
    }

}
