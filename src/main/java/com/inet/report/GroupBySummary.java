package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.StringIntMap;
import com.inet.report.cache3.NamedList;
import com.inet.report.formula.ValueComparator;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.rows.SummaryValue;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * <p>
 * Group by summary field configuration for a group.
 * </p>
 * <p>
 * This class allows to group on the values of one or more summary fields. You can select all th groups or define your
 * own head or tail groups. It is for instance possible to sort a group on a summary of the group output, based on the
 * group output.
 * </p>
 */
public class GroupBySummary implements ElementHandler, Serializable {

    private static final long serialVersionUID = -8309322004246225265L;

    /**
     * groups will be sorted by the summary value.
     */
    public static final int ALL = 51;

    /**
     * Only the top value (numeric order) is used.
     */
    public static final int TOP_N = 52;

    /**
     * Only the bottom value (numeric order) is used.
     */
    public static final int BOTTOM_N = 53;

    /**
     * Only the top percentage value (numeric order) is used.
     */
    public static final int TOP_N_PERCENT = 54;

    /**
     * Only the bottom percentage value (numeric order) is used.
     */
    public static final int BOTTOM_N_PERCENT = 55;

    private int summaryType = ALL;

    /**
     * sort ascending.
     */
    public static final int SORT_ASCENDING = 1;

    /**
     * sort descending.
     */
    public static final int SORT_DESCENDING = 2;

    /**
     * Default value.
     */
    public static final String DEFAULT_OTHER_NAME = "Other";

    private int sortDirection = SORT_ASCENDING;

    /**
     * No others groups, use others name.
     */
    public static final int OTHERS_NONE = 0;

    /**
     * One others group.
     */
    public static final int OTHERS_ONE = 1;

    private int bySummaryOthers = OTHERS_ONE;

    private String otherName = DEFAULT_OTHER_NAME;

    private int n = 5;

    private NamedList summaryFields;

    private boolean percentage = false;

    private ReportDataTable reportData;

    private AreaPairRenderer owner;

    static final int OTHERS_GROUP_NAME_ID = 372;

    static final int OTHERS_ID = 373;

    static final String OTHERS_GROUP_NAME_ATTR = "bysummary others group name";

    static final String OTHERS_ATTR = "bysummary others";

    static final int FIRST_N_ID = 374;

    static final int SORT_DIRECTION_ID = 375;

    static final int SUM_SORT_TYPE_ID = 376;

    static final String FIRST_N_ATTR = "FirstNElements";

    static final String SORT_DIRECTION_ATTR = "SortDirection";

    static final String SUM_SORT_TYPE_ATTR = "SumSortType";

    private Object[] groupIndexes;

    /**
     * The group indexes, index of detail row 0 based to the group index.
     *
     * @return group indexes
     */
    Object[] getGroupIndexes() {
        return groupIndexes;
    }

    /**
     * set the group indexes, index of detail row 0 based to the group index.
     *
     * @param indexes group indexes
     */
    void setGroupIndexes(Object[] indexes) {
        groupIndexes = indexes;
    }

    void setReportData(ReportDataTable reportData) {
        this.reportData = reportData;
    }

    static void registerKeys(StringIntMap map) {
        map.put(FIRST_N_ATTR, FIRST_N_ID);
        map.put(SORT_DIRECTION_ATTR, SORT_DIRECTION_ID);
        map.put(SUM_SORT_TYPE_ATTR, SUM_SORT_TYPE_ID);
        map.put(OTHERS_GROUP_NAME_ATTR, OTHERS_GROUP_NAME_ID);
        map.put(OTHERS_ATTR, OTHERS_ID);
    }

