/*
 * Holds the text of a string-typed table cell as a list of paragraphs, each a list of styled
 * spans, and writes them out when the cell element is closed. Callers open a paragraph with
 * startParagraph and add spans with addSpan. A span added before any paragraph exists opens one
 * itself. setUrl affects only spans added after the call, because each span copies the current url
 * when it is created.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a string value inside tablecell.
 * 
 */
class StringValue extends TableCellElement
{

    private final Collection<Collection<TextSpan>> paragraphs = new ArrayList<>();

    private Collection<TextSpan> currentParagraph;

    private String url;

    StringValue( OdsArchive writer, TableCellStyle tableStyle )
    {
        // The null value leaves the cell content to the paragraphs that writeClosingTag writes.
        super( writer, tableStyle, null );
    }

    void startParagraph()
    {
        currentParagraph = new ArrayList<>();
        paragraphs.add( currentParagraph );
    }

    void addSpan( String value, TextStyle2 styleText )
    {
        if ( currentParagraph == null )
        {
            startParagraph();
        }
        OdsArchive writer = getWriter();
        TextSpan textElement = new TextSpan( writer, value, styleText, url );
        currentParagraph.add( textElement );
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
        // The value-type attribute has to be written before any child element, because a streaming
        // XML writer accepts attributes only while the start element is still open.
        writer.writeAttribute( "office:value-type", "string" );

        if ( !paragraphs.isEmpty() )
        {
            for ( Collection<TextSpan> paragraph : paragraphs )
            {
                // A paragraph with no spans still produces an empty text:p element, so blank lines
                // keep their place.
                writer.writeStartElement( "text:p" );
                if ( !paragraph.isEmpty() )
                {
                    for ( TextSpan textElement : paragraph )
                    {
                        textElement.write();
                    }
                }
                writer.writeEndElement();
            }
        }
        super.writeClosingTag();
    }

    void setUrl( String url )
    {
        this.url = url;
    }

    String getUrl()
    {
        return url;
    }

}
