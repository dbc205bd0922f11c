package com.inet.report.export;

import com.inet.report.ReportHelper;

import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * A builder that creates a DOM tree containing content of a SAX XML parser.
 */
public class DomTreeBuilder {

    private Document       document;

    /**
     * Open elements of the current capture. The top is the parent of the next started element; an
     * empty stack means no capture is in progress.
     */
    private Stack<Node>    stack = new Stack<>();

    private Node           root;

    /**
     * Constructor.
     */
    public DomTreeBuilder() {
        DocumentBuilderFactory documentBuilderFactory = ReportHelper.getDocumentBuilderFactory();
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
        } catch( ParserConfigurationException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    public void startElement( String uri, String localName, String qName, Attributes attributes ) {
        // Created by qualified name only; the namespace URI and local name are not kept in the
        // tree.
        Object element = document.createElement( qName );
        // The first element started on an empty stack becomes the root; later ones become children
        // of the current top.
        if( stack.isEmpty() ) {
            root = (Node)element;
        } else {
            stack.peek().appendChild( (Node)element );
        }
        Element att = ((Element)element);
        int l = attributes.getLength();
        for( int i = 0; i < l; i++ ) {
            // Attributes are copied by qualified name, so a repeated name keeps the last value.
            att.setAttribute( attributes.getQName( i ), attributes.getValue( i ) );
        }
        stack.push( (Node)element );
    }

    /**
     * @param uri
     * @param localName
     * @param qName
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement( String uri, String localName, String qName ) {
        // An end event with no open element is ignored instead of failing on an empty stack.
        if( !stack.isEmpty() ) {
            stack.pop();
        }
    }

    /**
     * Only text inside a TextData element is kept, as CDATA section.
     * 
     * @param ch
     * @param start
     * @param length
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public void characters( char ch[], int start, int length ) {
        if( !stack.isEmpty() ) {
            String s = new String( ch, start, length );
            Node textNode = stack.peek();
            // Text outside a TextData element is dropped, so whitespace between elements never
            // reaches the tree.
            if( textNode.getNodeName().equals( ReportTag.TextData.name() ) ) {
                NodeList nodeList = textNode.getChildNodes();
                // One text run may arrive in several events; later pieces are appended to the
                // section that the first piece created.
                if( nodeList.getLength() > 0 ) {
                    for( int i = 0; i < nodeList.getLength(); i++ ) {
                        if( nodeList.item( i ) instanceof CDATASection ) {
                            ((CDATASection)nodeList.item( i )).appendData( s );
                        }
                    }
                } else {
                    ((Element)textNode).appendChild( document.createCDATASection( s ) );
                }

            }
        }
    }

    /**
     * Check if there is unfinished tree of nodes in document.
     * 
     * @return true, if there is unfinished tree of nodes.
     */
    public boolean hasOpenElements() {
        return !stack.isEmpty();
    }

    /**
     * Get the root node of the DOM tree.
     * 
     * @return the root node.
     */
    public Node getNode() {
        return root;
    }

    /**
     * Clear the builder's state.
     */
    public void clear() {
        // The document is kept and reused, so nodes from later captures belong to the same
        // document.
        stack.clear();
        root = null;
    }

}
