package com.inet.report.h.source;

/**
 * Walks through the XML and counts the end tags of elements that have children.
 * 
 */
public class ElementCountingWalker extends XmlSchemaReader
{
    private int elementCount;

    /**
     * {@inheritDoc}
     */
    @Override
    void endElement()
    {
        // Leaf end tags are not counted, so leaf values never advance the limit.
        if( getCurrent().getChildCount() > 0 )
        {
            //count elements that have children
            elementCount++;
        }
    }

    /**
     * Continue until 1000 element tags (end tags) have been processed.
     * 
     * @return <code>true</code> while fewer than 1000 end tags were counted
     */
    @Override
    boolean hasMore()
    {
        return elementCount < 1000;
    }


}
