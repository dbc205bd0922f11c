// Stand-in for the HTML engine of the maker's platform (no registry serves it): the HTML writer, on Swing's HTMLWriter.
package com.inet.html;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

/**
 * Writes an element of an {@link InetHtmlDocument} as HTML.
 */
public class InetHtmlWriter extends HTMLWriter {

    private static boolean sorted;

    private final Writer out;

    private final StringWriter buffer;

    private boolean inlineMode;

    /**
     * @param sorted true to write the attributes of a tag sorted by name
     */
    public static void setSorted( boolean sorted ) {
        InetHtmlWriter.sorted = sorted;
    }

    /**
     * @param out the target
     * @param element the element to write
     */
    public InetHtmlWriter( Writer out, Element element ) {
        this( out, new StringWriter(), element );
    }

    private InetHtmlWriter( Writer out, StringWriter buffer, Element element ) {
        super( buffer, (HTMLDocument)element.getDocument(), element.getStartOffset(), element.getEndOffset() - element.getStartOffset() );
        this.out = out;
        this.buffer = buffer;
        Object indent = element.getDocument().getProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE );
        if( indent instanceof Integer ) {
            setIndentSpace( (Integer)indent );
        }
    }

    /**
     * @param inlineMode true to write only the content of the body, without the html, head and body tags
     */
    public void setInlineMode( boolean inlineMode ) {
        this.inlineMode = inlineMode;
    }

    @Override
    public void write() throws IOException, BadLocationException {
        super.write();
        String html = buffer.toString();
        if( inlineMode ) {
            int start = html.indexOf( "<body" );
            int end = html.lastIndexOf( "</body>" );
            if( start >= 0 && end > start ) {
                html = html.substring( html.indexOf( '>', start ) + 1, end ).trim();
            }
        }
        out.write( html );
        out.flush();
    }

    @Override
    protected void writeAttributes( AttributeSet attr ) throws IOException {
        if( !sorted ) {
            super.writeAttributes( attr );
            return;
        }
        List<Object> names = new ArrayList<>();
        for( Enumeration<?> e = attr.getAttributeNames(); e.hasMoreElements(); ) {
            names.add( e.nextElement() );
        }
        names.sort( ( a, b ) -> a.toString().compareTo( b.toString() ) );
        SimpleAttributeSet sortedAttr = new SimpleAttributeSet();
        for( Object name : names ) {
            sortedAttr.addAttribute( name, attr.getAttribute( name ) );
        }
        super.writeAttributes( sortedAttr );
    }
}
