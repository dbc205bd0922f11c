/*
 * Writes one table:table-column element for a given width, pointing at the style that the archive
 * returns for that width. Nothing is written on opening, so the whole element comes out when the
 * closing tag is written.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

/**
 * Writes a table-column element which references its column style.
 */
class TableColumnElement extends StyledElement {

    TableColumnElement(OdsArchive archive, int columnWidth) {
        super(archive, archive.columnStyle(columnWidth));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeOpeningTag() throws ReportException2{
        //Empty element
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeClosingTag() throws ReportException2 {
        OdsArchive writer = getWriter();
        Style style = getStyle();

        // The element is started and ended together, so a column element never holds children.
        writer.writeStartElement("table:table-column");
        writer.writeAttribute("table:style-name", style.getName());
        writer.writeAttribute("table:default-cell-style-name", "default");
        writer.writeEndElement();
    }

}
