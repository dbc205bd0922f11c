package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class is used to represent a row (with an associated table-row-style) within the odf-xml.
 * </p>
 * <p>
 * After the row, the given number of enclosing elements is closed and the given number of
 * row-groups is opened.
 * </p>
 * <p>
 * You can add cells with addCell(..).
 * </p>
 */
class TableRowElement extends StyledElement {

    private List<TableCellElement> cells = new ArrayList<TableCellElement>();

    private int groupStarts;

    private int groupEnds;

    /**
     * Creates a tableRow with the corresponding styles enumerated by the parameters.
     *
     * @param archive The OdsArchive which is used to write the xml
     * @param rowStyle The index of the rows style which is used for this row
     * @param groupStarts The number of new groups which this row signals to the file-writer
     * @param groupEnds The number of groups which are ended for this row
     */
    TableRowElement(OdsArchive archive, int rowStyle, int groupStarts, int groupEnds) {
        super(archive, archive.rowStyle(rowStyle));

        this.groupStarts = groupStarts;
        this.groupEnds = groupEnds;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The table-row doesn't have any attributes.
     *
     */
    @Override
    void writeOpeningTag() throws ReportException2 {
        // Empty element
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeClosingTag() throws ReportException2 {
        // The row is written only on closing, and its cells are written in the order they were
        // added.
        OdsArchive writer = getWriter();
        Style style = getStyle();
        writer.writeStartElement("table:table-row");
        writer.writeAttribute("table:style-name", style.getName());

        for (TableCellElement cell : cells) {
            cell.write();
        }
        writer.writeEndElement();

        // Ends are closed before the new groups are opened, so a row that ends one group and
        // starts the next closes the old group and the following rows nest in the new one.
        while (groupEnds > 0) {
            writer.writeEndElement();
            groupEnds--;
        }

        // Groups opened here stay open so that the following rows nest inside them. The counters
        // drop to zero, so a repeated call writes no groups.
        while (groupStarts > 0) {
            writer.writeStartElement("table:table-row-group");
            writer.writeAttribute("table:display", "true");
            groupStarts--;
        }
    }

    /**
     * Add a TableCellElement to this row.
     *
     * @param cell The table-cell which has to be added to this row.
     */
    void addCell(TableCellElement cell) {
        cells.add(cell);
    }
}
