/*
 * Exposes the steps of LineBreaker under public names. begin restarts it with the width and
 * handlers it was built with, setFontKey sets the style for the text that follows, and appendText
 * writes text, which throws LayoutOverflowException when a handler has no room.
 */
package com.inet.report.font;

/**
 * A line breaker for one pass over the parts of an element, written to part by part.
 */
public class TextFlow extends LineBreaker {

    /**
     * @param width the width of the lines in twips
     * @param handlers the chain of line handlers
     */
    public TextFlow( int width, LineHandler[] handlers ) {
        super( width, handlers );
    }

    /**
     * Starts the flow from its first line.
     */
    public void begin() {
        init( width, handlers );
    }

    /**
     * @param style the font of the text that follows
     */
    public void setFontKey( FontKey style ) {
        setStyle( style );
    }

    /**
     * @param text the text to write
     * @throws LayoutOverflowException if a handler finds no room for a line
     */
    public void appendText( String text ) throws LayoutOverflowException {
        write( text );
    }
}
