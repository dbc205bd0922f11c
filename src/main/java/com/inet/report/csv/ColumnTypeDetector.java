/*
 * Detects a type for each column of parsed CSV rows and converts the cells in place. analyze first
 * asks isHeaderRow whether row 0 holds names and removes that row if so. It then builds one
 * FieldProfile per column and lets classifyColumn try converters; tryConvert fills the shared
 * buffer, and storeConverted writes it back only when every cell converted. The rows list belongs
 * to the caller and is changed directly. getColumnTypes and getColumnNames are meaningful only
 * after analyze.
 */
package com.inet.report.csv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ColumnTypeDetector {
    private final List<Object[]> rows;

    private final int[] columnTypes;

    private final Locale locale;

    private final String[] columnNames;

    private boolean hasHeader;

    /**
     * Number of data rows to scan; isHeaderRow sets it to 1 for a while, and analyze lowers it
     * when the header row is removed.
     */
    private int rowCount;

    /**
     * Converted values of the column being tried; analyze creates it and sets it to null
     * afterwards, so tryConvert only works during analyze.
     */
    private ArrayList<Object> buffer;

    public ColumnTypeDetector(List<Object[]> rows, int columnCount, Locale locale) {
        this.rows = rows;
        this.columnTypes = new int[columnCount];
        this.locale = locale;
        this.columnNames = new String[columnCount];
    }

    /**
     * Row 0 counts as a header only if every cell is non-empty and no cell converts to a typed
     * value or looks like an IP address. With rowCount at 1, classifyColumn touches only row 0,
     * and a successful conversion is undone by putting the raw string back. For example, a first
     * row of name and 42 is data if NumberParser converts 42.
     */
    private boolean isHeaderRow() {
        if (rowCount > 0) {
            int ts = rowCount;
            try {
                rowCount = 1;
                // N columns
                for (int i = 0; i < columnTypes.length; i++) {
                    String tmp = getCell(0, i);
                    if (tmp == null || tmp.length() == 0) {
                        return false;
                    }
                    FieldProfile tmpProfile = new FieldProfile(locale);
                    tmpProfile.analyze(tmp);
                    if (!tmpProfile.isText()) {
                        classifyColumn(i, tmpProfile);
                        // Each tryConvert clears the buffer and classifyColumn returns after the
                        // first success, so a non-empty buffer means row 0 converted.
                        if (buffer.size() > 0 || tmpProfile.isIp()) {
                            rows.get(0)[i] = tmp;
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                // Restores the full row count on every exit, including the early returns.
                rowCount = ts;
            }
        }
        return false;
    }

    /**
     * Analyze data.
     */
    @SuppressWarnings("null")
    void analyze() {
        FieldProfile[] profiles;
        rowCount = rows.size();
        buffer = new ArrayList<>(rowCount);
        // Must run before profiling so that a header row stays out of rowCount and out of type
        // detection.
        hasHeader = isHeaderRow();

        Object[] tmpHeader;
        if (hasHeader) {
            // The removed row's cells become the column names; rowCount drops so that later loops
            // skip the missing row.
            tmpHeader = rows.remove(0);
            rowCount--;
            System.arraycopy(tmpHeader, 0, columnNames, 0, columnNames.length);
        } else {
            tmpHeader = null;
        }

        boolean alltext = true;
        // determine the type of each column
        profiles = new FieldProfile[columnTypes.length];
        for (int i = 0; i < columnTypes.length; i++) {
            FieldProfile profile = profileColumn(i);
            profiles[i] = profile;
            classifyColumn(i, profile);
            // Stays true only if every column got type 11 without being an IP column.
            alltext = alltext && (columnTypes[i] == 11) && !profile.isIp();
        }
        // The buffer is needed only while columns are classified.
        buffer = null;

        // if all columns are text and a header name also occurs as a value of its column, the first row is data
        if (hasHeader && alltext) {
            // Reinserting the removed row turns it back into data; the names copied from it are
            // replaced by assignColumnNames below.
            all: for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i];
                FieldProfile profile = profiles[i];
                // profileColumn stops at the first text value, so the length range of a text
                // profile only covers the values scanned up to there and cannot rule out a match.
                if (profile.isText() || profile.getMinLength() <= columnName.length() && profile.getMaxLength() >= columnName.length()) {
                    for (int j = 0; j < rows.size(); j++) {
                        // The cast holds because every column here has type 11 and so was not
                        // converted.
                        String tmp = (String)rows.get(j)[i];
                        if (columnName.equalsIgnoreCase(tmp)) {
                            rows.add(0, tmpHeader);
                            hasHeader = false;
                            break all;
                        }
                    }
                }
            }
        }
        // Without a header, names are built from the detected types.
        if (!hasHeader) {
            assignColumnNames(profiles);
        }
    }

    /**
     * Get the column types.
     */
    int[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * Get the column names. May be default names like Number, Datetime or the first row.
     */
    String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Feeds the cells of one column, top to bottom, into a single FieldProfile so that its flags
     * reflect every value scanned; null cells count as empty strings.
     */
    private FieldProfile profileColumn(int colindex) {
        FieldProfile column = new FieldProfile(locale);
        for (int i = 0; i < rowCount; i++) {
            String value = getCell(i, colindex);
            column.analyze(value);
            if (column.isText()) {
                break;
            }
        }
        return column;
    }

    /**
     * Sets the type of the column from the profile and converts its values if they can be converted.
     * 
     * @param profile the profile of the column
     */
    private void classifyColumn(int colindex, FieldProfile profile) {
        if (rows.size() > 0) {
            // An IP column, or one whose cells are all empty, gets type 11, which
            // assignColumnNames calls IP or String.
            if (profile.isIp() || profile.getMaxLength() == 0) {
                columnTypes[colindex] = 11;
                return;
            }

            // is date or time?
            if (profile.isDate()) {
                DateChecker dateChecker = new DateChecker(profile);
                // Type 15, named Datetime, when the checker reports a zone, otherwise 9, named
                // Date.
                boolean convertable = tryConvert(colindex, dateChecker, dateChecker.usesZone() ? 15
                        : 9);
                if (convertable) {
                    return;
                }
            }
            if (profile.isNumber()) {
                boolean convertable = tryConvert(colindex, new NumberParser(profile), 6);
                if (convertable) {
                    return;
                }
            }

            if (profile.isBoolean()) {
                boolean convertable = tryConvert(colindex, new BooleanParser(), 8);
                if (convertable) {
                    return;
                }
            }

            if (profile.isTime()) {
                boolean convertable = tryConvert(colindex, new TimeParser(profile), 10);
                if (convertable) {
                    return;
                }
            }
        }
        columnTypes[colindex] = 11;
    }

    private String getCell(int rowindex, int columnindex) {
        String value = (String)rows.get(rowindex)[columnindex];
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Copies the buffer position by position, so it must hold exactly rowCount values, which
     * tryConvert ensures before calling this.
     */
    private void storeConverted(int colindex, int type) {
        for (int row = 0; row < rowCount; row++) {
            rows.get(row)[colindex] = buffer.get(row);
        }
        columnTypes[colindex] = type;
    }

    /**
     * Any exception from the converter ends the attempt and leaves the rows unchanged, because
     * nothing is written back until all rowCount cells have converted.
     */
    private boolean tryConvert(int colindex, ValueConverter<?> conv, int type) {
        buffer.clear();
        for (int i = 0; i < rowCount; i++) {
            String value = getCell(i, colindex);
            try {
                buffer.add(conv.convert(value));
            } catch (Exception ex) {
                return false;
            }
        }
        storeConverted(colindex, type);
        return true;
    }

    /**
     * Names each column after its type, with one counter per name, and the first column of a kind
     * gets no number. For types 11, 6, 11, 6 without IPs this gives String, Number, String2,
     * Number2.
     */
    private void assignColumnNames(FieldProfile[] profiles) {
        int strCounter = 0;
        int ipCounter = 0;
        int numCounter = 0;
        int datetimeCounter = 0;
        int dateCounter = 0;
        int timeCounter = 0;
        int boolCounter = 0;

        for (int i = 0; i < columnTypes.length; i++) {
            int number;
            String name;
            switch (columnTypes[i]) {
            case 11:
                if (profiles[i].isIp()) {
                    name = "IP";
                    number = ++ipCounter;
                } else {
                    name = "String";
                    number = ++strCounter;
                }
                break;
            case 6:
                name = "Number";
                number = ++numCounter;
                break;
            case 15:
                name = "Datetime";
                number = ++datetimeCounter;
                break;
            case 9:
                name = "Date";
                number = ++dateCounter;
                break;
            case 10:
                name = "Time";
                number = ++timeCounter;
                break;
            case 8:
                name = "Boolean";
                number = ++boolCounter;
                break;
            default:
                // Reached only for a type that classifyColumn does not assign.
                throw new IllegalStateException();
            }

            String columnName = number <= 1 ? name : name + number;
            columnNames[i] = columnName;
        }
    }

}