    /**
     * Sets the summary type. If ALL is used, groups will be sorted by the summary value.
     *
     * @param summaryType the summary type
     */
    public void setSummaryType(int summaryType) {
        // For the four top and bottom types, the type fixes the direction and the percentage flag:
        // top means descending and bottom means ascending. ALL, or any other value, leaves both as
        // they were.
        this.summaryType = summaryType;

        if (summaryType == TOP_N) {
            sortDirection = SORT_DESCENDING;
            percentage = false;
        }
        if (summaryType == TOP_N_PERCENT) {
            sortDirection = SORT_DESCENDING;
            percentage = true;
        }
        if (summaryType == BOTTOM_N) {
            sortDirection = SORT_ASCENDING;
            percentage = false;
        }

        if (summaryType == BOTTOM_N_PERCENT) {
            sortDirection = SORT_ASCENDING;
            percentage = true;
        }
    }

    /**
     * Get the sorting type.
     *
     * @return the summary type
     * @see #setSummaryType(int)
     */
    public int getSummaryType() {
        return summaryType;
    }

    /**
     * <p>
     * Gets the name of the others group used for all groups that do not match the top or bottom groups.
     * </p>
     * <p>
     * The default value is "Other".
     * </p>
     *
     * @return the otherName
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * <p>
     * Sets the number if top or bottom groups that should not go to the others groups.
     * </p>
     * <p>
     * The attribute is ignored for {@link #ALL} setting.
     * </p>
     *
     * @param n the number of groups that go to the top or bottom groups.
     */
    public void setN(int n) {
        // 0 is accepted and yields no top groups.
        if (n < 0) {
            throw ArgumentExceptions.negativeArgument("N", n, null);
        }
        this.n = n;
    }

    /**
     * <p>
     * Gets the number if top or bottom groups that should not go to the others groups.
     * </p>
     * <p>
     * The attribute is ignored for {@link #ALL} setting.
     * </p>
     *
     * @return Returns the n.
     */
    public int getN() {
        return n;
    }

    /**
     * <p>
     * Sets the name of the others group used for all groups that do not match the top or bottom groups.
     * </p>
     * <p>
     * The default value is "Other". On empty value an exception is thrown.
     * </p>
     *
     * @param otherName the others name - may not be empty.
     */
    public void setOtherName(String otherName) {
        if (otherName == null || otherName.length() == 0) {
            throw ArgumentExceptions.invalidArgument(otherName, "otherName", null);
        }
        this.otherName = otherName;
    }

    /**
     * Get the number of others groups allowed for one SummaryField setting.
     *
     * @return the number, 0 = no others, 1 = one group.
     */
    public int getBySummaryOthers() {
        return bySummaryOthers;
    }

    /**
     * Sets the number of others groups allowed for one SummaryField setting.
     *
     * @param by the number, {@link #OTHERS_NONE} = no others, {@link #OTHERS_ONE} = one group.
     */
    public void setBySummaryOthers(int by) {
        bySummaryOthers = by;
    }

    void setOwner(AreaPairRenderer group) {
        this.owner = group;
    }

    /**
     * Get the summary field at specified index.
     *
     * @param index of the summary field to get
     * @return the {@link SummaryField} or null
     */
    public SummaryField getSummaryField2(int index) {
        // Returns null only while no field was ever added. Once the list exists, an invalid index
        // throws.
        if (summaryFields == null) {
            return null;
        }
        if (index < 0 || index >= summaryFields.size()) {
            throw new IndexOutOfBoundsException("getSummaryField(" + index + ")");
        }
        return (SummaryField)summaryFields.get(index);
    }

    /**
     * Get the number of summary fields defined.
     *
     * @return the number
     */
    public int getSummaryFieldCount() {
        if (summaryFields != null) {
            return summaryFields.size();
        }
        return 0;
    }

    /**
     * Add summary field to base this group on.
     *
     * @param summaryField the summary field to add.
     */
    public void addSummaryField(SummaryField summaryField) {
        // The list is created before the null check, so a rejected null still leaves an empty
        // list. getSummaryField2 then throws for every index instead of returning null.
        if (summaryFields == null) {
            summaryFields = new NamedList();
        }
        if (summaryField == null) {
            throw ArgumentExceptions.invalidArgument(null, "summaryField", null);
        }
        summaryFields.add(summaryField);
        if (owner != null) {
            owner.exit();
            owner.enter();
        }
    }

