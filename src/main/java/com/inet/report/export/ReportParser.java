package com.inet.report.export;

import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.StreamUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * A parser for a XML based report file. Each element will be passed to a related {@link ElementHandler}. Elements
 * whose handler requests it are captured as DOM tree.
 */
public class ReportParser extends DefaultHandler {

    private static SAXParserFactory saxParserFactory = ReportHelper.getSaxParserFactory();

    /**
     * While this builder has open elements, every SAX event goes to it instead of to the handlers.
     */
    private DomTreeBuilder          domBuilder       = new DomTreeBuilder();

    /**
     * Open handlers. Entry 0 is the root handler from parseReport; the top one receives the next
     * started element.
     */
    private Stack<StackEntry>       stack            = new Stack<>();

    /**
     * Tags of the open container elements; the top one is passed as context to beginElement and
     * endElement.
     */
    private Stack<ReportTag>        containerStack   = new Stack<>();

    /**
     * True between the start and end of a TextData element, while its characters are collected in
     * textBuffer.
     */
    private boolean                 inText           = false;

    private boolean                 base64           = false;

    private StringBuilder           textBuffer       = new StringBuilder( 1024 );

    private final Map<String, Object> params;

    /**
     * Creates a parser with a new params map.
     */
    public ReportParser() {
        this( null );
    }

    /**
     * Creates a parser.
     * 
     * @param params the map passed to the handlers, or null for a new map
     */
    public ReportParser( Map<String, Object> params ) {
        // A given map is used as is, so the caller sees what the handlers put into it; clear()
        // empties it after each parse.
        this.params = params == null ? new HashMap<>() : params;
    }

    /**
     * Create a new parser.
     * 
     * @return the created instance
     */
    public static ReportParser create() {
        return new ReportParser();
    }

    /**
     * Read a report from byte array.
     * 
     * @param rootBuilder the handler of the root element
     * @param rootElement the root tag of all elements to parse
     * @param data the content
     * @throws ReportException2 if parse is not possible
     */
    public void parseReport( ElementHandler rootBuilder, ReportTag rootElement, byte[] data ) throws ReportException2 {
        // All arguments are required and data must not be empty; otherwise the error carries id
        // 187 and the root tag name, or "null".
        if( rootBuilder != null && rootElement != null && data != null && data.length != 0 ) {
            stack.push( new StackEntry( rootBuilder, rootElement ) );
            parse( data );
        } else {
            String name;
            if( rootElement == null ) {
                name = "null";
            } else {
                name = rootElement.name();
            }
            throw new XmlElementException( name, null, "Initializing parser failed", 187 );
        }
    }

    private void parse( byte[] data ) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream( data );
            InputSource source = new InputSource( input );
            SAXParser parser = createSaxParser();

