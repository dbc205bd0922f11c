package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * A style of the family table.
 */
class TableStyle extends Style {
    /**
     * Constructor
     * @param writer used to write the values.
     */
    TableStyle(OdsArchive writer) {
        super(writer, "table");
    }

    @Override
    void assignName(int id) {
        // Style name is "ta" plus the id; for example, id 3 gives "ta3".
        setName("ta" + id);
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        super.writeOpeningTag();
        OdsArchive writer = getWriter();
        // Written after the inherited opening tag, so the table properties sit inside the style
        // element.
        writer.writeStartElement("style:table-properties");
        writer.writeAttribute("table:display", "true");
        writer.writeEndElement();
    }
}
