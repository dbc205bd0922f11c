/*
 * Paragraph style named "P" plus the registry counter, so counter 3 gives "P3". After the base
 * style's opening tag, it adds a paragraph-properties child with the text aligned to start.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * <p>Element 'style:style' with {@code style:family="paragraph"}.
 * 
 */
class ParagraphStyle extends Style {

    ParagraphStyle(OdsArchive writer) {
        super(writer, "paragraph");
    }

    @Override
    void assignName(int counter) {
        setName("P" + counter);
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        super.writeOpeningTag();

        final OdsArchive writer = getWriter();
        writer.writeStartElement("style:paragraph-properties");
        writer.writeAttribute("fo:text-align", "start");
        writer.writeEndElement();
    }
}
