/*
 * Writes one BIFF8 NAME record that defines the built-in Print_Titles name for one sheet. It marks
 * a range of columns, across all rows, to be repeated on every printed page. The three values are
 * fixed at construction and are only read by writeTo.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;

/**
 * The columns of a sheet printed on every page, written as the built-in name Print_Titles (NAME record, BIFF8).
 */
class PrintSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int sheet;
    private final int firstColumn;
    private final int lastColumn;

    /**
     * @param sheet the sheet index, also its index in the EXTERNSHEET record
     * @param firstColumn the first repeated column
     * @param lastColumn the last repeated column
     */
    PrintSettings( int sheet, int firstColumn, int lastColumn ) {
        this.sheet = sheet;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }

    /**
     * Writes the NAME record.
     * @param stream the workbook globals
     */
    void writeTo( OutputBuffer stream ) {
        // Record id 0x0018 is NAME, and 27 is the count of bytes that follow: 2+1+1+2+2+2+4 header
        // bytes, 1 string flag, 1 name byte and the 11-byte formula.
        stream.writeInversShort( 0x0018 );
        stream.writeInversShort( 27 );
        stream.writeInversShort( 0x0020 ); // built-in
        stream.write( 0 ); // shortcut key
        stream.write( 1 ); // name length
        stream.writeInversShort( 11 ); // formula size
        stream.writeInversShort( 0 );
        // The sheet the name is local to, counted from 1, while the tArea3d reference below uses
        // the 0-based EXTERNSHEET index.
        stream.writeInversShort( sheet + 1 );
        stream.writeInverseInt( 0 ); // no menu, description, help or status text
        stream.write( 0 ); // 8 bit name
        stream.write( 0x07 ); // Print_Titles
        stream.write( 0x3B ); // tArea3d
        stream.writeInversShort( sheet );
        stream.writeInversShort( 0 );
        // Rows 0 to 0xFFFF cover every row of a BIFF8 sheet, so only the columns limit the printed
        // titles.
        stream.writeInversShort( 0xFFFF );
        stream.writeInversShort( firstColumn );
        stream.writeInversShort( lastColumn );
    }
}