    /**
     * Remove a summary field by its index.
     *
     * @param index - the index of the summary field.
     */
    public void removeSummaryField(int index) {
        if (summaryFields == null || index >= summaryFields.size() || index < 0) {
            throw new IndexOutOfBoundsException("Index out of bounds or summary fields list is null");
        }
        summaryFields.removeAt(index);
        if (owner != null) {
            owner.exit();
            owner.enter();
        }
    }

    /**
     * Get the sort direction.
     *
     * @return the direction, @see {@link #SORT_ASCENDING} or @see {@link #SORT_DESCENDING}
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Sets the sort direction.
     *
     * @param direction , @see {@link #SORT_ASCENDING} or @see {@link #SORT_DESCENDING}
     */
    public void setSortDirection(final int direction) {
        // The direction can only be chosen freely with ALL. For the other types it is fixed by
        // setSummaryType, so calls made then are ignored.
        if (summaryType == ALL) {
            sortDirection = direction;
        }
    }

    /**
     * Sorts the groups below the given group level by their summary values.
     *
     * @param groupLevel the group level
     * @throws ReportException2 report exception
     */
    void sortGroups(int groupLevel) throws ReportException2 {
        // Throws when no summary field was ever added.
        if (summaryFields == null) {
            throw ArgumentExceptions.argumentIsEmpty("BySummaryOrder: list of SummaryFields", null);
        }
        // The caller passes the level of the owning group. Sorting works on the next level down,
        // so the level is raised by one before the rows are scanned.
        groupLevel++;
        // Every call replaces the whole index array, so results of an earlier sort are discarded.
        groupIndexes = new Object[reportData.getRowCount()];
        int index = 0;
        int groupRows = reportData.getSortInfo().getRowCount();
        int mainGroupRows = 0;
        // Counts the group rows at levels 1 up to the sorted level across all ranges. The
        // percentage variants take their share of this total, not of the rows of a single range.
        while (index < groupRows) {
            byte groupLev = reportData.getSortInfo().getFlag(index++);
            if (groupLev == 0 || groupLev > groupLevel) {
                continue;
            }
            mainGroupRows++;
        }

        int start = 0;
        while (start < groupRows) {
            int end = start + 1;
            if (end < groupRows) {
                byte groupLev = reportData.getSortInfo().getFlag(end);
                while (groupLev == 0 || groupLev >= groupLevel) {
                    ++end;
                    if (end >= groupRows) {
                        break;
                    }
                    groupLev = reportData.getSortInfo().getFlag(end);
                }
            }
            // Each range runs from one row up to, but not including, the next row whose group
            // level is between 1 and groupLevel - 1. Groups are therefore only reordered inside
            // their enclosing group and never across it.
            sortGroupRange(start, end, groupLevel, mainGroupRows);
            start = end;
        }
    }

