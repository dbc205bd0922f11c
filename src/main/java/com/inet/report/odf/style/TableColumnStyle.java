/*
 * Describes a table-column style with one fixed width, named "co" plus the index passed to
 * assignName. After the inherited opening tag it writes a style:table-column-properties element
 * with the width as centimeters. Equality and hash extend the inherited result with the width, so
 * styles that differ only in width stay distinct.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * This Object represents a column-style with a fixed column width.
 * </p>
 */
class TableColumnStyle extends Style {

    private final int columnWidth;

    TableColumnStyle(OdsArchive archive, int columnWidth) {
        super(archive, "table-column");

        this.columnWidth = columnWidth;
    }

    @Override
    void assignName(int index) {
        setName("co" + index);
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        // Runs first so the properties element nests inside whatever the base class opens.
        super.writeOpeningTag();
        OdsArchive writer = getWriter();

        writer.writeStartElement("style:table-column-properties");
        writer.writeAttribute("style:column-width", OdfUnits.toCentimeters2(columnWidth));
        writer.writeEndElement();
    }

    protected int getColumnWidth() {
        return columnWidth;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + columnWidth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Comparing exact classes keeps a subclass instance from equaling a plain column style
        // even when the widths match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TableColumnStyle other = (TableColumnStyle)obj;
        if (columnWidth != other.columnWidth) {
            return false;
        }
        return true;
    }
}
