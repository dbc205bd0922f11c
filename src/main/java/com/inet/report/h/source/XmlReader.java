package com.inet.report.h.source;

/**
 * Read a stream of XML content as events form a cursor
 */
interface XmlReader
{
    /**
     * Advances to the next event and returns its type.
     */
    public int next() throws Exception;

    /**
     * @see {@link XMLStreamReader#getLocalName()}
     */
    public String getLocalName();

    /**
     * @see {@link XMLStreamReader#getPrefix()}
     */
    public Object getPrefix();

    /**
     * @see {@link XMLStreamReader#getText()}
     */
    public String getText();

    /**
     * @see {@link XMLStreamReader#close()}
     */
    public void close() throws Exception;

    /**
     * @see {@link XMLStreamReader#getAttributeValue(String, String)}
     */
    public String getAttributeValue(String string);

    /**
     * @see {@link XMLStreamReader#getNamespaceURI()}
     */
    public String getNamespaceURI();
}
