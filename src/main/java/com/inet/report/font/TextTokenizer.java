package com.inet.report.font;

import java.io.Serializable;

/**
 * Parser for content strings that contain structural elements.<br>
 */
final class TextTokenizer implements Serializable {

    private static final long serialVersionUID = -5579078110953289413L;

    /**
     * The current offset in the text.
     */
    int current;

    /**
     * Start of token
     */
    int tokenStart;

    /**
     * Text
     */
    private String text = "";

    /**
     * End of text
     */
    private boolean finished;

    /**
     * Break in text
     */
    private int spaceIndex;

    /**
     * Newline
     */
    private int newlineIndex;

    /**
     * Carriage return
     */
    private int returnIndex;

    /**
     * Tab character
     */
    private int tabIndex;

    /**
     * New line, unix style.
     */
    static final String NEWLINE = "\n";

    /**
     * Initialize the tokenizer with a new text.<br>
     * 
     * @param text that contains elements of a layout like paragraph symbols.
     */
    final void init( String text ) {
        this.text = text;
        this.current = 0;
        finished = false;
        // Searching from -1 always runs a fresh search from offset 0, because -1 lies below
        // current.
        spaceIndex = nextBreakIndex( -1 );
        newlineIndex = nextIndexOf( '\n', -1 );
        returnIndex = nextIndexOf( '\r', -1 );
        tabIndex = nextIndexOf( '\t', -1 );
    }

    /**
     * Determine the next index of c in text<br>
     * 
     * @param c The character to search for.
     * @param fromOffset The offset for the search.
     * @return the next index of the character as int
     */
    private final int nextIndexOf( char c, int fromOffset ) {
        // A cached index at or past current is still the next occurrence and is reused. Otherwise
        // the search runs again from current, and a miss becomes Integer.MAX_VALUE so it loses
        // every minimum comparison in nextToken.
        if( fromOffset >= current ) {
            return fromOffset;
        }
        int retval = text.indexOf( c, current );
        if( retval == -1 ) {
            retval = Integer.MAX_VALUE;
        }
        return retval;
    }

    /**
     * Determine the next index we can break the lines in the text.<br>
     * 
     * @param fromOffset The offset for the search.
     * @return the next index we can break the lines as int
     */
    private final int nextBreakIndex( int fromOffset ) {
        int len = text.length();
        // After the first token the search starts one past current, so a space at current stays at
        // the front of the token: "a b" yields "a", then " b".
        int offset = this.current > 0 ? this.current + 1 : this.current;
        if( fromOffset >= offset ) {
            return fromOffset;
        }
        for( int index = offset; index < len; index++ ) {
            char c = text.charAt( index );
            // Chars from U+2E80 up to U+FAFF are break points as well as the plain space.
            if( c == ' ' || (c >= 0x2e80 && c < 0xfb00) ) {
                return index;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Return the next token of the text.<br>
     * 
     * @return the next token of the text
     */
    final String nextToken() {
        // This is set before the finished check, so remainder() after the last token returns an
        // empty string. An empty text yields one "" token, then null.
        tokenStart = current;
        if( finished ) {
            return null;
        }
        spaceIndex = nextBreakIndex( spaceIndex );
        newlineIndex = nextIndexOf( '\n', newlineIndex );
        returnIndex = nextIndexOf( '\r', returnIndex );
        tabIndex = nextIndexOf( '\t', tabIndex );

        int nextBreak = spaceIndex;
        if( newlineIndex < nextBreak ) {
            nextBreak = newlineIndex;
        }
        if( tabIndex < nextBreak ) {
            nextBreak = tabIndex;
        }
        if( returnIndex < nextBreak ) {
            nextBreak = returnIndex;
            // A \r at the current position is a line break. A directly following \n is consumed
            // with it, so "\r\n" gives a single NEWLINE token.
            if( current == nextBreak ) {
                // carriage return \r
                if( newlineIndex == nextBreak + 1 ) {
                    current = newlineIndex + 1;
                } else {
                    current++;
                }
                return NEWLINE;
            }
        }
        // With no break left, the rest of the text is the last token, and every later call returns
        // null.
        if( nextBreak == Integer.MAX_VALUE ) {
            finished = true;
            current = text.length();
            return text.substring( tokenStart );
        }
        if( nextBreak == newlineIndex ) {
            // newline \n
            if( current == newlineIndex ) {
                current++;
                return NEWLINE;
            }
        } else if( nextBreak == tabIndex ) {
            // tab \t
            if( current == tabIndex ) {
                current++;
                return "\t";
            }
        }
        int start = current;
        current = nextBreak;
        // A break char at current becomes a one-char token, which also guarantees the offset moves
        // forward.
        if( start == current ) {
            current++;
        }
        return text.substring( start, current );
    }

    /**
     * @return the unprocessed string remainder from the current token to the end
     */
    final String remainder() {
        return text.substring( tokenStart );
    }
}
