// Stand-in for the HTML engine of the maker's platform (no registry serves it): the HTML tags and attributes of Swing.
package com.inet.html.css;

/**
 * The HTML tags and attributes; the same constants as Swing's {@link javax.swing.text.html.HTML}.
 */
public class HTML extends javax.swing.text.html.HTML {
}
