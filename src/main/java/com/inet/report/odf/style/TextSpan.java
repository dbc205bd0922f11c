/*
 * Writes one run of text as a text:span element. It names the span's text style when one is set,
 * and it wraps the characters in a text:a link when a url was given. writeOpeningTag writes
 * nothing, so the whole span is produced in writeClosingTag. equals and hashCode look only at the
 * text value, so two spans with the same text but different styles or urls are equal.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a element 'TextSpan' inside element 'Paragraph'.
 * 
 */
class TextSpan extends StyledElement
{

    private final String value;

    private final String url;

    TextSpan( OdsArchive writer, String value, TextStyle2 styleText, String url )
    {
        super( writer, styleText );
        this.value = value;
        this.url = url;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2
    {
        // no tag is written
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2
    {
        OdsArchive writer = getWriter();
        Style style = getStyle();
        writer.writeStartElement( "text:span" );
        // A null style leaves out the text:style-name attribute.
        if ( style != null )
        {
            writer.writeAttribute( "text:style-name", style.getName() );
        }
        if ( url != null )
        {
            // The link is nested inside the span. For url u and text x the output is text:span,
            // then text:a with xlink:href u, then x. The first end element closes the link and the
            // second closes the span, so the two url checks must stay paired.
            writer.writeStartElement( "text:a" );
            writer.writeAttribute( "xlink:href", url );
        }
        writer.writeCharacters( value );
        if ( url != null )
        {
            writer.writeEndElement(); // URL end
        }
        writer.writeEndElement();
    }

    String getValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( value == null ? 0 : value.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        TextSpan other = (TextSpan)obj;
        if ( value == null )
        {
            if ( other.value != null )
            {
                return false;
            }
        }
        else if ( !value.equals( other.value ) )
        {
            return false;
        }
        return true;
    }

}
