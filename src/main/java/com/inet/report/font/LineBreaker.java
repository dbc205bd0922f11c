/*
 * Breaks text into lines: write splits text at line feeds and tabs, placeText wraps each run,
 * openLine creates a line narrowed by indents and list depth, and endLine finishes it and passes
 * it to addLine, which asks every handler in turn. A refusal sets pauseCondition, stops all
 * further work and puts the refused line's text back in front of pendingText so it can be written
 * again. Style, alignment and metrics set beforehand apply to lines opened later; init resets all
 * else, and the last line stays open until endLine, newLine or flush.
 */
package com.inet.report.font;

import java.awt.Image;
import java.util.ArrayList;

/**
 * Breaks the text of an element into lines of a given width and hands each finished line to a chain of line
 * handlers. All handlers see every line; when one of them refuses a line, the breaker pauses.
 */
public class LineBreaker {

    /**
     * Set when a handler refused a line: the element is full and the caller stops writing.
     */
    public boolean pauseCondition;

    /**
     * The blanks stripped from the start of a continued text.
     */
    public int leadingSpaces;

    int width;

    LineHandler[] handlers;

    /**
     * Holds only lines that every handler accepted; a refused line is not added.
     */
    private final ArrayList<TextLine> lines = new ArrayList<>();

    /**
     * The open line, null between lines; openLine creates it when needed.
     */
    private TextLine line;

    private FontKey style;

    private int alignment;

    private ParagraphMetrics metrics;

    /**
     * While paused, holds the refused line's text followed by all text after it.
     */
    private String pendingText = "";

    /**
     * Tells whether the next line opened starts a paragraph; set after a paragraph end and cleared
     * when a line is opened.
     */
    private boolean paragraphStart = true;

    private boolean stringField;

    private boolean fieldMode;

    private int textFormat;

    private int listDepth;

    /**
     * True when the last ended line was wrapped inside a paragraph after trimmed spaces, so the
     * next line gets a leading break labelled with a space.
     */
    private boolean wrapSpace;

    /**
     * Creates a line breaker.
     * @param width the width of the lines in twips
     * @param handlers the chain of line handlers, or null
     */
    public LineBreaker( int width, LineHandler[] handlers ) {
        init( width, handlers );
    }

    /**
     * Starts a new element.
     * @param width the width of the lines in twips
     * @param handlers the chain of line handlers, or null
     */
    public void init( int width, LineHandler[] handlers ) {
        // Style and alignment are not reset here, so they carry over into the next element.
        this.width = width;
        this.handlers = handlers;
        lines.clear();
        line = null;
        pendingText = "";
        pauseCondition = false;
        leadingSpaces = 0;
        paragraphStart = true;
        metrics = null;
        stringField = false;
        fieldMode = false;
        textFormat = 0;
        listDepth = 0;
        wrapSpace = false;
    }

    /**
     * @return the lines handed to the handlers since {@link #init(int, LineHandler[])}
     */
    public ArrayList<TextLine> getLines() {
        return lines;
    }

    /**
     * @return the text not yet placed in a line that the handlers accepted
     */
    public String getPendingText() {
        return pendingText;
    }

    /**
     * @return true if a handler refused a line
     */
    public boolean isFull() {
        return pauseCondition;
    }

    /**
     * @param metrics the indents and spacing of the paragraph that follows
     */
    public void setParagraphMetrics( ParagraphMetrics metrics ) {
        this.metrics = metrics;
    }

    /**
     * @param style the font of the text that follows
     */
    public void setStyle( FontKey style ) {
        this.style = style;
        // The open line takes the new font too, not just the lines opened later.
        if( line != null ) {
            line.setStyle( style );
        }
    }

    /**
     * @param alignment the horizontal alignment of the current line and those that follow
     */
    public void setAlignment( int alignment ) {
        this.alignment = alignment;
        if( line != null ) {
            line.setAlignment( alignment );
        }
    }

    /**
     * @param stringField true if the text is the value of a string field
     */
    public void setStringField( boolean stringField ) {
        this.stringField = stringField;
    }

