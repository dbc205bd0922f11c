// Stand-in for the PDF library's class com.sun.pdfview.action.PDFAction; the objects are read by Apache PDFBox.
package com.sun.pdfview.action;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.error.PDFParseException;

/**
 * An action of a link or other annotation. GoTo and URI actions are read.
 */
public class PDFAction
{
    private final String type;

    /**
     * @param type the action type, the /S entry
     */
    protected PDFAction( String type )
    {
        this.type = type;
    }

    /**
     * @param obj the action dictionary
     * @param root the document catalog
     * @return the action, or null for other action types
     * @throws PDFParseException if the action cannot be read
     */
    public static PDFAction getAction( PDFObject obj, PDFObject root ) throws PDFParseException
    {
        PDFObject s = obj.getDictRef( "S" );
        String type = s == null ? null : s.getStringValue();
        if( "URI".equals( type ) )
        {
            PDFObject uri = obj.getDictRef( "URI" );
            return new UriAction( uri == null ? "" : uri.getStringValue() );
        }
        return "GoTo".equals( type ) ? new PDFAction( type ) : null;
    }

    /**
     * @return the action type, "GoTo" or "URI"
     */
    public String getType()
    {
        return type;
    }
}
