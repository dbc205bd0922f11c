/*
 * Holds a serializable copy of sorted report data: load reads the result field names, every row of
 * the row source and the grouping and sort flags, and store hands them to another
 * SortedReportData.
 */
package com.inet.report.datacache;

import com.inet.report.ReportField;
import com.inet.report.SortedReportData;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.NamedList;
import com.inet.report.rows.RowSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CachedRowData implements DataSnapshot {

    private String[] fields;

    private Object[][] rows;

    private boolean hasGroups, ascending, showNulls;

    private ElementList sortOrder;

    @Override
    public void load(SortedReportData data) {
        NamedList opts = data.getEngine().getResultFields();
        fields = new String[opts.size()];
        for (int i = 0; i < fields.length; i++) {
            ReportField field = opts.get(i);
            fields[i] = field.getQualifiedName();
        }
        RowSource rs = data.getRowSource();
        int rowCount = rs.getRowCount();
        int len = rs.getColumnCount();
        rows = new Object[rowCount][len];
        // equal values are shared between rows
        Map<Object, Object> deduplicator = new HashMap<>();
        for (int r = 0; r < rowCount; r++) {
            // The row source must be positioned before getObject reads that row's columns.
            rs.setCurrentRow(r);
            for (int i = 0; i < len; i++) {
                Object o = rs.getObject(i);
                if (o != null) {
                    // A hit swaps this cell's value for the first equal instance seen, so ten rows
                    // holding equal strings all reference one object.
                    Object ref = deduplicator.get(o);
                    if (ref != null) {
                        o = ref;
                    } else {
                        deduplicator.put(o, o);
                    }
                }
                rows[r][i] = o;
            }
        }
        hasGroups = data.isGrouped();
        ascending = !data.needsSortOnRowSource();
        showNulls = data.isNoDistinct();
        sortOrder = data.getDistinctColumns();
    }

    @Override
    public void store(SortedReportData data) {
        // Arrays.copyOf copies only the outer array; the per-row arrays and cell values stay
        // shared with this snapshot.
        data.setSortedData(fields, Arrays.copyOf(rows, rows.length), ascending, hasGroups, showNulls, sortOrder);
    }
}
