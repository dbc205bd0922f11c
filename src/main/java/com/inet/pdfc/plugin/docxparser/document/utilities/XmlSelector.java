/*
 * Looks up elements that the generated XmlBeans types offer no getter for. A short prefix is
 * turned into its namespace URI through a fixed table, and that URI with the local name forms the
 * QName that selectChildren matches against the parent's direct children. Callers use getNamespace
 * alone when they only need the URI, or selectAll to get the matching elements.
 */
package com.inet.pdfc.plugin.docxparser.document.utilities;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;

/**
 * Selects child elements of XML nodes that the schema classes do not expose, by namespace prefix and local name.
 */
public class XmlSelector {

    /**
     * Filled once in the static block and never changed afterwards, since no method writes to it.
     */
    private static final Map<String, String> NAMESPACES = new HashMap<>();

    static {
        NAMESPACES.put( "mc", "http://schemas.openxmlformats.org/markup-compatibility/2006" );
        NAMESPACES.put( "wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing" );
        NAMESPACES.put( "wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing" );
        NAMESPACES.put( "wps", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape" );
        NAMESPACES.put( "wpg", "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup" );
        NAMESPACES.put( "v", "urn:schemas-microsoft-com:vml" );
        NAMESPACES.put( "dsp", "http://schemas.microsoft.com/office/drawing/2008/diagram" );
    }

    /**
     * Returns the namespace URI of a prefix used in Word documents.
     * @param prefix the prefix, like "wp" or "v"
     * @return the namespace URI
     * @throws IllegalArgumentException if the prefix is unknown
     */
    public static String getNamespace( String prefix ) {
        String namespace = NAMESPACES.get( prefix );
        // An unknown prefix throws here instead of producing a QName that would match nothing.
        if( namespace == null ) {
            throw new IllegalArgumentException( "Unknown namespace prefix: " + prefix );
        }
        return namespace;
    }

    /**
     * Selects the child elements with the given name.
     * @param prefix the namespace prefix of the elements
     * @param localName the local name of the elements
     * @param parent the parent node
     * @return the child elements in document order, an empty array if there are none
     */
    public static XmlObject[] selectAll( String prefix, String localName, XmlObject parent ) {
        // For example, selectAll("wp", "inline", parent) matches children in the
        // wordprocessingDrawing namespace named inline; the prefix is resolved first, so an
        // unknown one throws before the parent is touched.
        return parent.selectChildren( new QName( getNamespace( prefix ), localName ) );
    }
}
