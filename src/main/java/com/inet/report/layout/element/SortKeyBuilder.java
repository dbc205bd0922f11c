package com.inet.report.layout.element;

import com.inet.report.ReportField;
import com.inet.report.ReportDatabase;
import com.inet.report.AreaPairRenderer;
import com.inet.report.ReferenceElement;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.SortField;

/**
 * Builds a textual sort key for a single running cell.
 * <p>
 * The key is made of one character per sort criterion (group sort orders together with the sort fields of
 * the report database) of the report and its subreports.
 */
public class SortKeyBuilder extends BaseCell<ReferenceElement> {

    /** Marker for an ascending sort field. */
    public static final char CODE_ASCENDING = 'a';

    /** Marker for an ascending sort field with special sort order. */
    public static final char CODE_ASCENDING_SPECIAL = 'b';

    /** Marker for a descending sort field. */
    public static final char CODE_DESCENDING = 'd';

    /** Marker for a descending sort field with special sort order. */
    public static final char CODE_DESCENDING_SPECIAL = 'e';

    /** Marker for any other sort order. */
    public static final char CODE_OTHER = 'x';

    /** The cached sort key, built once and reused. */
    private transient String cachedKey;

    /** Reversed flag, determined for the element's field while building the key. */
    private transient boolean reversed;

    /** Special sort order flag, determined for the element's field while building the key. */
    private transient boolean special;

    /**
     * Creates a new sort key builder for a reference element.
     *
     * @param rowGroupity the owning section layout
     * @param element the reference element
     */
    SortKeyBuilder(SectionLayout rowGroupity, ReferenceElement element) {
        super(rowGroupity, element);
    }

    /**
     * Builds the sort key for this element; lazily built and reused afterwards.
     *
     * @param execution the engine currently running
     * @return the sort key, or <code>null</code> if the element has no section
     * @throws ReportException2 if accessing the groups fails
     */
    public String buildSortKey(ReportEngine2 execution) throws ReportException2 {
        // The key, and the reversed and special flags set while building it, are computed once per
        // instance.
        if (cachedKey != null) {
            return cachedKey;
        }
        ReportField field = getCell().getSection();
        // Without a section there is no key; null is not cached, so the lookup repeats on later
        // calls.
        if (field == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        // A subreport builds its key from its parent, so every cell gets codes for the parent and
        // all of the parent's subreports in the same order.
        if (!execution.isRootReport()) {
            execution = execution.getParentReport2();
        }
        appendSortCodes(execution, field, buffer);
        // Example: a root with groups sorted 0 and 1 and one subreport with one sort field sorted
        // 0 gives "ada" when the element's field matches none of them.
        int z = execution.getSubReportCount();
        for (int i = 0; i < z; i++) {
            appendSortCodes(execution.getSubReport(i), field, buffer);
        }
        cachedKey = buffer.toString();
        return cachedKey;
    }

    /**
     * Appends one character per sort criterion of the given report for the field.
     *
     * @param report the report
     * @param field the field to build the key for
     * @param buffer the buffer to append to
     * @throws ReportException2 if accessing the groups fails
     */
    private void appendSortCodes(ReportEngine2 report, ReportField field, StringBuilder buffer) throws ReportException2 {
        int z = report.getGroupCount();
        for (int i = 0; i < z; i++) {
            AreaPairRenderer group = report.getGroup(i);
            int sort = group.getSort();
            // For the element's own group the sort is flipped: 1 becomes 0 ('a'), any other value
            // becomes 1 ('d').
            if (group.getField() == field) {
                reversed = sort != 1;
                if (sort == 1) {
                    sort = 0;
                } else {
                    sort = 1;
                }
            }
            switch (sort) {
                case 0:
                    buffer.append(CODE_ASCENDING);
                    break;
                case 1:
                    buffer.append(CODE_DESCENDING);
                    break;
                default:
                    buffer.append(CODE_OTHER);
                    break;
            }
        }
        ReportDatabase database = report.getReportOptions();
        z = database.getSortFieldCount();
        for (int i = 0; i < z; i++) {
            SortField sf = database.getSortField(i);
            int sort = sf.getSort();
            // For the element's own sort field the value is remapped; value type 11 turns plain
            // sorts 0 and 1 into 16 and 17, which append 'b' and 'e'.
            if (sf == field) {
                switch (sort) {
                    case 0:
                        special = false;
                        reversed = true;
                        sort = sf.getValueType() == 11 ? 16 : 1;
                        break;
                    case 1:
                        special = false;
                        reversed = false;
                        sort = sf.getValueType() == 11 ? 17 : 0;
                        break;
                    case 16:
                        special = true;
                        reversed = true;
                        sort = 1;
                        break;
                    case 17:
                        special = true;
                        reversed = false;
                        sort = 0;
                        break;
                    // Any other sort value on the element's field counts as reversed and is
                    // written as 'a'.
                    default:
                        reversed = true;
                        special = false;
                        sort = 0;
                        break;
                }
            }
            // Sort fields that do not match the element can also yield 16 or 17 directly.
            switch (sort) {
                case 0:
                    buffer.append(CODE_ASCENDING);
                    break;
                case 1:
                    buffer.append(CODE_DESCENDING);
                    break;
                case 16:
                    buffer.append(CODE_ASCENDING_SPECIAL);
                    break;
                case 17:
                    buffer.append(CODE_DESCENDING_SPECIAL);
                    break;
                default:
                    buffer.append(CODE_OTHER);
                    break;
            }
        }
    }

    /**
     * Checks whether the reversed flag is not set.
     *
     * @return <code>true</code> if not reversed
     */
    public boolean isNotReversed() {
        // Until buildSortKey meets the element's field, both flags keep their default false, so
        // this returns true.
        return !reversed;
    }

    /**
     * Checks whether the special sort order flag is set.
     *
     * @return <code>true</code> if special sort order
     */
    public boolean isSpecial() {
        return special;
    }
}
