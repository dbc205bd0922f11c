// Stand-in for the HTML engine of the maker's platform (no registry serves it): the HTML document, on Swing's HTMLDocument.
package com.inet.html;

import java.awt.Font;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML document.
 */
public class InetHtmlDocument extends HTMLDocument {

    /** Property key of the {@link InetHtmlConfiguration}. */
    public static final String PROPERTY_CONFIGURATION = "inet.configuration";

    /** Property key of the line break mode. */
    public static final String PROPERTY_BREAK_MODE = "inet.breakMode";

    /** Break mode: lines break between words. */
    public static final String BREAK_MODE_WORDBREAK = "wordbreak";

    /** Property key of the default font, an attribute set of CSS attributes that apply to the body. */
    public static final String PROPERTY_DEFAULT_FONT = "inet.defaultFont";

    /** Property key of a style sheet that is added to the styles of the document. */
    public static final String PROPERTY_PERSISTENT_STYLES = "inet.persistentStyles";

    /** Property key of the CSS media type. */
    public static final String PROPERTY_MEDIA = "inet.media";

    /** Property key of the indentation that the writer uses. */
    public static final String PROPERTY_INDENT_SPACE = "inet.indentSpace";

    private InetHtmlFontFactory fontFactory;

    /**
     * Creates an empty document. Like an empty document of the maker, it holds one line break, which callers remove
     * before they read content into it.
     */
    public InetHtmlDocument() {
        super();
        try {
            insertString( 0, "\n", null );
        } catch( BadLocationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Creates an empty document with the given styles.
     * @param styles the styles
     */
    public InetHtmlDocument( StyleSheet styles ) {
        super( styles );
    }

    /**
     * Sets a property of the document.
     * @param key the key, one of the PROPERTY constants
     * @param value the value
     */
    public void setDocumentProperty( String key, Object value ) {
        putProperty( key, value );
    }

    /**
     * Reads HTML into the document; the default font and the persistent styles are applied first.
     * @param in the HTML
     * @param pos the position to insert at
     * @throws IOException if reading fails
     * @throws BadLocationException if the position is invalid
     */
    public void parse( Reader in, int pos ) throws IOException, BadLocationException {
        Object styles = getProperty( PROPERTY_PERSISTENT_STYLES );
        if( styles instanceof StyleSheet ) {
            getStyleSheet().addStyleSheet( (StyleSheet)styles );
        }
        Object font = getProperty( PROPERTY_DEFAULT_FONT );
        if( font instanceof AttributeSet ) {
            AttributeSet attributes = (AttributeSet)font;
            StringBuilder rule = new StringBuilder( "body {" );
            for( Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements(); ) {
                Object name = names.nextElement();
                if( name instanceof CSS.Attribute ) {
                    rule.append( name ).append( ':' ).append( attributes.getAttribute( name ) ).append( ';' );
                }
            }
            getStyleSheet().addRule( rule.append( '}' ).toString() );
        }
        new HTMLEditorKit().read( in, this, pos );
    }

    /**
     * Sets the factory of the fonts the text is measured and painted with.
     * @param fontFactory the factory or null for the fonts of Java
     */
    void setFontFactory( InetHtmlFontFactory fontFactory ) {
        this.fontFactory = fontFactory;
    }

    @Override
    public Font getFont( AttributeSet attr ) {
        Font font = super.getFont( attr );
        return fontFactory == null ? font : fontFactory.getFont( font.getFamily(), font.getStyle(), font.getSize2D(), null );
    }
}
