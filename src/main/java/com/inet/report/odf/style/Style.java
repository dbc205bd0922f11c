/*
 * Base for ODF styles: writes a style:style start tag with the assigned name and, if present, a
 * family; the closing tag ends that single element. The name starts out null until setName is
 * called, and subclasses supply assignName to derive one from a counter. equals and hashCode
 * compare only the runtime class and family, not the name, so two differently named styles of one
 * class and family count as equal unless a subclass adds more fields.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 *  Base class for display styles.
 */
abstract class Style extends XmlNode {

    private final String family;

    private String name;

    Style( OdsArchive writer, String family ) {
        super( writer );
        this.family = family;
    }

    abstract void assignName( int counter );

    /**
     * {@inheritDoc}
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        OdsArchive out = getWriter();
        out.writeStartElement( "style:style" );
        out.writeAttribute( "style:name", getName() );
        // A null family omits the attribute entirely, which is how family-less styles such as
        // GenericStyle are written.
        if( family != null ) {
            out.writeAttribute( "style:family", family );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        getWriter().writeEndElement();
    }

    String getName() {
        return name;
    }

    void setName( String name ) {
        this.name = name;
    }

    String getFamily() {
        return family;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( family == null ? 0 : family.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        Style other = (Style) obj;
        if( family == null ) {
            if( other.family != null ) {
                return false;
            }
        } else if( !family.equals( other.family ) ) {
            return false;
        }
        return true;
    }
}
