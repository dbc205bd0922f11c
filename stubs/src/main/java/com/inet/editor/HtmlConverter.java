// Stand-in for the HTML editor component of the maker's platform (no registry serves it): HTML to plain text.
package com.inet.editor;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Converts HTML to plain text.
 */
public class HtmlConverter {

    /**
     * Returns the text of the HTML; block and break elements become line breaks.
     * @param html the HTML
     * @return the plain text
     */
    public static String html2text( String html ) {
        StringBuilder text = new StringBuilder();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            @Override
            public void handleText( char[] data, int pos ) {
                text.append( data );
            }

            @Override
            public void handleStartTag( HTML.Tag tag, MutableAttributeSet attributes, int pos ) {
                handleSimpleTag( tag, attributes, pos );
            }

            @Override
            public void handleSimpleTag( HTML.Tag tag, MutableAttributeSet attributes, int pos ) {
                if( tag.breaksFlow() && text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' ) {
                    text.append( '\n' );
                }
            }
        };
        try {
            new ParserDelegator().parse( new StringReader( html ), callback, true );
        } catch( IOException e ) {
            // a StringReader does not fail
        }
        return text.toString();
    }
}