    /**
     * The real sort method.
     *
     * @param start first row of this group
     * @param end end of this group (exclusive)
     * @param groupLevel the sub group level to sort if exists
     * @param mainGroupRows the number of all main groups
     * @throws ReportException2 report exception
     */
    private void sortGroupRange(int start, int end, int groupLevel, int mainGroupRows) throws ReportException2 {
        int rows = end - start;
        IntList sortIndexes = new IntList(rows);
        for (int i = start; i < end; i++) {
            sortIndexes.addElement(i);
        }
        if (rows > 1) {
            // The clone is the source buffer of the merge sort. Both lists must start with the
            // same content because the sort alternates between them on each level.
            mergeSortIndexes((IntList)sortIndexes.clone(), sortIndexes, 0, sortIndexes.size(), 0);
        }

        int startIndex = 0;

        int topgroups;
        if (summaryType == ALL || n < 0) {
            // With ALL the limit is the full row count, which the loop never exhausts. Every group
            // then keeps its sorted position and no others condition is built.
            topgroups = reportData.getRowCount();
        } else if (percentage) {
            // Integer division rounds down: 12 main groups at n = 25 give 3 top groups, and 7
            // groups at n = 10 give none, so every group falls into the others group.
            topgroups = mainGroupRows * n / 100;
        } else {
            // Capped at the rows of this range, so an n larger than the number of groups just
            // keeps them all.
            topgroups = n > rows ? rows : n;
        }

        int last = 0;
        StringBuilder conditionsString = new StringBuilder();
        int pin = reportData.getColumnCount();

        int next;
        while (topgroups > 0 && last < sortIndexes.size()) {
            // Stores the position in the sorted list, not a running group count. A group header at
            // sorted position 4 with two deeper rows after it puts 4 into all three slots.
            groupIndexes[sortIndexes.elementAt(last)] = last;
            // following rows of deeper levels belong to the same group
            for (next = last + 1; next < sortIndexes.size()
                && (reportData.getSortInfo().getFlag(sortIndexes.elementAt(next)) == 0
                || reportData.getSortInfo().getFlag(sortIndexes.elementAt(next)) > groupLevel); next++) {
                groupIndexes[sortIndexes.elementAt(next)] = last;
            }

            topgroups--;
            if (summaryType != ALL) {
                String condition;

                // The conditions of all top groups are joined with AND and later stored for every
                // remaining row, so this string is the others-group condition rather than the
                // condition of one group.
                if (conditionsString.length() > 0) {
                    conditionsString.append(" AND ");
                }

                ReportField field = owner.getField();
                // selectRow is 1-based while sort info indexes are 0-based, hence the +1.
                // compareRows follows the same rule.
                reportData.selectRow(sortIndexes.elementAt(last) + 1);
                Object groupValue = reportData.getGroupValue(false, field);
                // A top group without a value yields no group condition, so a not-null test on the
                // group field is used in its place.
                if (groupValue == null) {
                    conditionsString.append("Not IsNull({");
                    conditionsString.append(owner.getField().getQualifiedName());
                    conditionsString.append("})");
                } else {
                    condition = owner.buildGroupCondition(false, groupValue);
                    conditionsString.append(condition);
                }
            }
            last = next;
        }

        if (summaryType != ALL) {
            // The calls above moved the current row. It is set back to pin before anything else
            // reads the report data.
            reportData.selectRow(pin);

            // Build others-group condition
            String otherConditions = conditionsString.toString();

            // Rows after the last top group get the condition String instead of an Integer
            // position. This is how Integer entries in groupIndexes differ from others rows.
            for (int i = last; i < rows; i++) {
                groupIndexes[sortIndexes.elementAt(i)] = otherConditions;
            }
        }
    }

    /**
     * Fills rows start to end - 1 with either the others name or the group number boxed as
     * Integer, the same two kinds of values sortGroupRange stores.
     */
    void fillGroupValues(SummaryValue value, int start, int end) {
        Object toAdd;
        if (value.isOther()) {
            toAdd = value.getOtherName();
        } else {
            toAdd = new Integer(value.getNumber());
        }

        for (int i = start; i < end; i++) {
            groupIndexes[i] = toAdd;
        }
    }

