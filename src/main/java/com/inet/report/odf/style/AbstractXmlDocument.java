/*
 * Writes one XML entry of an archive: write opens an entry under the file name, emits the UTF-8
 * declaration and root element, lets the subclass fill it through writeContent, then closes root,
 * document and entry in reverse order. Attributes collect in a map for subclasses to use.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractXmlDocument
{
    private OdsArchive xmlWriter;

    private final Map<String, String> attributes;

    private final String fileName;

    private final String rootElementName;

    AbstractXmlDocument(OdsArchive xmlWriter, final String fileName,
            final String rootElementName)
    {
        attributes = new HashMap<String, String>();
        this.xmlWriter = xmlWriter;
        this.fileName = fileName;
        this.rootElementName = rootElementName;
    }

    void putAttribute(final String key, final String value)
    {
        attributes.put(key, value);
    }

    Map<String, String> getAttributes()
    {
        // Returns the map itself, so callers' changes reach this document.
        return attributes;
    }

    void write() throws ReportException2
    {
        xmlWriter.addEmptyEntry(fileName);

        xmlWriter.writeStartDocument("UTF-8", "1.0");
        xmlWriter.writeStartElement(rootElementName);

        // Whatever the subclass writes here becomes the root element's content.
        writeContent();

        xmlWriter.writeEndElement();
        xmlWriter.writeEndDocument();
        xmlWriter.closeZipEntry();
    }

    abstract void writeContent() throws ReportException2;

    OdsArchive getWriter()
    {
        return xmlWriter;
    }

    /**
     * write uses whichever archive is set when it runs.
     */
    void setWriter(OdsArchive writer)
    {
        xmlWriter = writer;
    }
}
