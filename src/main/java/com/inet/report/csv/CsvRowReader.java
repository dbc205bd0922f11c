/*
 * Turns a character stream into fixed-width rows. readRecord collects one record and keeps line
 * breaks inside open quotes, and splitFields cuts it at the delimiter into an array of columnCount
 * cells. readRows repeats this until readRecord reports the end of input; a read error ends the
 * list early with the rows read so far. The afterCarriageReturn flag carries over between
 * readRecord calls, so that a CR LF pair split across two records counts as a single break.
 */
package com.inet.report.csv;

import com.inet.report.ReportHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read the CSV file and transform it into rows and fields.
 */
class CsvRowReader {

    private final BufferedReader reader;

    private final char delimiter;

    private final int columnCount;

    /**
     * Set after an unquoted '\r' ended a record, and cleared by any character that follows.
     */
    private boolean afterCarriageReturn;

    CsvRowReader(BufferedReader reader, char delimiter, int columnCount) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.columnCount = columnCount;
    }

    List<Object[]> readRows() {
        ArrayList<Object[]> rawRows = new ArrayList<>();
        try {
            StringBuilder currentRow;
            while ((currentRow = readRecord()) != null) {
                rawRows.add(splitFields(currentRow));
            }
        } catch (IOException e) {
            ReportHelper.printStackTrace(e);
        }
        return rawRows;
    }

    /**
     * Reads a whole record, keeping line breaks inside not closed quotes.
     */
    private StringBuilder readRecord() throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // '\0' = not quoted, otherwise the open quote character
        char quoted = '\0';
        int i;
        while ((i = reader.read()) >= 0) {
            char a = (char)i;
            switch (a) {
            case '\n':
                // if the previous line ended with '\r', ignore this '\n'
                if (afterCarriageReturn) {
                    afterCarriageReturn = false;
                    continue;
                }
                // fall through
            case '\r':
                if (quoted == '\0') {
                    // Inside quotes a '\r' is appended and the flag is cleared at the end of the
                    // loop, so a following '\n' is kept as well.
                    if (a == '\r') {
                        afterCarriageReturn = true;
                    }
                    // new line
                    return stringBuilder;
                }
                // add the line break
                stringBuilder.append(a);
                break;
            case '"':
            case '\'':
                // Only the same kind of quote closes the part; the quotes stay in the text so that
                // splitFields can see them.
                if (quoted == '\0') {
                    quoted = a;
                } else if (quoted == a) {
                    quoted = '\0';
                }
                stringBuilder.append(a);
                break;
            default:
                stringBuilder.append(a);
            }
            afterCarriageReturn = false;
        }
        // An empty line inside the data still gives an empty record, while an empty record at the
        // end of input means there is no more data.
        return stringBuilder.length() == 0 ? null : stringBuilder;
    }

    /**
     * Splits the record into its fields.
     */
    @SuppressWarnings("null")
    private Object[] splitFields(StringBuilder rawRow) {
        char quoted = 0;
        int pos = 0;
        // Missing trailing fields stay null; once columnCount fields are filled, the rest of the
        // record is dropped, so with two columns a,b,c gives a and b.
        Object[] row = new Object[columnCount];
        StringBuilder tmpStringBuilder = new StringBuilder();
        // true if the field was quoted, quoted fields are not trimmed
        boolean endsWithQuote = false;
        int length = rawRow.length();
        for (int i = 0; i < length; i++) {
            char a = rawRow.charAt(i);
            if (quoted == '\0') {
                switch (a) {
                // start of a quoted part
                case '"':
                case '\'':
                    quoted = a;
                    // Once any part of a field is quoted, the whole field is kept untrimmed.
                    endsWithQuote = true;
                    break;
                // Square brackets also group text here, but readRecord does not track them, so a
                // line break between brackets still ends the record.
                case '[':
                    quoted = ']';
                    endsWithQuote = true;
                    break;
                default:
                    if (a == delimiter) {
                        String tmp = tmpStringBuilder.toString();
                        tmpStringBuilder.setLength(0);
                        if (!endsWithQuote) {
                            tmp = tmp.trim();
                        }
                        endsWithQuote = false;
                        row[pos++] = tmp;
                        if (pos == row.length) {
                            return row;
                        }
                    } else {
                        tmpStringBuilder.append(a);
                    }
                }
            } else if (quoted == a) {
                // a doubled quote inside the quoted part stands for the quote itself
                if (i + 1 < length && rawRow.charAt(i + 1) == a) {
                    tmpStringBuilder.append(a);
                    i++;
                } else {
                    quoted = '\0';
                }
            } else {
                tmpStringBuilder.append(a);
            }
        }
        // the last field
        String tmp = tmpStringBuilder.toString();
        if (!endsWithQuote) {
            tmp = tmp.trim();
        }
        // pos is always below columnCount here, because a full row returns inside the loop.
        row[pos++] = tmp;

        return row;
    }
}
