// Stand-in for the PDF library's class com.sun.pdfview.action.UriAction; the objects are read by Apache PDFBox.
package com.sun.pdfview.action;

/**
 * An action that opens an URI.
 */
public class UriAction extends PDFAction
{
    private final String destination;

    UriAction( String destination )
    {
        super( "URI" );
        this.destination = destination;
    }

    /**
     * @return the URI as written in the file
     */
    public String getDestination()
    {
        return destination;
    }
}
