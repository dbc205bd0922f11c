package com.inet.report.font;

/**
 * Class represents a text run with a bidirectional level.
 */
public class BidiRun
{

    /**
     * Contains the embeddable text.
     */
    StringBuffer text;

    boolean reversed;

    /**
     * Indicates the level of this run. 0 means left to right, 1 is the first
     * embedding level, 2 the second, and so on.
     */
    int level;

    /**
     * Creates this run with the specified text.
     *
     * @param text
     *            The text data.
     * @param level
     *            The level of the run.
     */
    BidiRun( StringBuffer text, int level )
    {
        this.text = text;
        this.level = level;
    }

    /**
     * Append the other bidi run to this bidi run. The result is this bidi run with
     * with text of the other bidi run.
     *
     * @param other The other bidi run.
     */
    void append( BidiRun other )
    {
        // Copies the other run's chars into this run. The other run keeps its own text and level.
        text.append( other.text );
    }

    /**
     * Invert the order of the chars inside this bidi run.
     */
    void reverse()
    {
        // Swaps in place, one UTF-16 unit at a time. Empty or single-char text stays unchanged.
        int from = 0;
        int to = text.length()-1;
        while( from < to )
        {
            char ch = text.charAt( from );
            text.setCharAt( from++, text.charAt( to ) );
            text.setCharAt( to--, ch );
        }
    }

    /**
     * Writes this run into the destination string buffer. The <code>output</code> buffer
     * is not used here.
     *
     * @param dst The destination.
     * @param output A buffer that can be used for temporarily storing the output.
     */
    void appendTo( StringBuffer dst, StringBuffer output )
    {
        // Ignores output and writes the text as it stands.
        dst.append( text );
    }
}