            // ParserAdapter presents the SAX1 parser as a SAX2 reader, which supplies the
            // localName the handlers use.
            ParserAdapter pa = new ParserAdapter( parser.getParser() );
            pa.setContentHandler( this );
            // Errors and warnings are only logged here; whether parsing stops is up to the parser.
            pa.setErrorHandler( new ErrorHandler() {

                public void warning( SAXParseException exception ) throws SAXException {
                    ReportHelper.warn( exception );
                }

                public void fatalError( SAXParseException exception ) throws SAXException {
                    ReportHelper.error( "fatal" );
                    ReportHelper.error( exception );
                }

                public void error( SAXParseException exception ) throws SAXException {
                    ReportHelper.error( exception );
                }

            } );
            pa.parse( source );
        } catch( Exception e2 ) {
            ReportHelper.printStackTrace( e2 );
            sendWarning( "Report file corrupt!\n" + e2.getMessage() );
        } finally {
            // Runs after success too, so the params map is always empty once parseReport returns.
            clear();
        }
    }

    private void sendWarning( String msg ) {
        // Only a root handler that is a ReportEngine receives warnings; it gets null attributes
        // and null params.
        if( stack.size() > 0 && stack.get( 0 ).handler instanceof ReportEngine ) {
            try {
                ElementHandler element = stack.get( 0 ).handler.beginElement( null, ReportTag.Warning.name(), null, null );
                element.handleText( msg, null );
            } catch( XmlElementException e ) {
                ReportHelper.printStackTrace( e );
            }
        }
    }

    /**
     * Creates the SAX parser used for reading.
     * 
     * @return a new SAX parser
     * @throws SAXException if the parser could not be created
     * @throws ParserConfigurationException if the parser could not be created
     */
    protected SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
        return saxParserFactory.newSAXParser();
    }

    /**
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     * @throws SAXException if a handler failed to create the element
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
        try {
            // Inside a captured element, nested elements go to the DOM builder and never reach the
            // handlers.
            if( domBuilder.hasOpenElements() ) {
                domBuilder.startElement( uri, localName, qName, attributes );
            } else {
                ElementHandler element = null;
                ReportTag reportType = ReportTag.ofName( localName );
                // TextData gets no handler or stack entry; its text goes to the handler on top of
                // the stack.
                inText = reportType == ReportTag.TextData;
                if( inText ) {
                    textBuffer.setLength( 0 );
                    // Only the exact value "true" turns on decoding.
                    base64 = "true".equals( attributes.getValue( "base64" ) );
                    return;
                }
                element = stack.peek().handler.beginElement( currentContainer(), localName, attributes, params );
                // A null handler skips only this element; its children still go to the current top
                // handler.
                if( element != null ) {
                    stack.push( new StackEntry( element, reportType ) );
                    // The capture starts with this element, so the captured tree's root is this
                    // element and the tree goes to this handler.
                    if( element.isDomCapture() ) {
                        domBuilder.startElement( uri, localName, qName, attributes );
                    }
                } else if( reportType == stack.peek().kind ) {
                    stack.peek().skipped++;
                }
                // A container is pushed even when its handler returned null, so its tag stays the
                // context for its children.
                if( reportType != null && reportType.isContainer() ) {
                    containerStack.push( reportType );
                }
            }
        } catch( XmlElementException e ) {
            // Handler failures abort the parse; any other exception only becomes a warning, and
            // parsing goes on.
            throw new SAXException( e );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
            sendWarning( "Problem while reading report! Error: '" + e.toString() + "'" );
        }
    }

    private ReportTag currentContainer() {
        ReportTag currentContainer = null;
        if( !containerStack.isEmpty() ) {
            currentContainer = containerStack.peek();
        }
        return currentContainer;
    }

    /**
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException if a handler failed to finish the element
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
        try {
            if( domBuilder.hasOpenElements() ) {
                domBuilder.endElement( uri, localName, qName );
                if( !domBuilder.hasOpenElements() ) {
                    // The end of the captured root pops its handler and hands over the whole tree;
                    // that handler's endElement is not called.
                    if( !containerStack.isEmpty() && ReportTag.ofName( localName ) == containerStack.peek() ) {
                        containerStack.pop();
                    }
                    stack.pop().handler.handleNode( domBuilder.getNode(), params );
                }
            } else {
                if( ReportTag.TextData.name().equals( localName ) ) {
                    inText = false;
                    ElementHandler element = stack.peek().handler;
                    String text = textBuffer.toString();
                    if( base64 ) {
                        // The decoded bytes are read as UTF-8.
                        text = new String( StreamUtils.decode( text ), "utf8" );
                    }
                    element.handleText( text, params );
                    return;
                }
                ReportTag reportType = ReportTag.ofName( localName );
                StackEntry element = stack.peek();
                // The container is popped before endElement, so the handler sees the enclosing
                // container, not the one that is closing.
                if( !containerStack.isEmpty() && reportType == containerStack.peek() ) {
                    containerStack.pop();
                }
                if( reportType != ReportTag.Unknown ) {
                    element.handler.endElement( currentContainer(), localName, params );
                    // An entry is popped only at the end of its own element; ends of skipped
                    // children leave the stack unchanged.
                    if( reportType == element.kind ) {
                        if( element.skipped > 0 ) {
                            element.skipped--;
                        } else {
                            stack.pop();
                        }
                    }
                }
            }
        } catch( XmlElementException e ) {
            throw new SAXException( e );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
            sendWarning( "Problem while reading report! Error: '" + e.toString() + "'" );
        }
    }

    /**
     * @param ch
     * @param start
     * @param length
     * @throws SAXException never thrown here
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters( char ch[], int start, int length ) throws SAXException {
        if( domBuilder.hasOpenElements() ) {
            domBuilder.characters( ch, start, length );
        } else if( inText ) {
            textBuffer.append( ch, start, length );
        }
    }

    /**
     * @return the params
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Resets the parser state and clears the params.
     */
    public void clear() {
        inText = false;
        stack.clear();
        domBuilder.clear();
        containerStack.clear();
        textBuffer.setLength( 0 );
        params.clear();
    }

    /**
     * Set the dom builder.
     * 
     * @param domBuilder The {@link DomTreeBuilder} to set
     */
    void setDomBuilder( DomTreeBuilder domBuilder ) {
        this.domBuilder = domBuilder;
    }

    /**
     * @return the stack of open handlers
     */
    Stack<StackEntry> getStack() {
        return stack;
    }

    /**
     * Pairs a handler with the tag it was pushed for, so an element's own end can be told apart
     * from the end of a skipped child.
     */
    static class StackEntry {

        private ElementHandler handler;

        private ReportTag      kind;

        private int            skipped;

        StackEntry( ElementHandler handler, ReportTag kind ) {
            this.handler = handler;
            this.kind = kind;
        }
    }
}
