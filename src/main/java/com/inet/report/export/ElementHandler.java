package com.inet.report.export;

import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Handler for the elements read by {@link ReportParser}.
 * <p>
 * {@link #beginElement(ReportTag, String, Attributes, Map)} returns the handler for the started element. This handler
 * then receives the text of the element and the {@link #endElement(ReportTag, String, Map)} calls, or, if
 * {@link #isDomCapture()} returns true, the captured DOM node of the element.
 */
public interface ElementHandler {

    /**
     * Begins a new element with the given name.
     * 
     * @param tag the tag of the innermost open container element, or null.
     * @param uri the local name of the element.
     * @param attributes the attributes of the element.
     * @param params the map shared by the parser for the whole parsing.
     * @return the handler of the element, or null to skip the element.
     * @throws XmlElementException if the element could not be created.
     */
    ElementHandler beginElement( ReportTag tag, String uri, Attributes attributes, Map<String, Object> params )
            throws XmlElementException;

    /**
     * Handles the text of a {@link ReportTag#TextData} element. Base64 encoded text has already been decoded.
     * 
     * @param text the content of the text element.
     * @param params the map shared by the parser for the whole parsing.
     */
    public void handleText( String text, Map<String, Object> params );

    /**
     * Called at the end of an element.
     * 
     * @param tag the tag of the innermost open container element, or null.
     * @param uri the local name of the element.
     * @param params the map shared by the parser for the whole parsing.
     * @throws XmlElementException if the element could not be finished.
     */
    public void endElement( ReportTag tag, String uri, Map<String, Object> params ) throws XmlElementException;

    /**
     * 
     * @return true if the element requires a node from the xml reader.
     * @see #handleNode(Node, Map)
     */
    public boolean isDomCapture();

    /**
     * Handle the node from xml reader.
     * 
     * @param node the root of the captured DOM tree of an element.
     * @param params the map shared by the parser for the whole parsing.
     * @throws XmlElementException if creating the element from node failed.
     * @see #isDomCapture()
     */
    public void handleNode( Node node, Map<String, Object> params ) throws XmlElementException;
}
