/*
 * Declares a font face as one empty style:font-face element holding a fixed name and the font
 * family. Counter naming is ignored, so the name given at construction stays.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

class FontFaceDecl extends Style
{
    private final String name;

    private final String fontFamily;

    FontFaceDecl(OdsArchive xmlWriter, final String name, String fontFamily)
    {
        // The base style gets the family, but getName returns the separate name.
        super(xmlWriter, fontFamily);
        this.name = name;
        this.fontFamily = fontFamily;
    }

    @Override
    void assignName(int counter)
    {
        // dummy
    }

    @Override
    String getName()
    {
        return name;
    }

    @Override
    void writeOpeningTag() throws ReportException2
    {
        OdsArchive xmlWriter = getWriter();
        xmlWriter.writeStartElement("style:font-face");
        xmlWriter.writeAttribute("style:name", name);
        // A family containing a space, dot or quote is wrapped in single quotes, with inner quotes
        // doubled.
        xmlWriter.writeAttribute("svg:font-family", OdfUnits
                .quoteIfNeeded(fontFamily));
        xmlWriter.writeEndElement();
    }

    @Override
    void writeClosingTag() throws XMLStreamException
    {
        // there is no content, so no need to write anything
    }
}