    /**
     * @param textFormat 0 to break lines between words, any other value to break at any character
     */
    public void setTextFormat( int textFormat ) {
        this.textFormat = textFormat;
    }

    /**
     * @param fieldMode true if the text is the value of a field: a value that is no string is never wrapped
     */
    public void setFieldMode( boolean fieldMode ) {
        this.fieldMode = fieldMode;
    }

    /**
     * @param depth the nesting depth of lists for the lines that follow
     */
    public void setListDepth( int depth ) {
        // A negative depth counts as 0.
        listDepth = Math.max( 0, depth );
    }

    /**
     * Writes text; a line feed ends the paragraph, a tab becomes a tab chunk.
     * @param text the text
     * @throws LayoutOverflowException if a handler finds no room for a line
     */
    public void write( String text ) throws LayoutOverflowException {
        // Once paused, nothing more is written until init, and the given text is not kept.
        if( pauseCondition || text == null ) {
            return;
        }
        // CR LF and a lone CR both become LF, so only one line-feed char needs handling below.
        pendingText = text.replace( "\r\n", "\n" ).replace( '\r', '\n' );
        while( pendingText.length() > 0 && !pauseCondition ) {
            int end = 0;
            // Example: "ab\tc\nd" gives the run "ab", a tab, "c", a paragraph end, then "d", which
            // stays in the open line.
            while( end < pendingText.length() && pendingText.charAt( end ) != '\n' && pendingText.charAt( end ) != '\t' ) {
                end++;
            }
            String rest = pendingText.substring( end );
            placeText( pendingText.substring( 0, end ), rest );
            if( pauseCondition || rest.length() == 0 ) {
                break;
            }
            if( rest.charAt( 0 ) == '\t' ) {
                pendingText = rest.substring( 1 );
                // A tab goes into the open line as a tab chunk and does not end the line.
                openLine().addTab();
            } else {
                // pendingText keeps the line feed while the line is ended, so a refusal leaves it
                // in the text to resume; only after acceptance is it dropped.
                pendingText = rest;
                endLine( true );
                if( !pauseCondition ) {
                    pendingText = rest.substring( 1 );
                }
            }
        }
        // After a complete write nothing is pending; after a pause, pendingText keeps the rest.
        if( !pauseCondition ) {
            pendingText = "";
        }
    }

    /**
     * Places a text without line feeds, wrapping it into as many lines as needed.
     * @param text the text
     * @param rest the text that follows it
     */
    private void placeText( String text, String rest ) throws LayoutOverflowException {
        // Only a field value that is not a string is never wrapped; plain text and string fields
        // are.
        boolean wrap = !fieldMode || stringField;
        while( text.length() > 0 && !pauseCondition ) {
            TextLine current = openLine();
            // setStyle must have been called before the first non-empty text, since its font
            // measures the text.
            BaseFont2 font = style.getFont();
            int textWidth = font.stringWidth( text );
            // Unwrapped text goes in whole, even when it is wider than the line.
            if( !wrap || textWidth <= current.getAvailableWidth() ) {
                current.addTextChunk( text, textWidth );
                return;
            }
            int avail = current.getAvailableWidth();
            int fit = 0;
            // fit counts the chars whose summed widths stay within the room: with room 100 and
            // chars 40 wide the sums are 40, 80, then 120, so fit is 2. Negative widths count as
            // 0.
            for( int w = 0; fit < text.length(); fit++ ) {
                w += Math.max( 0, font.charWidth( text.charAt( fit ) ) );
                if( w > avail ) {
                    break;
                }
            }
            int cut = fit;
            if( textFormat == 0 ) {
                // lastIndexOf searches back from index fit itself, so a space at the first char
                // that does not fit still counts and stays at the end of the head.
                int space = text.lastIndexOf( ' ', fit );
                if( space >= 0 ) {
                    cut = space + 1;
                } else if( !current.getChunks().isEmpty() ) {
                    cut = 0; // the word moves to the next line
                }
            }
            // Without this, an empty line could take nothing, and every new line would stay empty,
            // so the loop would never advance.
            if( cut == 0 && current.getChunks().isEmpty() ) {
                cut = 1; // not even one character fits: at least one goes into the line
            }
            if( cut > 0 ) {
                String head = text.substring( 0, cut );
                current.addTextChunk( head, font.stringWidth( head ) );
            }
            text = text.substring( cut );
            // Spaces at the wrap point are dropped from the next line and only noted as a trailing
            // space of the ended line.
            int start = 0;
            while( start < text.length() && text.charAt( start ) == ' ' ) {
                start++;
            }
            text = text.substring( start );
            current.setEndsWithSpace( current.isEndsWithSpace() || start > 0 );
            // Set before the line is ended, so a refusal keeps the unplaced remainder.
            pendingText = text + rest;
            endLine( false );
        }
    }

