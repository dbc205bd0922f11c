/*
 * Inserts the given tags around each case-insensitive occurrence of a word in the text runs of an
 * HTML page. It walks the page from the body tag onward, copies tags and entities through
 * unchanged and only searches the text between them. A word broken by an entity or a tag is not
 * matched.
 */
package com.inet.help.swing;

import java.util.Locale;

/**
 * Marks the occurrences of a word in the text of an HTML page, leaving tags and entities untouched.
 */
public class HtmlContentHighlighter {

    /**
     * @param html the page
     * @param token the word to mark, case is ignored
     * @param openingTag inserted before each occurrence
     * @param closingTag inserted after each occurrence
     * @return the page with the marks
     */
    public String highlightHtml( String html, String token, String openingTag, String closingTag ) {
        if( token == null || token.isEmpty() ) {
            // An empty or null token returns the page unchanged.
            return html;
        }
        String lowerToken = token.toLowerCase( Locale.ROOT );
        StringBuilder result = new StringBuilder( html.length() );
        // Everything before "<body" is copied as is, so the head and its title are never marked;
        // when no body tag is found the whole page is scanned.
        int bodyStart = html.toLowerCase( Locale.ROOT ).indexOf( "<body" );
        int i = 0;
        if( bodyStart > 0 ) {
            result.append( html, 0, bodyStart );
            i = bodyStart;
        }
        while( i < html.length() ) {
            char c = html.charAt( i );
            int end;
            if( c == '<' || c == '&' ) {
                // A tag runs to the next '>' and an entity to the next ';'; when there is none,
                // the rest of the page is copied as is.
                end = html.indexOf( c == '<' ? '>' : ';', i );
                end = end < 0 ? html.length() : end + 1;
                result.append( html, i, end );
            } else {
                end = i;
                // A text run ends at the next '<' or '&', so the search never reaches into markup.
                while( end < html.length() && html.charAt( end ) != '<' && html.charAt( end ) != '&' ) {
                    end++;
                }
                String text = html.substring( i, end );
                String lowerText = text.toLowerCase( Locale.ROOT );
                int from = 0;
                // Hits do not overlap, because the next search starts after the previous hit: in
                // "aaa" the token "aa" is marked once, at the start.
                for( int hit = lowerText.indexOf( lowerToken ); hit >= 0; hit = lowerText.indexOf( lowerToken, from ) ) {
                    // The text is copied from the original, so a hit keeps its case inside the
                    // tags.
                    result.append( text, from, hit ).append( openingTag ).append( text, hit, hit + token.length() ).append( closingTag );
                    from = hit + token.length();
                }
                result.append( text, from, text.length() );
            }
            i = end;
        }
        return result.toString();
    }
}
