/*
 * Parses CSV bytes into typed rows. A constructor settles the delimiter and column count, then
 * read passes a fresh reader to CsvRowReader and gives the rows to ColumnTypeDetector, whose
 * converted rows, types and names the getters return. All the work happens in the constructor.
 * openReader is called more than once because each pass has to start again at the beginning of the
 * data.
 */
package com.inet.report.csv;

import com.inet.report.ReportHelper;
import com.inet.shared.utils.CsvDelimiters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * A CsvParser instance read a CSV file. Information for the data type are calculated.
 */
public class CsvParser {

    private final byte[] data;

    private final Locale locale;

    /**
     * Not final because openReader replaces a name that is not supported with the name of the
     * platform default.
     */
    private String encoding;

    private char delimiter;

    private int columnCount;

    private List<Object[]> rows;

    private int[] columnTypes;

    private String[] columnNames;

    /**
     * @param data     to parse
     * @param locale   for data conversion
     * @param encoding for csv file
     */
    public CsvParser(byte[] data, Locale locale, String encoding) {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;

        detectDelimiter();
        read();
    }

    /**
     * @param data          to parse
     * @param locale        for data conversion
     * @param encoding      for csv file
     * @param knownFormat   the known delimiter of the csv
     * @param knownColNames column names, not used
     */
    public CsvParser(byte[] data, Locale locale, String encoding, char knownFormat, String[] knownColNames) {
        this.data = data;
        this.locale = locale;
        this.encoding = encoding;
        this.delimiter = knownFormat;

        try {
            DelimiterTally delim = new DelimiterTally(openReader().readLine());
            // One more column than delimiter occurrences in the first line; for example, two
            // semicolons give three columns.
            columnCount = delim.count(knownFormat) + 1;
        } catch (IOException e) {
            // If the first line cannot be read, parsing goes on with one column.
            columnCount = 1;
            ReportHelper.printStackTrace(e);
        }

        read();
    }

    public char getDelimiter() {
        return delimiter;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int[] getColumnTypes() {
        return columnTypes;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Each call wraps the whole byte array anew, so every reader starts at the first byte.
     */
    private BufferedReader openReader() {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        InputStreamReader streamReader;
        try {
            streamReader = new InputStreamReader(in, encoding);
        } catch (UnsupportedEncodingException e) {
            streamReader = new InputStreamReader(in);
            // Stored so that later calls use the same charset instead of failing again.
            encoding = streamReader.getEncoding();
        }
        return new BufferedReader(streamReader);
    }

    /**
     * On the first pass tally and prevTally describe the same line, so every delimiter present
     * counts as consistent. While more than one candidate is left, the next line is read and a
     * candidate is kept only if its count in the first line equals its count there. If ';' and ','
     * are candidates, a;b,c;d followed by 1;2;3 keeps only ';' and gives three columns.
     */
    private void detectDelimiter() {
        BufferedReader bufReader = openReader();
        try {
            String line = bufReader.readLine();
            DelimiterTally tally = new DelimiterTally(line);
            DelimiterTally prevTally = tally;

            char calcDelimiter = 0;
            int calcMaxCount = 0;

            do {
                int count = 0;
                for (CsvDelimiters del2 : CsvDelimiters.values()) {
                    char delimiter2 = del2.getDelimiter();
                    int cs = tally.count(delimiter2);
                    if (cs == 0) {
                        tally.discard(delimiter2);
                    } else if (cs == prevTally.count(delimiter2)) {
                        count++;
                        calcDelimiter = delimiter2;
                        calcMaxCount = cs;
                    } else {
                        tally.discard(delimiter2);
                    }
                }
                // restart for one more line
                if (count > 1 && (line = bufReader.readLine()) != null) {
                    prevTally = new DelimiterTally(line);
                } else {
                    // find the delimiter
                    if (calcDelimiter != 0) {
                        delimiter = calcDelimiter;
                        columnCount = calcMaxCount + 1;
                        return;
                    }
                    break;
                }
            } while (true);
        } catch (IOException e) {
            ReportHelper.printStackTrace(e);
        }
        // Fallback when no candidate matched or reading failed: a tab with a single column.
        delimiter = '\t';
        columnCount = 1;
    }

    /**
     * Needs delimiter and columnCount to be set already, which is why both constructors call it
     * last.
     */
    private void read() {
        CsvRowReader csvRowReader = new CsvRowReader(openReader(), delimiter, columnCount);
        rows = csvRowReader.readRows();
        ColumnTypeDetector tmpColumnTypes = new ColumnTypeDetector(rows, columnCount, locale);
        tmpColumnTypes.analyze();
        columnTypes = tmpColumnTypes.getColumnTypes();
        columnNames = tmpColumnTypes.getColumnNames();
    }

}