    /**
     * @return the open line, created if there is none
     */
    private TextLine openLine() {
        if( line == null ) {
            int w = width;
            // Integer.MAX_VALUE means unlimited width, so neither indents nor list depth are
            // subtracted.
            if( w != Integer.MAX_VALUE ) {
                if( metrics != null ) {
                    // Example: width 5000 with indents of 200 left and 100 right and a first-line
                    // indent of 300 leaves 4400 for the first line and 4700 for the rest, before
                    // list depth; the result never drops below 0.
                    w -= metrics.getLeftIndent() + metrics.getRightIndent();
                    if( paragraphStart ) {
                        w -= metrics.getFirstLineIndent();
                    }
                }
                w = Math.max( 0, w - listDepth * BulletChunk.DEFAULT_WIDTH );
            }
            line = new TextLine( w, metrics, style );
            line.setAlignment( alignment );
            line.setParagraphStart( paragraphStart );
            // Consumed here, so only the first line opened after a paragraph end is marked as its
            // start.
            paragraphStart = false;
        }
        return line;
    }

    /**
     * Ends the open line, also an empty one, and hands it to the handlers.
     * @param paragraphEnd true if the line ends its paragraph, false for a line break inside a paragraph
     * @throws LayoutOverflowException if a handler finds no room for the line
     */
    public void endLine( boolean paragraphEnd ) throws LayoutOverflowException {
        if( pauseCondition ) {
            return;
        }
        // A missing line is opened first, so an empty paragraph is still handed on as an empty
        // line.
        TextLine ended = openLine();
        // Cleared before the handlers run, so a refused line is never reused as the open line.
        line = null;
        ended.setParagraphEnd( paragraphEnd );
        // A wrap keeps the next line as a continuation of the paragraph; a paragraph end makes it
        // a paragraph start.
        paragraphStart = paragraphEnd;
        if( wrapSpace && !ended.startsParagraph() ) {
            // the space that the wrap trimmed from the line before is written before this line
            LineBreakChunk wrap = new LineBreakChunk( ended.getSpacing() );
            wrap.setInserted( true );
            wrap.setLabel( " " );
            ended.getChunks().add( 0, wrap );
        }
        // Taken from the ended line, so the space break lands on the line after it, and a
        // paragraph end always clears it.
        wrapSpace = !paragraphEnd && ended.isEndsWithSpace();
        ended.complete();
        addLine( ended );
    }

    /**
     * Starts a new line that begins with a line break, for an empty paragraph or a change of alignment.
     * @return the line break chunk
     * @throws LayoutOverflowException if a handler finds no room for the line before it
     */
    public LineBreakChunk newLine() throws LayoutOverflowException {
        // An empty open line is kept and receives the break chunk.
        if( line != null && !line.getChunks().isEmpty() ) {
            endLine( true );
        }
        paragraphStart = true;
        LineBreakChunk chunk = new LineBreakChunk( metrics );
        chunk.setParagraphStart( true );
        openLine().addChunk( chunk );
        return chunk;
    }

