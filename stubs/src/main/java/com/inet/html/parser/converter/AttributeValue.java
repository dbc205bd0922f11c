// Stand-in for the HTML engine of the maker's platform (no registry serves it): keyword values of CSS attributes.
package com.inet.html.parser.converter;

/**
 * Keyword values of CSS attributes.
 */
public enum AttributeValue {
    /** The value of the parent element. */
    INHERIT
}
