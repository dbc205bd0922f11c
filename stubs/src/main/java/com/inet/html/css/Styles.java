// Stand-in for the HTML engine of the maker's platform (no registry serves it): a named style sheet, on Swing's StyleSheet.
package com.inet.html.css;

import javax.swing.text.html.StyleSheet;

/**
 * A named set of CSS rules.
 */
public class Styles extends StyleSheet {

    private final String name;

    /**
     * @param name the name of the styles
     */
    public Styles( String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