    // Merge sort of row indexes with an insertion sort for ranges of fewer than seven elements
    private void mergeSortIndexes(IntList src, IntList dest, int low, int high, int off) throws ReportException2 {
        // src and dest swap roles on each recursion level. off is 0 in the top call, so -off keeps
        // it 0.
        int length = high - low;

        // Insert sort on smallest arrays
        if (length < 7) {
            for (int i = low; i < high; i++) {
                // Each element is swapped towards low until its left neighbour does not compare
                // greater.
                for (int j = i; j > low && (compareRows(dest.elementAt(j - 1), dest.elementAt(j)) > 0); j--) {
                    int elt1j = dest.elementAt(j);
                    dest.setElementAt(dest.elementAt(j - 1), j);
                    dest.setElementAt(elt1j, j - 1);
                }
            }
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSortIndexes(dest, src, low, mid, -off);
        mergeSortIndexes(dest, src, mid, high, -off);

        // If list is already sorted, just copy from src to dest.
        if (compareRows(src.elementAt(mid - 1), src.elementAt(mid)) <= 0) {
            for (int i = destLow, q = low; i < destHigh; i++) {
                dest.setElementAt(src.elementAt(q++), i);
            }
            return;
        }

        // Merge sorted halves (now in src) into dest
        int p = low;
        int q = mid;
        for (int i = destLow; i < destHigh; i++) {
            // Taking from the lower half on <= 0 keeps the sort stable, so groups that compare
            // equal keep their original row order.
            if (q >= high || p < mid && (compareRows(src.elementAt(p), src.elementAt(q)) <= 0)) {
                dest.setElementAt(src.elementAt(p++), i);
            } else {
                dest.setElementAt(src.elementAt(q++), i);
            }

        }
    }

    // Compares two rows by the values of all summary fields
    private int compareRows(int row1, int row2) throws ReportException2 {
        int partialResult;
        // A summary value can only be read for the selected row. The selection is set back to pin
        // on both return paths.
        int pin = reportData.getColumnCount();
        int factor = 1;
        // Descending order is obtained by negating every comparison result.
        if (sortDirection == SORT_DESCENDING) {
            factor = -1;
        }

        partialResult = 0;
        // Summary fields are compared in list order and the first field that differs decides. 0 is
        // returned only when all fields are equal or the list is empty.
        for (int i = 0; i < summaryFields.size(); i++) {
            reportData.selectRow(row1 + 1);
            Object sum1 = reportData.getGroupValue(false, summaryFields.get(i));
            reportData.selectRow(row2 + 1);
            partialResult = factor * ValueComparator.compareValues(sum1, reportData.getGroupValue(false, summaryFields.get(i)));
            if (partialResult == 0) {
                continue;
            } else {
                reportData.selectRow(pin);
                return partialResult;
            }
        }
        reportData.selectRow(pin);
        return partialResult;
    }

    String parseXml(Element element) {
        NodeList nodes = element.getChildNodes();
        // Returns the last non-empty reference found. Within one element refname wins over value,
        // and "" is returned when there is none.
        String refName = "";
        for (int i = 0; i < nodes.getLength(); i++) {

            if (!(nodes.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element)nodes.item(i);
            if (e.getNodeName().equals("Reference")) {
                String ref = e.getAttribute("refname");
                if (ref.length() == 0) {
                    ref = e.getAttribute("value");
                }

                if (ref.length() > 0) {
                    refName = ref;
                }

            }

            else if (e.getNodeName().equals("Attribute")) {
                String name = e.getAttribute("name");
                if (name.length() > 0) {
                    if (name.equals(FIRST_N_ATTR)) {
                        String n = (e.getAttribute("value"));
                        if (n.length() > 0) {
                            // A non-numeric value throws NumberFormatException out of this method.
                            // Negative values are skipped and keep the previous n.
                            int gbN = Integer.parseInt(n);

                            if (gbN >= 0) {
                                try {
                                    setN(gbN);
                                } catch (Exception ex) {
                                    this.n = 0;
                                }

                            }
                        }
                    } else if (name.equals(SORT_DIRECTION_ATTR)) {
                        String d = (e.getAttribute("value"));
                        if (d.length() > 0) {
                            int gbD = Integer.parseInt(d);
                            // setSortDirection only takes effect with ALL, so the type is switched
                            // to ALL first. A SumSortType for a top or bottom type read afterwards
                            // sets the direction again.
                            setSummaryType(ALL);
                            setSortDirection(gbD);
                        }
                    } else if (name.equals(SUM_SORT_TYPE_ATTR)) {
                        String t = (e.getAttribute("value"));
                        if (t.length() > 0) {
                            setSummaryType(Integer.parseInt(t));
                        }
                    } else if (name.equals(OTHERS_ATTR)) {
                        String b = (e.getAttribute("value"));
                        if (b.length() > 0) {
                            setBySummaryOthers(Integer.parseInt(b));
                        }
                    } else if (name.equals(OTHERS_GROUP_NAME_ATTR)) {
                        String o = e.getAttribute("value");
                        if (o != null && o.length() != 0) {
                            try {
                                setOtherName(o);
                            } catch (Exception ex) {
                                otherName = "";
                            }
                        }
                    }
                }

            } else {
                // Elements other than Reference and Attribute are handled by their tag name, as in
                // beginElement.
                String val = e.getAttribute("value");
                setAttribute(e.getNodeName(), val);
            }
        }
        return refName;
    }

    public String paramString() {
        StringBuilder result = new StringBuilder();
        result.append("SummaryField: ");
        for (int i = 0; (summaryFields != null) && (i < summaryFields.size()); i++) {
            result.append(summaryFields.get(i));
            result.append(" | ");
        }

        switch (summaryType) {
            case ALL:
                result.append("All");
                break;
            case TOP_N:
                result.append("Top_N: " + n);
                break;
            case TOP_N_PERCENT:
                result.append("Top_N_Percentage: " + n);
                break;
            case BOTTOM_N:
                result.append("Bottom_N: " + n);
                break;
            case BOTTOM_N_PERCENT:
                result.append("Bottom_N_Percentage: " + n);
                break;
            default:
                result.append(summaryType);
                break;
        }
        result.append(" | ");
        switch (sortDirection) {
            case SORT_ASCENDING:
                result.append("asc");
                break;
            case SORT_DESCENDING:
                result.append("desc");
                break;
            default:
                result.append(sortDirection);
                break;
        }
        result.append(" | ");
        // The others name is shown only with OTHERS_NONE. Otherwise the text "null" is appended.
        result.append((bySummaryOthers == OTHERS_NONE) ? otherName : null);
        return result.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GroupBySummary)) {
            return false;
        }

        GroupBySummary gbs = (GroupBySummary)obj;
        if (getSummaryType() != gbs.getSummaryType()) {
            return false;
        }

        if (getSortDirection() != gbs.getSortDirection()) {
            return false;
        }

        // Only the first summary field of each side takes part in the comparison.
        SummaryField field1 = getSummaryFieldCount() > 0 ? getSummaryField2(0) : null;
        SummaryField field2 = gbs.getSummaryFieldCount() > 0 ? gbs.getSummaryField2(0) : null;
        if (!ChartUtils.matchesSummaryField(field1, field2)) {
            return false;
        }

        if (getN() != gbs.getN()) {
            return false;
        }

        if (getBySummaryOthers() != gbs.getBySummaryOthers()) {
            return false;
        }

        // The others name only counts with OTHERS_NONE, matching paramString.
        if ((getBySummaryOthers() == OTHERS_NONE && !getOtherName().equals(gbs.getOtherName()))) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public ElementHandler beginElement(ReportTag parent, String name, Attributes atts, Map<String, Object> context) throws XmlElementException {
        ElementHandler handler = null;
        AttributeName tag = AttributeName.DefaultAttribute;
        try {
            // Unknown tag names stay DefaultAttribute and go to setAttribute, which ignores them.
            tag = AttributeName.valueOf(name);
        } catch (IllegalArgumentException i) {
            // nothing to do
        }

        switch (tag) {
            case Reference:
                String refName = atts.getValue("value");
                // A missing value attribute is an error, while an empty one is skipped without
                // adding a field.
                if (refName == null) {
                    throw new XmlElementException(name, atts, "Reference: value is empty ", 0);
                }

                if (refName.length() > 0) {
                    try {
                        ReportField field = ReportDatabase.readFieldReference(atts, reportData.getEngine());
                        if (field != null) {
                            addSummaryField((SummaryField)field);
                        }
                    } catch (Exception e) {
                        // Field creation errors are printed and the element is otherwise ignored.
                        ReportHelper.printStackTrace(e);
                    }
                }
                break;

            default:
                try {
                    setAttribute(name, atts.getValue("value"));
                } catch (Exception ie) {
                    // ignore
                }
        }
        // Always null, so no child handler is used for this element.
        return handler;
    }

    @Override
    public void handleText(String value, Map<String, Object> context) {
        // nothing to do
    }

    @Override
    public void endElement(ReportTag parent, String name, Map<String, Object> context) throws XmlElementException {
        // nothing to do
    }

    @Override
    public boolean isDomCapture() {
        return false;
    }

    @Override
    public void handleNode(Node node, Map<String, Object> context) throws XmlElementException {
        // nothing to do
    }

    private enum AttributeName {
        DefaultAttribute, Reference, FirstNElements, SortDirection, SumSortType, BySummaryOthers, BySummaryOthersGroupName
    }

    void writeXml(StringBuilder writeXML, int next) {
        // Attribute names are the AttributeName constants, so setAttribute reads them back.
        // SortDirection is written before SumSortType, so on reading, a top or bottom type read
        // last fixes the direction.
        String indent = ReportHelper.getIndent(next);
        writeXML.append(indent);
        writeXML.append("<").append(ReportTag.GroupBySummary.name()).append(">\n");
        writeXML.append('\n');

        // nested summary fields
        next++;
        for (int i = 0; (summaryFields != null) && (i < summaryFields.size()); i++) {
            ReportXmlWriter.appendFieldReference(writeXML, next, summaryFields.get(i), "id");
        }

        // top or bottom n
        ReportXmlWriter.appendValueElement(writeXML, next, AttributeName.FirstNElements.name(), ReportXmlWriter.intToString(n));
        // bysummary sort direction, 1 = Asc, 2 = Desc
        ReportXmlWriter.appendValueElement(writeXML, next, AttributeName.SortDirection.name(), ReportXmlWriter.intToString(sortDirection));
        // summary type
        ReportXmlWriter.appendValueElement(writeXML, next, AttributeName.SumSortType.name(), ReportXmlWriter.intToString(summaryType));
        // bySummary others
        ReportXmlWriter.appendValueElement(writeXML, next, AttributeName.BySummaryOthers.name(), ReportXmlWriter.intToString(bySummaryOthers));
        // others group name
        ReportXmlWriter.appendValueElement(writeXML, next, AttributeName.BySummaryOthersGroupName.name(), otherName);
        next--;
        // closing tag
        writeXML.append(indent).append("<").append("/").append(ReportTag.GroupBySummary.name()).append(">\n")
            .append('\n');

    }

    /**
     * Set attribute form xml data.
     *
     * @param name attribute name
     * @param value attribute value
     */
    private void setAttribute(String name, String value) {
        // A missing value leaves the setting unchanged.
        if (value == null) {
            return;
        }
        AttributeName tag = AttributeName.DefaultAttribute;
        try {
            tag = AttributeName.valueOf(name);
        } catch (IllegalArgumentException i) {
            // nothing to do
        }
        switch (tag) {
            case FirstNElements:
                int gbN = Integer.parseInt(value);
                if (gbN >= 0) {
                    try {
                        setN(gbN);
                    } catch (Exception ex) {
                        n = 0;
                    }
                }
                break;
            case SortDirection:
                int gbD = Integer.parseInt(value);
                setSummaryType(ALL);
                setSortDirection(gbD);
                break;
            case SumSortType:
                setSummaryType(Integer.parseInt(value));
                break;
            case BySummaryOthers:
                setBySummaryOthers(Integer.parseInt(value));
                break;
            case BySummaryOthersGroupName:
                try {
                    setOtherName(value);
                } catch (Exception ex) {
                    otherName = "";
                }
                break;
            default:
                // nothing to do
        }
    }

    /**
     * Create a copy of this {@code GroupBySummary} element. The copy holds the references to the shared objects of this
     * field.
     *
     * @return a copy of this {@code GroupBySummary} element
     */
    public GroupBySummary copy() {
        // owner, reportData and the SummaryField objects are shared with this instance and only
        // the list holding them is new. groupIndexes is not carried over.
        GroupBySummary clone = new GroupBySummary();
        clone.owner = owner;
        clone.percentage = percentage;
        clone.n = n;
        clone.bySummaryOthers = bySummaryOthers;
        clone.otherName = otherName;
        clone.reportData = reportData;
        clone.sortDirection = sortDirection;
        clone.summaryType = summaryType;
        clone.summaryFields = new NamedList(summaryFields);

        return clone;
    }
}
