/*
 * Adapts a StAX XMLStreamReader to the XmlReader interface over an InputStream that the instance
 * owns from construction until close. Each query forwards to the cursor, whose position only next
 * moves.
 */
package com.inet.report.h.source;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Read the XML stream with StAX.
 */
public class StaxXmlReader implements XmlReader
{
    /**
     * The stream handed to the constructor, kept so that close can release it.
     */
    private InputStream stream;

    private XMLStreamReader parser;

    /**
     * Create a new reader
     * 
     * @param is the XML input stream
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     */
    StaxXmlReader( @Nonnull InputStream is ) throws XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Coalescing delivers adjacent character data, CDATA and entity text as one text event, so
        // getText returns the whole text of an element.
        factory.setProperty( XMLInputFactory.IS_COALESCING, Boolean.TRUE );
        // do not resolve external entities of the read document
        factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
        parser = factory.createXMLStreamReader( is );
        stream = is;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws XMLStreamException
     */
    @Override
    public int next() throws XMLStreamException
    {
        return parser.next();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalName()
    {
        return parser.getLocalName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getPrefix()
    {
        return parser.getPrefix();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText()
    {
        return parser.getText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws XMLStreamException, IOException
    {
        // Closing the StAX reader does not close the stream it reads, so the stream is closed
        // separately afterwards.
        parser.close();
        stream.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAttributeValue( String string )
    {
        // A null namespace URI makes StAX match the attribute by local name alone.
        return parser.getAttributeValue( null, string );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNamespaceURI()
    {
        return parser.getNamespaceURI();
    }
}
