/*
 * Scans an HTML string with a single cursor, idx, that every method moves forward. The caller
 * alternates readText and readTag, then calls nextAttribute in a loop until ATTRIBUTES_END,
 * reading each value with one of the read*Value methods or leaving it for the next nextAttribute
 * to skip. valuePending ties a name to its value: nextAttribute sets it after an '=', the value
 * readers clear it, and readTag and skipTagEnd reset it. Comments, declarations and scripts are
 * reported by code and passed over by the matching skip method.
 */
package com.inet.report.font;

import com.inet.lib.layout2.ColorUtils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the HTML text of a rich text element for {@link RichTextRenderer}: text runs, tags with their codes and the
 * values of their attributes. The codes are those the renderer switches on.
 */
final class TagParser {

    /** Code of an attribute list end. */
    static final short ATTRIBUTES_END = 100;

    /**
     * Maps a lower-case tag name to its code; several names share a code, as span, body and html
     * all give 1, and head, title and style give 60.
     */
    private static final HashMap<String, Short> TAGS = new HashMap<>();

    /**
     * Maps an attribute name to a code from 101 upward in array order, so face is 101 and height
     * 110, just above ATTRIBUTES_END.
     */
    private static final HashMap<String, Short> ATTRIBUTES = new HashMap<>();

    /**
     * Named character references, without '&' and ';'; the names are case-sensitive, so auml and
     * Auml differ.
     */
    private static final HashMap<String, Character> ENTITIES = new HashMap<>();

    /**
     * Color names, looked up after lower-casing the value; any other value is parsed as hex.
     */
    private static final HashMap<String, Color> COLORS = new HashMap<>();

    static {
        Object[] tags = { "span", 1, "body", 1, "html", 1, "b", 2, "strong", 3, "i", 4, "em", 9, "cite", 18, "var", 20,
                        "dfn", 21, "address", 22, "u", 5, "ins", 12, "s", 6, "strike", 7, "del", 13, "font", 8, "big",
                        10, "small", 11, "tt", 14, "code", 15, "kbd", 16, "samp", 17, "pre", 19, "p", 26, "div", 28,
                        "br", 29, "ol", 30, "ul", 31, "dir", 32, "menu", 33, "dl", 34, "li", 35, "img", 40, "head", 60,
                        "title", 60, "style", 60, "script", 61, "h1", 101, "h2", 102, "h3", 103, "h4", 104, "h5", 105,
                        "h6", 106 };
        for( int i = 0; i < tags.length; i += 2 ) {
            // The array holds Integer values, which are unboxed and narrowed to Short for the map.
            TAGS.put( (String)tags[i], (short)(int)(Integer)tags[i + 1] );
        }
        String[] attributes = { "face", "color", "size", "align", "type", "start", "value", "src", "width", "height" };
        for( int i = 0; i < attributes.length; i++ ) {
            ATTRIBUTES.put( attributes[i], (short)(101 + i) );
        }
        Object[] entities = { "amp", '&', "lt", '<', "gt", '>', "quot", '"', "apos", '\'', "nbsp", '\u00a0', "copy",
                        '\u00a9', "reg", '\u00ae', "euro", '\u20ac', "auml", '\u00e4', "ouml", '\u00f6', "uuml",
                        '\u00fc', "Auml", '\u00c4', "Ouml", '\u00d6', "Uuml", '\u00dc', "szlig", '\u00df', "bull",
                        '\u2022', "middot", '\u00b7', "ndash", '\u2013', "mdash", '\u2014', "hellip", '\u2026' };
        for( int i = 0; i < entities.length; i += 2 ) {
            ENTITIES.put( (String)entities[i], (Character)entities[i + 1] );
        }
        Object[] colors = { "black", Color.BLACK, "white", Color.WHITE, "red", Color.RED, "green", new Color( 0x008000 ),
                        "lime", Color.GREEN, "blue", Color.BLUE, "yellow", Color.YELLOW, "gray", Color.GRAY, "grey",
                        Color.GRAY, "silver", new Color( 0xC0C0C0 ), "maroon", new Color( 0x800000 ), "navy",
                        new Color( 0x000080 ), "olive", new Color( 0x808000 ), "purple", new Color( 0x800080 ), "teal",
                        new Color( 0x008080 ), "aqua", Color.CYAN, "fuchsia", Color.MAGENTA, "orange",
                        new Color( 0xFFA500 ) };
        for( int i = 0; i < colors.length; i += 2 ) {
            COLORS.put( (String)colors[i], (Color)colors[i + 1] );
        }
    }

