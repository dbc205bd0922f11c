// Stand-in for the HTML engine of the maker's platform (no registry serves it): the value of the CSS attribute font-size.
package com.inet.html.parser.converter;

/**
 * A font size in points; its string form is the CSS value.
 */
public class FontSize {

    private final int size;

    /**
     * @param size the size in points
     */
    public FontSize( int size ) {
        this.size = size;
    }

    @Override
    public String toString() {
        return size + "pt";
    }
}
