/*
 * Counts the report rows placed on one sheet of an Excel workbook so the writer can tell when the
 * sheet is full, and adds the sheet's entry to the workbook's block offsets when it is finished.
 * start resets the first row and the finished flag, so one object can serve a following sheet, and
 * finish adds its entry only once per start.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * A sheet of the Excel export: tracks the rows placed on it, so that a new sheet is started when BIFF8's row limit
 * is reached.
 */
class SheetWriter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A BIFF8 sheet holds at most 65536 rows.
     */
    private static final int MAX_ROWS = 65536;
    private final XlsWriter xls;
    private int firstRow;
    private boolean finished;

    /**
     * @param xls the workbook
     * @param name the sheet name
     * @param index the index of the sheet
     */
    SheetWriter( XlsWriter xls, String name, int index ) {
        this.xls = xls;
        start();
    }

    /**
     * Starts the sheet empty.
     */
    void start() {
        firstRow = -1;
        finished = false;
    }

    /**
     * Places a cell on the sheet.
     * @param spans the column widths, -1 for unused columns
     * @param record the record (row) index in the report
     * @param column the first column
     * @return false if the row is past the last row of this sheet
     */
    boolean markCell( int[] spans, int record, int column ) {
        // The first record placed after start fixes the sheet's first row; later records are
        // measured from it.
        if( firstRow < 0 ) {
            firstRow = record;
        }
        // For example with a first row of 10, record 65545 is the last one that fits, and record
        // 65546 gives a difference of 65536 and makes the call answer false.
        if( record - firstRow >= MAX_ROWS ) {
            return false;
        }
        return true;
    }

    /**
     * Finishes the sheet: its page holds no internal stream offsets to be moved.
     */
    void finish() {
        // The flag keeps a second call from adding a second offset entry for the same sheet.
        if( finished ) {
            return;
        }
        finished = true;
        xls.blockOffsets.add( new int[] { 0, 0 } );
    }
}
