// Stand-in for the HTML engine of the maker's platform (no registry serves it): the HTML document, on Swing's HTMLDocument.
package com.inet.html;

import javax.swing.text.html.HTMLDocument;

/**
 * An HTML document.
 */
public class InetHtmlDocument extends HTMLDocument {

    /**
     * Creates an empty document.
     */
    public InetHtmlDocument() {
        super();
    }
}