    /**
     * Ends the open line if it holds anything.
     * @throws LayoutOverflowException if a handler finds no room for the line
     */
    public void flush() throws LayoutOverflowException {
        if( line != null && !line.getChunks().isEmpty() ) {
            endLine( true );
        }
        // An empty open line is dropped without going to the handlers.
        line = null;
    }

    /**
     * Hands a finished line to all handlers.
     * @param finished the line
     * @throws LayoutOverflowException if a handler finds no room for the line
     */
    public void addLine( TextLine finished ) throws LayoutOverflowException {
        if( handlers != null ) {
            for( LineHandler handler : handlers ) {
                // Handlers are asked in order, and after a refusal the later ones are not asked; a
                // null array or a null entry counts as acceptance.
                if( handler != null && !handler.processLine( finished ) ) {
                    pauseCondition = true;
                    // Line feeds are removed from the refused line's text before it goes back in
                    // front of the pending text.
                    pendingText = finished.getText().replace( "\n", "" ) + pendingText;
                    return;
                }
            }
        }
        lines.add( finished );
    }

    /**
     * Adds an image to the open line, or to a new line if it does not fit.
     * @param image the image
     * @param imageWidth the width in pixels, or -1 for the width of the image
     * @param imageHeight the height in pixels, or -1 for the height of the image
     * @param imageAlignment the horizontal alignment of the line
     * @throws LayoutOverflowException if a handler finds no room for a line
     */
    public void addImage( Image image, int imageWidth, int imageHeight, int imageAlignment )
                    throws LayoutOverflowException {
        if( pauseCondition ) {
            return;
        }
        // A negative size takes the image's own; AWT reports -1 for a size it does not know yet,
        // hence the clamp to 0.
        int w = imageWidth < 0 ? Math.max( 0, image.getWidth( null ) ) : imageWidth;
        int h = imageHeight < 0 ? Math.max( 0, image.getHeight( null ) ) : imageHeight;
        // A 100-pixel image needs 1500 of available width; a non-empty line with less room is
        // wrapped first, not ended as a paragraph.
        if( line != null && !line.isEmpty() && line.getAvailableWidth() < w * 15 ) {
            endLine( false );
        }
        // The alignment also changes the open line if it stays.
        setAlignment( imageAlignment );
        TextLine current = openLine();
        current.addImage( image, w, h );
        current.addWidth( w * 15 );
    }

    /**
     * Marks the start or the end of a list; a list starts and ends on a line of its own.
     * @param type the numbering type, see {@link ListChunk}
     * @param depth the list depth from here on
     * @param start true at the start of the list
     * @throws LayoutOverflowException if a handler finds no room for a line
     */
    public void markList( int type, int depth, boolean start ) throws LayoutOverflowException {
        if( pauseCondition ) {
            return;
        }
        if( start ) {
            // A list start goes on a line of its own, reusing an empty open line.
            if( line != null && !line.isEmpty() ) {
                endLine( true );
            }
            openLine().addChunk( new ListChunk( type, true, 0 ) );
        } else if( line != null || lines.isEmpty() ) {
            openLine().addChunk( new ListChunk( type, false, 0 ) );
            endLine( true );
        } else {
            lines.get( lines.size() - 1 ).getChunks().add( new ListChunk( type, false, 0 ) );
        }
        // The depth is set after the marker's line was opened, so that line keeps the width of the
        // previous depth.
        setListDepth( depth );
    }

    /**
     * Starts a list item on a new line with its bullet or number.
     * @param number the number of the item, starting at 1
     * @param type the numbering type, see {@link ListChunk}
     * @param depth the list depth
     * @throws LayoutOverflowException if a handler finds no room for a line
     */
    public void addListNumber( int number, int type, int depth ) throws LayoutOverflowException {
        if( pauseCondition ) {
            return;
        }
        if( line != null && !line.isEmpty() ) {
            endLine( true );
        }
        // Set before the line is opened, so the item's line width already reflects the new depth.
        setListDepth( depth );
        TextLine current = openLine();
        current.setListItem( true );
        // The bullet takes the current style, which must therefore be set.
        current.addChunk( new BulletChunk( number, type, depth, style ) );
    }
}
