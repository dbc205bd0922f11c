package com.inet.report.export;

import com.inet.report.ReportException2;

import org.xml.sax.Attributes;

/**
 * Exception thrown if an element of a report XML could not be handled. It holds the name and the attributes of the
 * element that caused it.
 */
public class XmlElementException extends ReportException2 {

    /**
     * Element name passed by the caller; parseReport passes the root tag name, or "null" when no
     * root tag was given.
     */
    private final String     tag;

    /**
     * May be null, as parseReport passes when its arguments are missing.
     */
    private final Attributes atts;

    public XmlElementException( String tag, Attributes atts, String message, int id ) {
        super( message, id );
        this.tag = tag;
        this.atts = atts;
    }

    /**
     * Returns the name of the element that caused this exception.
     * 
     * @return the element name
     */
    public String getTag() {
        return tag;
    }

    /**
     * Returns the attributes of the element that caused this exception.
     * 
     * @return the attributes of the element, may be null
     */
    public Attributes getAttributes() {
        return atts;
    }

}