    private final String text;

    /**
     * The read position.
     */
    int idx;

    /**
     * True after an attribute name that is followed by '=' and a value not read yet.
     */
    private boolean valuePending;

    /**
     * @param text the HTML text
     */
    TagParser( String text ) {
        // A null input becomes an empty string, so it reads as already at the end.
        this.text = text == null ? "" : text;
    }

    /**
     * @return true if all input is read
     */
    boolean eof() {
        return idx >= text.length();
    }

    /**
     * Reads the text up to the next tag, with its character references resolved.
     * @param pre true inside preformatted text: white space is kept
     * @param atWordStart true if a word starts here, so leading white space is dropped
     * @param endsWithSpace true if the text before ends with a space, so leading white space is dropped
     * @return the text, or null if a tag or the end follows
     */
    String readText( boolean pre, boolean atWordStart, boolean endsWithSpace ) {
        StringBuilder sb = new StringBuilder();
        // space starts true when leading white space must be dropped; outside pre every later run
        // of white space collapses to one blank, e.g. "a \n b" becomes "a b".
        boolean space = !pre && ( atWordStart || endsWithSpace );
        while( idx < text.length() && text.charAt( idx ) != '<' ) {
            char c = text.charAt( idx++ );
            if( c == '&' ) {
                c = readEntity();
            } else if( !pre && Character.isWhitespace( c ) ) {
                // The first blank of a run emits one ' ', and continue keeps space true so the
                // rest of the run is dropped; a reference that resolves to a space skips this
                // branch and is kept.
                if( !space ) {
                    sb.append( ' ' );
                }
                space = true;
                continue;
            }
            space = false;
            sb.append( c );
        }
        // Returns null rather than empty text when nothing was appended, e.g. when only dropped
        // white space stood before the tag.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Resolves a character reference whose '&amp;' was read.
     * @return the character; an unknown reference gives the '&amp;' and is read on as text
     */
    private char readEntity() {
        // idx is just past the '&'; the name must be 1 to 10 chars long before the next ';', so a
        // ';' farther away leaves the '&' as plain text.
        int end = text.indexOf( ';', idx );
        if( end > idx && end - idx <= 10 ) {
            String name = text.substring( idx, end );
            Character c = null;
            try {
                if( name.startsWith( "#x" ) || name.startsWith( "#X" ) ) {
                    // Hex and decimal references are cast to char; digits that do not parse leave
                    // c null.
                    c = (char)Integer.parseInt( name.substring( 2 ), 16 );
                } else if( name.startsWith( "#" ) ) {
                    c = (char)Integer.parseInt( name.substring( 1 ) );
                } else {
                    c = ENTITIES.get( name );
                }
            } catch( NumberFormatException e ) {
                // not a reference
            }
            // Only a resolved reference consumes the name and its ';'; otherwise idx stays after
            // the '&' and the name is read again as text.
            if( c != null ) {
                idx = end + 1;
                return c;
            }
        }
        return '&';
    }

    /**
     * Reads a tag up to the end of its name; its attributes follow.
     * @param closing returns at index 0 whether it is a closing tag
     * @param pre true inside preformatted text
     * @return the code of the tag, 0 for an unknown tag, -1 at the end of the input, 62 for a comment and 63 for a
     *         declaration or processing instruction
     */
    short readTag( boolean[] closing, boolean pre ) {
        closing[0] = false;
        valuePending = false;
        // Text before the next '<' is passed over unread, so a caller that needs it calls readText
        // first.
        while( idx < text.length() && text.charAt( idx ) != '<' ) {
            idx++;
        }
        if( idx >= text.length() ) {
            return -1;
        }
        idx++;
        // For a comment idx stays on "!--", and skipComment then moves past "-->".
        if( text.startsWith( "!--", idx ) ) {
            return 62;
        }
        // Any other "<!" and "<?" give 63, with idx left on that char for skipDeclaration.
        if( idx < text.length() && ( text.charAt( idx ) == '!' || text.charAt( idx ) == '?' ) ) {
            return 63;
        }
        if( idx < text.length() && text.charAt( idx ) == '/' ) {
            closing[0] = true;
            idx++;
        }
        int start = idx;
        // The name ends at the first char that is neither letter nor digit, e.g. "<h1 class" reads
        // h1 and leaves idx on the blank before the attributes.
        while( idx < text.length() && Character.isLetterOrDigit( text.charAt( idx ) ) ) {
            idx++;
        }
        // The root locale keeps lower-casing independent of the default locale, so "B" and "b"
        // match alike.
        Short code = TAGS.get( text.substring( start, idx ).toLowerCase( Locale.ROOT ) );
        return code == null ? 0 : code;
    }

    /**
     * Skips the rest of the current tag, up to and including its '&gt;'.
     */
    void skipTagEnd() {
        valuePending = false;
        skipPast( ">" );
    }

    /**
     * Moves to the '&lt;' of the next tag or to the end.
     */
    void skipToNextTag() {
        int next = text.indexOf( '<', idx );
        idx = next < 0 ? text.length() : next;
    }

    /**
     * Skips a script up to and including its closing tag.
     */
    void skipScript() {
        // Searches a lower-cased copy so that "</SCRIPT>" is found too; without a closing tag the
        // rest of the input is skipped.
        int end = text.toLowerCase( Locale.ROOT ).indexOf( "</script", idx );
        idx = end < 0 ? text.length() : end;
        skipPast( ">" );
    }

    /**
     * Skips a comment up to and including its '--&gt;'.
     */
    void skipComment() {
        skipPast( "-->" );
    }

    /**
     * Skips a declaration or processing instruction up to and including its '&gt;'.
     */
    void skipDeclaration() {
        skipPast( ">" );
    }

    private void skipPast( String end ) {
        int pos = text.indexOf( end, idx );
        // A missing end marker moves idx to the end of the input, so eof() then holds.
        idx = pos < 0 ? text.length() : pos + end.length();
    }

    private void skipBlanks() {
        while( idx < text.length() && Character.isWhitespace( text.charAt( idx ) ) ) {
            idx++;
        }
    }

    /**
     * Reads the name of the next attribute of the current tag.
     * @return the code of the attribute, 0 for an unknown one, {@link #ATTRIBUTES_END} at the end of the tag (which is
     *         then read)
     */
    short nextAttribute() {
        // Any value the caller did not read is skipped first, so the next name is never read from
        // inside a value.
        skipAttributeValue();
        skipBlanks();
        // The '/' of a self-closing tag such as "<br/>" is passed over before the test for '>'.
        if( idx < text.length() && text.charAt( idx ) == '/' ) {
            idx++;
            skipBlanks();
        }
        // The end of the input also ends the tag; min keeps idx from passing the length when no
        // '>' is there.
        if( idx >= text.length() || text.charAt( idx ) == '>' ) {
            idx = Math.min( idx + 1, text.length() );
            return ATTRIBUTES_END;
        }
        int start = idx;
        // The name stops at white space, '=', '>' or '/'.
        while( idx < text.length() && !Character.isWhitespace( text.charAt( idx ) ) && "=>/".indexOf( text.charAt( idx ) ) < 0 ) {
            idx++;
        }
        String name = text.substring( start, idx ).toLowerCase( Locale.ROOT );
        skipBlanks();
        // Only a following '=' marks a value; a bare name such as nowrap leaves valuePending
        // false, so the value readers return empty text.
        if( idx < text.length() && text.charAt( idx ) == '=' ) {
            idx++;
            skipBlanks();
            valuePending = true;
        }
        Short code = ATTRIBUTES.get( name );
        return code == null ? 0 : code;
    }

    /**
     * Reads the value of the current attribute.
     * @param resolve true to resolve character references
     * @return the value, empty if the attribute has none
     */
    String readStringValue( boolean resolve ) {
        // Without a pending value nothing moves, so a second call returns empty text.
        if( !valuePending ) {
            return "";
        }
        valuePending = false;
        int start;
        int end;
        // Gives 0 at the end of the input, which takes the unquoted branch and yields an empty
        // value.
        char quote = idx < text.length() ? text.charAt( idx ) : 0;
        if( quote == '"' || quote == '\'' ) {
            start = idx + 1;
            end = text.indexOf( quote, start );
            // An unclosed quote takes the value up to the end of the input.
            if( end < 0 ) {
                end = text.length();
            }
            // Moves past the closing quote; min keeps idx within the length when the quote was
            // missing.
            idx = Math.min( end + 1, text.length() );
        } else {
            start = idx;
            // An unquoted value stops at white space or '>', e.g. size=3> gives "3".
            while( idx < text.length() && !Character.isWhitespace( text.charAt( idx ) ) && text.charAt( idx ) != '>' ) {
                idx++;
            }
            end = idx;
        }
        String value = text.substring( start, end );
        if( resolve && value.indexOf( '&' ) >= 0 ) {
            // A fresh parser in pre mode resolves the references while keeping the blanks as
            // written.
            return new TagParser( value ).readText( true, false, false );
        }
        return value;
    }

    /**
     * Skips the value of the current attribute, if it has one.
     */
    void skipAttributeValue() {
        readStringValue( false );
    }

    /**
     * @return the leading number of the value, for example 20 for "20px"
     * @throws NumberFormatException if the value starts with no number
     */
    int readIntValue() {
        String value = readStringValue( false ).trim();
        int end = 0;
        // Reads digits, with '-' allowed only at index 0, so "20px" gives "20" and "-5" gives
        // "-5".
        while( end < value.length() && ( Character.isDigit( value.charAt( end ) ) || ( end == 0 && value.charAt( 0 ) == '-' ) ) ) {
            end++;
        }
        // An empty prefix, as for "auto" or an empty value, makes parseInt throw.
        return Integer.parseInt( value.substring( 0, end ) );
    }

    /**
     * @return the color value as packed color; black for a value that is no color
     */
    int readColorValue() {
        String value = readStringValue( false ).trim().toLowerCase( Locale.ROOT );
        Color color = COLORS.get( value );
        if( color == null ) {
            String hex = value.startsWith( "#" ) ? value.substring( 1 ) : value;
            // Three-digit shorthand doubles each digit, e.g. "f80" becomes "ff8800"; the leading
            // '#' is optional.
            if( hex.length() == 3 ) {
                hex = "" + hex.charAt( 0 ) + hex.charAt( 0 ) + hex.charAt( 1 ) + hex.charAt( 1 ) + hex.charAt( 2 ) + hex.charAt( 2 );
            }
            try {
                // Anything that does not parse as hex, such as an unknown name, gives black.
                color = new Color( Integer.parseInt( hex, 16 ) );
            } catch( NumberFormatException e ) {
                color = Color.BLACK;
            }
        }
        return ColorUtils.toPackedColor( color );
    }

    /**
     * @return the alignment value: 1 left, 2 center, 3 right, 4 justified
     */
    int readAlignmentValue() {
        // Any other word, including left or an empty value, gives 1.
        switch( readStringValue( false ).trim().toLowerCase( Locale.ROOT ) ) {
            case "center":
            case "middle":
                return 2;
            case "right":
                return 3;
            case "justify":
                return 4;
            default:
                return 1;
        }
    }

    /**
     * @return the list type of the value of a type attribute of an ordered list, see {@link ListChunk}
     */
    int readBulletType() {
        return listType( readStringValue( false ).trim() );
    }

    /**
     * @return the list type of the value of a type attribute of an unordered list, see {@link ListChunk}
     */
    int readNumberingType() {
        return listType( readStringValue( false ).trim() );
    }

    /**
     * @param value the value of a type attribute of a list
     * @return the list type: 0 disc, 1 square, 2 circle, 5 numbers, 6 and 7 upper and lower Roman numbers, 8 and 9
     *         upper and lower letters
     */
    private static int listType( String value ) {
        // Case matters, so "I" gives 6 and "i" gives 7; unknown values, including "1" and empty
        // text, give 5.
        switch( value ) {
            case "square":
                return 1;
            case "circle":
                return 2;
            case "disc":
                return 0;
            case "I":
                return 6;
            case "i":
                return 7;
            case "A":
                return 8;
            case "a":
                return 9;
            default:
                return 5;
        }
    }
}
