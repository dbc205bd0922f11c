package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a text content of the number format.
 * 
 */
class NumberTextContent extends DataStyle
{

    NumberTextContent( OdsArchive writer, Locale locale )
    {
        // The "text" argument becomes this style's kind, passed on to DataStyle.
        super( writer, "text", locale );
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2
    {
        super.writeOpeningTag();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2
    {
        OdsArchive writer = getWriter();
        // Written before super.writeClosingTag so that the element lands inside the still-open
        // style element.
        writer.writeEmptyElement( "number:text-content" );
        super.writeClosingTag();
    }
}
