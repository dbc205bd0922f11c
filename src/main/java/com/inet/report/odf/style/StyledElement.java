/*
 * Holds an element's style, which can be replaced through setStyle, and ends exactly one element
 * on close; subclasses write the start tag, and FrameElement overrides closing to end a second
 * one.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import javax.xml.stream.XMLStreamException;

/**
 *  This class represents a graphical element which has some style information.
 *  
 */
abstract class StyledElement extends XmlNode {

    private Style style;

    StyledElement( OdsArchive source, Style style ) {
        super( source );
        setStyle( style );
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        getWriter().writeEndElement();
    }

    Style getStyle() {
        return style;
    }

    void setStyle( Style defaultStyle1 ) {
        this.style = defaultStyle1;
    }
}
