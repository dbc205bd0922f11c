/*
 * Builds a table:table element from fixed column widths and writes it with its columns and row
 * blocks inside. The constructor keeps the widths and makes one column element per width. newRow
 * hands out SpreadsheetTable blocks whose row numbering continues from the previous block through
 * the shared nextRow counter. writeOpeningTag writes the element, its attributes, the columns and
 * then each held row block; writeClosingTag only ends the element.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.ArrayList;
import java.util.List;

/**
 * Element {@code table:table}.
 * 
 */
class TableElement extends StyledElement {

    private final String tableName;

    private List<TableColumnElement> columns = new ArrayList<TableColumnElement>();

    private List<SpreadsheetTable> rows = new ArrayList<SpreadsheetTable>();

    private int[] columnWidths;

    /**
     * First row index of the next block: after blocks with 3 and 2 row heights it is 5, and the
     * next SpreadsheetTable gets 5 as its row offset.
     */
    private int nextRow = 0;

    TableElement(OdsArchive writer, String tableName, TableStyle tableStyle, int[] columnWidths) throws ReportException2 {
        super(writer, tableStyle);
        this.tableName = tableName;
        initColumns(columnWidths);
    }

    SpreadsheetTable newRow(int[] rowHeights) {

        if (columnWidths == null) {
            throw new IllegalArgumentException("No columns given!");
        }

        final OdsArchive writer = getWriter();
        final SpreadsheetTable row = new SpreadsheetTable(writer, columnWidths, rowHeights, tableName, nextRow);
        nextRow += rowHeights.length;
        return row;
    }

    private void initColumns(int[] columnWidths) throws ReportException2 {
        this.columnWidths = columnWidths;
        final OdsArchive writer = getWriter();
        for (int col = 0; col < columnWidths.length; col++) {
            final TableColumnElement column = new TableColumnElement(writer, columnWidths[col]);
            columns.add(column);
        }
    }

    @Override
    void writeOpeningTag() throws ReportException2 {
        final OdsArchive writer = getWriter();
        final Style style = getStyle();
        // table style & columns
        writer.writeStartElement("table:table");
        // The attributes are written before any column or row child, because a stream writer can
        // only add attributes to the element it has just started.
        writer.writeAttribute("table:name", tableName);
        writer.writeAttribute("table:style-name", style.getName());
        writer.writeAttribute("table:print", "false");
        for (final TableColumnElement column : columns) {
            column.write();
        }
        // rows and cells
        for (final SpreadsheetTable row : rows) {
            row.write();
        }
    }

    @Override
    void writeClosingTag() throws ReportException2 {
        getWriter().writeEndElement(); // table:table
    }

    int[] getColumnWidths() {
        return columnWidths;
    }
}
