/*
 * Turns a table's group definitions, sort fields and formula fields into plain strings that
 * ReportDataKey stores and compares. describeGroup and describeSortKey both name fields through
 * nameOf, which hands formulas to treeNames and its recursive walk.
 */
package com.inet.report.datacache;

import com.inet.report.AreaPairRenderer;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.SectionItem;

import java.util.TreeSet;

public class CacheKeyHelper {

    /**
     * Gives an empty string when the group has no field; otherwise joins field name, group start,
     * parent group name (only if hierarchical) and print section with no separator.
     */
    public static String describeGroup(ReportDataTable mainTable, int level) {
        AreaPairRenderer g = mainTable.getGroupAt(level);
        StringBuilder sb = new StringBuilder();
        if (g.getField() != null) {
            sb.append(nameOf(g.getField()));
            sb.append(mainTable.getGroupStart(level));
            if (g.isHierarchical()) {
                sb.append(nameOf(g.getParentGroup()));
            }
            sb.append(g.getPrintSection());
        }
        return sb.toString();
    }

    /**
     * Sort field name, or formula tree, followed by mainTable.getInt at the same index.
     */
    public static String describeSortKey(ReportDataTable mainTable, int i) throws ReportException2 {
        StringBuilder sb = new StringBuilder();
        sb.append(nameOf(mainTable.getDataSet().getFields().getSortField(i)));
        sb.append(mainTable.getInt(i));
        return sb.toString();
    }

    /**
     * A null field yields the literal text null.
     */
    public static String nameOf(ReportField field) {
        if (field instanceof PropertyFormula) {
            return treeNames((PropertyFormula)field);
        }
        return field != null ? field.getName() : "null";
    }

    /**
     * The TreeSet sorts and deduplicates, so identifiers b, a, b become (a)(b); null or empty
     * formulas give an empty string.
     */
    public static String treeNames(PropertyFormula field) {
        StringBuilder sb = new StringBuilder();
        if (field != null && !field.isEmpty()) {
            TreeSet<String> set = new TreeSet<>();
            collectNames(set, field);
            for (String s : set) {
                sb.append('(').append(s).append(')');
            }
        }
        return sb.toString();
    }

    /**
     * The set doubles as a visited marker, so repeated or circular formula references are not
     * descended again.
     */
    private static void collectNames(TreeSet<String> set, PropertyFormula f) {
        if (!set.contains(f.getIdentifier())) {
            set.add(f.getIdentifier());
            for (SectionItem item : f.getChildren()) {
                if (item instanceof PropertyFormula) {
                    collectNames(set, (PropertyFormula)item);
                }
            }
        }
    }
}
