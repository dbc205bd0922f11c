/*
 * Captures what determines a report table's data, namely used connections and their properties,
 * tables, joins, record selection, groups, sorting, used fields, three page settings and prompt
 * values, as strings and flags, and compares them field by field. It serves as the cache key in
 * DataCacheManager, so any captured difference means a separate entry.
 */
package com.inet.report.datacache;

import com.inet.report.DatabaseTables;
import com.inet.report.DbField;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportDatabase;
import com.inet.report.ReportSettings;
import com.inet.report.SqlField;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ReportDataKey implements Serializable {

    private List<String> usedNames = new ArrayList<>();
    private List<String> tableProps = new ArrayList<>();
    /**
     * Cached hash code; 0 means not yet computed, and being transient a deserialized key
     * recomputes it.
     */
    private transient int hash;
    private String sqlText = "";
    private List<String> aliasSql = new ArrayList<>();
    private String groupTree = "";
    private List<String> groupNames = new ArrayList<>();
    private List<String> summaryNames = new ArrayList<>();
    private List<String> fieldNames = new ArrayList<>();
    private List<String> filterNames = new ArrayList<>();
    private boolean hasIndex, sortDesc, useOrder;
    private List<String> fieldFlags = new ArrayList<>();

    /**
     * Must run before the key is used; hash is reset at the end so hashCode reflects the captured
     * lists.
     */
    void capture(ReportDataTable dataTable) throws ReportException2 {
        ReportEngine ds = dataTable.getDataSet();
        DatabaseTables tables = ds.getDataSources();
        for (int i = 0; i < tables.getConnectionCount(); i++) {
            Datasource conn = tables.getConnection(i);
            // Unused connections contribute nothing, so adding or changing one leaves the key
            // unchanged.
            if (conn.isUsed()) {
                usedNames.add(conn.getDataSourceName());
                DataSourceConfig config = conn.getConfiguration();
                StringBuilder sb = new StringBuilder();
                // Connection properties come first, then the configuration's, both into one string
                // per connection.
                appendProperties(sb, conn.copyProperties());
                if (config != null) {
                    appendProperties(sb, config.getProperties());
                }
                tableProps.add(sb.toString());
                for (int j = 0; j < conn.getTableCount(); j++) {
                    TableSource table = conn.getTable(j);
                    // A table defined by SQL is keyed by alias and SQL text, otherwise by alias
                    // and database identifier, so alias o with SQL select 1 gives o/select 1.
                    if (table.getSql() != null) {
                        aliasSql.add(table.getAlias() + '/' + table.getSql());
                    } else {
                        aliasSql.add(table.getAlias() + '/' + table.getDatabaseIdentifier());
                    }
                }
            }
        }
        sqlText = tables.getJoinLinkDescriptions().toString();
        groupTree = CacheKeyHelper.treeNames(ds.getRecordSelectionField());
        for (int i = 0; i < ds.getGroupCount(); i++) {
            groupNames.add(CacheKeyHelper.describeGroup(dataTable, i));
        }
        for (int i = 0; i < ds.getFields().getSortFieldCount(); i++) {
            summaryNames.add(CacheKeyHelper.describeSortKey(dataTable, i));
        }
        ReportDatabase fields = ds.getFields();
        for (int i = 0; i < fields.getDatabaseFieldCount(); i++) {
            DbField f = fields.getDatabaseField(i);
            if (f.isUsed()) {
                fieldNames.add(f.getName());
            }
        }
        for (int i = 0; i < fields.getSqlFieldCount(); i++) {
            SqlField f = fields.getSqlField(i);
            if (f.isUsed()) {
                // SQL fields include their expression text, so editing it changes the key even if
                // the name stays.
                fieldFlags.add(f.getName() + ":" + f.getSqlText());
            }
        }
        ReportSettings settings = dataTable.getEngine().getPageFormat();
        hasIndex = settings.isDistinct();
        sortDesc = settings.isIgnoreSorting();
        useOrder = settings.isIgnoreFiltering();
        for (int i = 0; i < fields.getPromptFieldCount(); i++) {
            PromptField f = fields.getPromptField(i);
            if (f.isUsed()) {
                // Prompt values are compared as strings, so different answers to the same prompt
                // give different keys.
                filterNames.add(f.getValueAsString());
            }
        }
        hash = 0;
    }

    /**
     * Keys are sorted so the insertion order of the Properties does not matter: b=2 and a=1 give
     * [a=1,b=2,].
     */
    private static void appendProperties(StringBuilder sb, Properties properties) {
        String[] keys = properties.keySet().toArray(new String[properties.size()]);
        Arrays.sort(keys);
        sb.append('[');
        for (String key : keys) {
            sb.append(key).append('=').append(properties.getProperty(key)).append(',');
        }
        sb.append(']');
    }

    @Override
    public int hashCode() {
        // Only used connection names, table alias strings and database field names feed the hash;
        // equals checks these too, so equal keys hash alike. A hash that sums to 0 is recomputed
        // on each call.
        if (hash == 0) {
            for (String s : usedNames) {
                hash = hash * 17 + s.hashCode();
            }
            for (String s : aliasSql) {
                hash = hash * 17 + s.hashCode();
            }
            // Arrays.hashCode depends on the order of the names.
            hash = hash * 17 + Arrays.hashCode(fieldNames.toArray());
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires exactly the same class, so a subclass instance never equals a ReportDataKey.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ReportDataKey other = (ReportDataKey)obj;
        // Every captured field must match; lists compare element by element in order, so the same
        // groups in another order differ.
        if (!usedNames.equals(other.usedNames)) {
            return false;
        }
        if (!tableProps.equals(other.tableProps)) {
            return false;
        }
        if (!aliasSql.equals(other.aliasSql)) {
            return false;
        }
        if (!sqlText.equals(other.sqlText)) {
            return false;
        }
        if (!groupTree.equals(other.groupTree)) {
            return false;
        }
        if (!groupNames.equals(other.groupNames)) {
            return false;
        }
        if (!summaryNames.equals(other.summaryNames)) {
            return false;
        }
        if (!fieldNames.equals(other.fieldNames)) {
            return false;
        }
        if (!fieldFlags.equals(other.fieldFlags)) {
            return false;
        }
        if (!filterNames.equals(other.filterNames)) {
            return false;
        }
        if (hasIndex != other.hasIndex) {
            return false;
        }
        if (useOrder != other.useOrder) {
            return false;
        }
        if (sortDesc != other.sortDesc) {
            return false;
        }
        return true;
    }
}
