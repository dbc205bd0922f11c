package com.inet.report.h.source;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLStreamConstants;

/**
 * Reads a xml stream and builds a document model with all nodes.
 * 
 */
abstract class XmlSchemaReader
{
    private Locale locale;

    private XmlReader xmlReader;

    @Nonnull
    private SchemaNode root;

    private SchemaNode current;

    /**
     * Set the Locale used to detect the types of the values.
     * 
     * @param locale the Locale to use.
     */
    public void setLocale( Locale locale )
    {
        this.locale = locale;
    }

    void setReader( @Nonnull XmlReader reader ) throws Exception
    {
        this.xmlReader = reader;
    }

    /**
     * Parse the data until the document ends or {@link #hasMore()} returns <code>false</code>.
     * 
     * @return the root of the Xml document model
     */
    @Nonnull
    SchemaNode parse() throws Exception
    {
        while( true )
        {
            switch( xmlReader.next() )
            {
                case XMLStreamConstants.START_ELEMENT:
                    String localName = xmlReader.getLocalName();
                    // An embedded XML Schema replaces the model root with the one SchemaParser
                    // builds; current is left unchanged.
                    if( "schema".equals( localName ) && "http://www.w3.org/2001/XMLSchema".equals( xmlReader.getNamespaceURI() ) )
                    {
                        //embedded XML schema
                        SchemaParser schemaParser = new SchemaParser( xmlReader, root );
                        schemaParser.parse( locale );
                        root = schemaParser.getRoot();
                        break;
                    }

                    // nested table
                    if( current == null )
                    {
                        // root block
                        root = current = new SchemaNode( localName, locale );
                    }
                    else
                    {
                        current = current.getOrCreateChild( localName );
                    }
                    // Each start of an element counts as a new row for that node's id column.
                    current.incrementId();
                    startElement();

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // endElement runs before moving up, so subclasses still see the closing node
                    // through getCurrent().
                    endElement();
                    current = current.getParent();
                    break;
                case XMLStreamConstants.CHARACTERS:
                    // Text is kept only for leaf nodes; text between the child elements of a node
                    // is ignored.
                    if( current.getChildCount() == 0 )
                    {
                        //its a row value:
                        current.addValue( xmlReader.getText() );
                    }
                    break;

                case XMLStreamConstants.END_DOCUMENT:
                    xmlReader.close();
                    endDocument();
                    return root;
            }
            // Checked after every event, so a walker can end early and return a partly built
            // model.
            if( !hasMore() )
            {
                return root;
            }

        }
    }

    abstract boolean hasMore();

    void startElement()
    {
        // overwrite to do something
    }

    void endElement()
    {
        // overwrite to do something
    }

    void endDocument()
    {
        // overwrite to do something
    }

    /**
     * Get the current node while parsing the document.
     * 
     * @return the current node.
     */
    SchemaNode getCurrent()
    {
        return current;
    }
}
