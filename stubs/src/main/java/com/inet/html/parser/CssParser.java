// Stand-in for the HTML engine of the maker's platform (no registry serves it): the CSS parser, on Swing's StyleSheet.
package com.inet.html.parser;

import com.inet.html.css.Styles;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

/**
 * Reads CSS rules into {@link Styles}.
 */
public class CssParser {

    private final String css;

    private final Styles styles;

    private final URL base;

    /**
     * @param css the rules
     * @param styles the target
     * @param base the URL that relative URLs of the rules refer to, or null
     * @param fromDocument a flag of the maker's parser that the stand-in does not need
     * @param strict a flag of the maker's parser that the stand-in does not need
     */
    public CssParser( String css, Styles styles, URL base, boolean fromDocument, boolean strict ) {
        this.css = css;
        this.styles = styles;
        this.base = base;
    }

    /**
     * Adds the rules to the styles.
     * @throws IOException if reading fails
     */
    public void parse() throws IOException {
        styles.loadRules( new StringReader( css ), base );
    }
}
