// Stand-in for the HTML engine of the maker's platform (no registry serves it): the editor kit, on Swing's HTMLEditorKit.
package com.inet.html;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * The editor kit for HTML; its documents are {@link InetHtmlDocument}s.
 */
public class InetHtmlEditorKit extends HTMLEditorKit {

    @Override
    public Document createDefaultDocument() {
        StyleSheet styles = new StyleSheet();
        styles.addStyleSheet( getStyleSheet() );
        InetHtmlDocument doc = new InetHtmlDocument( styles );
        doc.setParser( getParser() );
        doc.setAsynchronousLoadPriority( 4 );
        doc.setTokenThreshold( 100 );
        return doc;
    }
}
