package com.inet.report.font;

import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * TextLine is a composite for line chunks.
 */
public final class TextLine {

    /**
     * The used part of the line is width. createChunk and addChunk can push width past maxWidth,
     * so getAvailableWidth() may go negative.
     */
    private int maxWidth;

    private int width;

    /**
     * Stays true until non-blank text, an image or a positive total width is added. While true,
     * updateMetrics replaces the metrics instead of taking maxima.
     */
    private boolean empty = true;

    private boolean complete = false;

    private boolean endsWithSpace = false;

    private boolean breakSuppressed = false;

    private ArrayList<Chunk2> chunks = new ArrayList<Chunk2>();

    private FontKey style;

    /**
     * Once the line has content these only grow, so they hold the largest values of every style
     * set since then. Images raise ascent only.
     */
    private int ascent, descent, leading;

    private boolean paragraphStart, paragraphEnd, listItem;

    private ParagraphMetrics spacing;

    private int alignment = 0;

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment( int alignment ) {
        // Justified mode keeps addTextChunk from merging same-style text unless the previous chunk
        // is blank.
        this.alignment = alignment;
        // alignment 4 is justified
        setJustified( alignment == 4 );
    }

    private boolean justified = false;

    /**
     * Create a new line of the specified width.
     */
    public TextLine( int width, ParagraphMetrics spacing, FontKey style ) {
        maxWidth = width;
        this.spacing = spacing;
        this.style = style;

        if( style != null ) {
            updateMetrics();
        }
    }

    public final ArrayList getChunks() {
        return chunks;
    }

    /**
     * On an empty line the new font's metrics replace the old ones. Otherwise each value keeps the
     * larger of old and new: ascent 200 with a font ascent of 180 stays 200.
     */
    private final void updateMetrics() {
        if( style == null ) {
            return;
        }

        BaseFont2 font = style.getFont();

        if( empty ) {
            ascent = font.getAscent();
            descent = font.getDescent();
            leading = font.getLeading();
        } else {
            int i = font.getAscent();
            if( i > ascent ) {
                ascent = i;
            }
            i = font.getDescent();
            if( i > descent ) {
                descent = i;
            }
            i = font.getLeading();
            if( i > leading ) {
                leading = i;
            }
        }

    }

    /**
     * Measure a string with the current font. Return -1 if the string cannot fit into the current line width.
     *
     * @param str the string that is to be measured.
     * @return  the measured size (!) of the string or -1 if the string cannot fit into the current line width.
     *          The measured size is not the size of the string, when it fits into the line, rather it is the
     *          whole size, which will subtracted from the remaining line width.
     */

    public final int measureWidth( String str ) {
        return measureText( str, style );
    }

    /**
     * Any char from U+0590 up to before U+0E80, or U+202A..U+202E, sends the whole string through
     * complex measurement.
     */
    private boolean isBidiChar( char c ) {
        return (c >= 0x0590 && c < 0x0e80) || (c >= 0x202a && c < 0x202f);
    }

    /*
     * measure the supplied text with the given font, without setting the 
     * given font of the TextLine.
     * Returns the measured size. returns -1, if the string can not fit
     * in the current line.
     */
    public final int measureText( String text, FontKey font ) {
        // Side effects for the caller: charIndex ends as the number of leading chars that fit,
        // breakWidth as their width (0 when all fit), and trimmedWidth grows by the chars
        // accepted.
        charIndex = -1;

        int size = 0, length = text.length(), i = 0;
        boolean canFit = true;
        int lineFreeWidth = getAvailableWidth();

        char c;

        BaseFont2 bf = font.getFont();

        while( canFit && i < length ) {
            c = text.charAt( i );
            if( isBidiChar( c ) ) {
                // The whole text is measured at once, not from i. The method always returns inside
                // this branch.
                size = bf.measureComplex( text );
                canFit = lineFreeWidth >= size;
                if( canFit ) {
                    // bidi text never inserts a line break:
                    trimmedWidth += length;
                    charIndex = length;
                    breakWidth = 0;
                } else if( lineFreeWidth > 0 ) {
                    HashMap atts = new HashMap();
                    // Widths in this class are 15 times the units TextLayout uses, so sizes and
                    // advances are divided by 15 going in and multiplied by 15 coming out.
                    atts.put( TextAttribute.SIZE, new Float( bf.getSize() / 15f ) );
                    atts.put( TextAttribute.FAMILY, bf.getName() );
                    AttributedString styledText = new AttributedString( text, atts );
                    int lineBreakIndez = 0;
                    if( bf instanceof FontWrapper ) {
                        int freeSpace = lineFreeWidth;
                        size = 0;
                        // Greedy count of chars whose summed widths stay within the free space.
                        while( lineBreakIndez < text.length() ) {
                            int cw = bf.charWidth( text.charAt( lineBreakIndez ) );
                            if( size + cw > freeSpace ) {
                                break;
                            }
                            size += cw;
                            lineBreakIndez++;
                        }
                        // width of the characters that fit into the line
                        breakWidth = bf.stringWidth( text.substring( 0, lineBreakIndez ) );
                    } else {
                        LineBreakMeasurer lb = new LineBreakMeasurer( styledText.getIterator(),
                                new FontRenderContext( null, false, true ) );
                        // A layout wider than the free space means not even one character fits.
                        TextLayout layout = lb.nextLayout( lineFreeWidth / 15F );
                        if( layout.getAdvance() > lineFreeWidth / 15F ) {
                            // un-breakable word
                            lineBreakIndez = 0;
                            breakWidth = 0;
                        } else {
                            lineBreakIndez = layout.getCharacterCount();
                            // Example: an advance of 10.2 gives (10.7 * 15), truncated to 160.
                            breakWidth = (int) ((layout.getAdvance() + 0.5F) * 15F);
                        }
                    }
                    // charIndex keeps the real break index. lineBreakIndez is clamped to at least
                    // 1 and then only feeds trimmedWidth for one-char strings.
                    charIndex = lineBreakIndez;
                    if( lineBreakIndez == length || lineBreakIndez == 0 ) {
                        lineBreakIndez = 1;
                    }
                    if( length == 1 ) {
                        trimmedWidth += lineBreakIndez;
                    }
                } else {
                    // line full, break char index is 0
                    charIndex = 0;
                }

                return canFit ? size : -1;
            } else {
                // breakWidth is the width before the current char, so on overflow it is the width
                // of the part that fits.
                breakWidth = size;
                size += bf.charWidth( c );
                charIndex++;
                canFit = canFit && lineFreeWidth >= size;
                // If even the first char cannot fit on a line without chunks, breakWidth takes
                // that char's width instead of 0.
                if( charIndex == 0 && !canFit && chunks.size() == 0 ) {
                    breakWidth = size;
                }
                // A single char that does not fit is still accepted with its width on an empty
                // line, or when it is whitespace, so it can be placed or trimmed at the line end.
                if( length == 1 && !canFit )
                {
                    if( isEmpty() ) {
                        // if width cannot fit on a line of its own, 
                        // it shall still be measured as eol char
                        trimmedWidth += charIndex + 1;
                        return size;
                    } else {
                        if( isWhitespaceChar( c ) ) {
                            trimmedWidth += charIndex + 1;
                            return size;
                        }
                    }
                }
            }
            i++;
        }
        // After the loop charIndex is length - 1, so the pre-increment makes it the full length.
        if( canFit ) {
            trimmedWidth += ++charIndex;
            breakWidth = 0;
        }

        return canFit ? size : -1;
    }

    private int directionOverride = -1;

    /**
     * -1 means not yet known. It is set when the first text chunk is added.
     */
    private int direction = directionOverride;

    /**
     * Counts characters accepted by measureText, not a width. Only appendText resets it.
     */
    int trimmedWidth = 0;

    int charIndex = -1;

    int breakWidth = -1;

    private final boolean isWhitespaceChar( char c ) {
        if( c == '\t' ) { // we require the tab to be of its own chunk, so do NOT trim it
            return false;
        }
        return Character.isWhitespace( c );
    }

    /**
     * Estimate if the line was empty when created.
     */
    public final boolean isEmpty() {
        return empty;
    }

    /**
     * Get available width of the line.
     */
    public final int getAvailableWidth() {
        return maxWidth - width;
    }

    public final int getMaxWidth() {
        return maxWidth;
    }

    /**
     * No fit check here: the width is added unconditionally, so callers measure first.
     */
    private final TextChunk createChunk( String text, int chunkWidth ) {
        TextChunk result = new TextChunk( text, style );
        width += chunkWidth;
        result.setWidth( chunkWidth );
        return result;
    }

    /**
     * Adds no width and leaves the empty flag and metrics unchanged.
     */
    public final TabChunk addTab() {
        TabChunk chunk = new TabChunk( true );
        chunks.add( chunk );
        return chunk;
    }

    public final ImageChunk addImage( Image image, int imageWidth, int imageHeight ) {
        ImageChunk chunk = new ImageChunk( image, imageWidth, imageHeight );
        chunks.add( chunk );

        // Image height is scaled by 15 into line units (20 becomes 300). On an empty line it
        // replaces the font ascent. Descent is untouched.
        if( isEmpty() ) {
            ascent = imageHeight * 15;
        } else {
            ascent = Math.max( ascent, imageHeight * 15 );
        }

        empty = false;
        return chunk;
    }

    /**
     * Only a positive total width clears the empty flag.
     */
    final void addWidth( int w ) {
        width += w;
        if( width > 0 ) {
            empty = false;
        }
    }

    // adds the text as a chunk that takes the whole previous line width:
    final void appendText( String text ) {
        // Example: with width 1200 the new chunk gets width 1200, and the line width ends at
        // exactly 1200.
        int last = width;
        width = 0;
        addTextChunk( text, last );
        trimmedWidth = 0;
    }

    final void addTextChunk( String text, int chunkWidth ) {
        // Blank text does not make the line non-empty.
        if( empty && text.trim().length() > 0 ) {
            empty = false;
        }
        if( style != null && style.getFont() instanceof FontWrapper ) {
            // Never reset, so it forces left-to-right for this line from now on.
            directionOverride = Bidi.DIRECTION_LEFT_TO_RIGHT;
        }
        // '0' stands in as a non-whitespace char, so empty text gives endsWithSpace false.
        endsWithSpace = isWhitespaceChar( text.length() > 0 ? text.charAt( text.length() - 1 ) : '0' );
        TextChunk tc = createChunk( text, chunkWidth );
        // Direction is decided only when the line has no chunks yet. Later chunks never change it.
        if( chunks.size() == 0 ) {
            if( directionOverride == -1 ) {
                // first text in the line; 
                // find out direction of chunk containing first strong character in text sequence:
                int cp = 0;
                boolean result = false;
                int length = text.length();
                byte dir;
                // Weak and neutral chars are skipped. With no strong char at all the line falls
                // back to left-to-right.
                while( !result && cp < length ) {
                    dir = Character.getDirectionality( text.charAt( cp++ ) );
                    if( dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                            || dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE ) {
                        direction = Bidi.DIRECTION_LEFT_TO_RIGHT;
                        result = true;
                    } else if( dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                            || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                            || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ) {
                        direction = Bidi.DIRECTION_RIGHT_TO_LEFT;
                        result = true;
                    }
                }
                if( direction == -1 ) {
                    direction = Bidi.DIRECTION_LEFT_TO_RIGHT;
                }
            } else {
                direction = directionOverride;
            }

            chunks.add( tc );
        } else {
            Chunk2 chunk = chunks.get( chunks.size() - 1 );
            if( chunk instanceof TextChunk ) {
                TextChunk lastChunk = (TextChunk)chunk;
                boolean lastChunkIsBlank = lastChunk.getText().trim().length() == 0;

                if( tc.hasSameStyle( lastChunk ) && (!isJustified() || lastChunkIsBlank) ) {
                    // last chunk is a text chunk and has the same style
                    // than the content may be added to the last chunk:
                    lastChunk.append( tc );
                } else {
                    // Right-to-left lines keep chunks in visual order, so a new chunk goes to the
                    // front.
                    if( direction == Bidi.DIRECTION_RIGHT_TO_LEFT ) {
                        // just add as new text chunk
                        chunks.add( 0, tc );
                    } else {
                        // just add as new text chunk
                        chunks.add( tc );
                    }
                }
            } else {
                if( direction == Bidi.DIRECTION_RIGHT_TO_LEFT ) {
                    chunks.add( 0, tc );
                } else {
                    chunks.add( tc );
                }
            }
        }
    }

    /**
     * Set the style (font) used for new text
     */
    public final void setStyle( FontKey style ) {
        // Metrics are updated at once: on a non-empty line a larger font raises them even before
        // any text uses it.
        this.style = style;
        updateMetrics();
    }

    public final boolean isComplete() {
        return complete;
    }

    private int trimmedCount = 0;

    public final int getTrimmedCount() {
        return trimmedCount;
    }

    /**
     * Trailing whitespace is removed from the logical end. Non-text chunks are skipped, the first
     * chunk with printable text stops the scan, and width and trimmedCount follow each removal.
     */
    public final void complete() {
        // cut any whitespace at the end:
        String text;
        TextChunk tc;
        Chunk2 chunk;
        int trimmedWidth;
        for( int index = chunks.size() - 1; index >= 0; index-- ) {
            int search = index;
            // For right-to-left lines the logically last chunk sits at index 0, so the scan runs
            // from the front and trims each chunk's leading whitespace.
            if( direction == Bidi.DIRECTION_RIGHT_TO_LEFT ) {
                // search in reverse order, from visual left to visual right & RTL
                search = chunks.size() - 1 - index;
            }
            chunk = chunks.get( search );
            if( chunk instanceof TextChunk ) {
                tc = (TextChunk)chunk;
                text = tc.getText();
                if( text != null ) {
                    if( text.length() > 1 ) {
                        // remove trailing white space only:
                        text = direction == Bidi.DIRECTION_RIGHT_TO_LEFT ? trimStart( text ) : trimEnd( text );
                        if( text != null && text.length() < tc.getText().length() ) {
                            trimmedWidth = tc.getWidth();
                            tc.setText( text );
                            // The line width changes by the chunk's width difference before and
                            // after setText.
                            width = width - trimmedWidth + tc.getWidth();
                        }
                        if( text.length() > 0 ) {
                            // we're done, since chunk contains printable text
                            break;
                        }
                    } else if( text.length() == 1 ) {
                        // A single tab is not whitespace here, so a tab chunk ends trimming.
                        if( isWhitespaceChar( text.charAt( 0 ) ) ) {
                            chunks.remove( search );
                            trimmedCount++;
                            width -= chunk.getWidth();
                        } else {
                            // has printable text, so cancel trimming:
                            break;
                        }
                    } else if( text.length() == 0 ) {
                        // text chunk is empty
                        chunks.remove( search );
                    }
                }
            }
        }

        complete = true;
    }

    /**
     * Adds the trimmed count to trimmedCount. Example: "ab  " gives "ab" and +2, while "   " gives
     * "" and +3.
     */
    private final String trimEnd( String text ) {
        int len = text.length() - 1;
        int textIndex = len;
        int trim = 0;
        while( textIndex >= 0 && Character.isWhitespace( text.charAt( textIndex ) ) ) {
            textIndex--;
            trim++;
        }
        trimmedCount += trim;

        return (textIndex < len) ? text.substring( 0, text.length() - trim ) : text;
    }

    /**
     * Adds the trimmed count to trimmedCount. Example: "  ab" gives "ab" and +2.
     */
    private final String trimStart( String text ) {
        int len = 0;
        while( len < text.length() && Character.isWhitespace( text.charAt( len ) ) ) {
            len++;
        }
        trimmedCount += len;
        return text.substring( len );
    }

    // get ascent of the line
    public final int getAscent() {
        return ascent;
    }

    // get descent of the line
    public final int getDescent() {
        return descent;
    }

    // get the leading of the line
    public final int getLeading() {
        return leading;
    }

    // return the height of the line
    public final int getHeight() {
        return ascent + descent + leading;
    }

    public final boolean isEndsWithSpace() {
        return endsWithSpace;
    }

    public final void setEndsWithSpace( boolean endsWithSpace ) {
        this.endsWithSpace = endsWithSpace;
    }

    public final void setBreakSuppressed( boolean state ) {
        breakSuppressed = state;
    }

    public final boolean isBreakSuppressed() {
        return breakSuppressed;
    }

    /**
     * @param state true for a line that an overflow cut off and that is to be completed again
     */
    public final void setIncomplete( boolean state ) {
        complete = !state;
    }

    /**
     * @return true if the paragraph of the line has a left indent
     */
    public final boolean hasLeftSpace() {
        return spacing != null && spacing.getLeftIndent() != 0;
    }

    public final FontKey getStyle() {
        return style;
    }

    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder();
        for( Chunk2 chunk : chunks ) {
            buf.append( chunk.toString() + "\n" );
        }
        return buf.toString();
    }

    public final boolean startsParagraph() {
        return paragraphStart;
    }

    public final void setParagraphStart( boolean state ) {
        paragraphStart = state;
    }

    public boolean isListItem() {
        return listItem;
    }

    public void setListItem( boolean state ) {
        listItem = state;
    }

    public final boolean endsParagraph() {
        return paragraphEnd;
    }

    public final void setParagraphEnd( boolean def ) {
        paragraphEnd = def;
    }

    final boolean isJustified() {
        return justified;
    }

    final void setJustified( boolean state ) {
        justified = state;
    }

    private boolean hyphenated = false;

    public final boolean isHyphenated() {
        return hyphenated;
    }

    public final void setHyphenated( boolean state ) {
        hyphenated = state;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * An exact fit (remaining space 0) is accepted. Unlike addChunk, this never clears the empty
     * flag.
     */
    public boolean addChunkIfFits( Chunk2 chunk ) {
        // return false if the chunk cannot be added because not enough space:
        int chunkWidth = chunk.getWidth();
        int space = getAvailableWidth();
        int remainingSpace = space - chunkWidth;
        if( remainingSpace < 0 ) {
            return false;
        } else {
            width += chunk.getWidth();
            return chunks.add( chunk );
        }
    }

    /**
     * No fit check. Width may exceed maxWidth.
     */
    public boolean addChunk( Chunk2 chunk ) {
        addWidth( chunk.getWidth() );
        return chunks.add( chunk );
    }

    /**
     * Returns the text of all text chunks, one per line.
     */
    public String getText() {
        Chunk2 chunk;
        StringBuilder buf = new StringBuilder();
        for( Iterator i = chunks.iterator(); i.hasNext(); ) {
            chunk = (Chunk2)i.next();
            // Only chunks of type 1 are collected, each followed by a newline, including the last.
            if( chunk.getChunkType() == 1 ) {
                buf.append( ((TextChunk)chunk).getText() + "\n" );
            }
        }
        return buf.toString();
    }

    public final int getLeftSpace() {
        if( spacing == null ) {
            return 0;
        } else {
            return spacing.getLeftIndent();
        }

    }

    public final int getTopSpace() {
        if( spacing == null ) {
            return 0;
        } else {
            return spacing.getRightIndent();
        }
    }

    // get space between two lines within a paragraph 
    public final int getLineHeight() {
        // spaceBefore is used as a fixed line height, with Integer.MIN_VALUE meaning none. Then
        // the height is scaled and truncated: 240 at spacing 1.5 gives 360.
        int h = getHeight();
        if( spacing != null ) {
            int lineHeight = spacing.getSpaceBefore();
            if( lineHeight == Integer.MIN_VALUE ) {
                // no fixed line height: scale the height of the line
                return (int)(h * spacing.getLineSpacing());
            } else {
                return lineHeight;
            }
        }

        return h;
    }

    public final int getBottomSpace() {
        if( spacing == null ) {
            return 0;
        } else {
            return spacing.getFirstLineIndent();
        }
    }

    final public ParagraphMetrics getSpacing() {
        return spacing;
    }

    /**
     * Only the last chunk in the list is trimmed, always at its end regardless of direction, and
     * the removed chars are added to trimmedCount.
     */
    void trimLastText() {
        if( chunks.size() > 0 ) {
            Chunk2 lastChunk = chunks.get( chunks.size() - 1 );
            if( lastChunk instanceof TextChunk ) {
                TextChunk textChunk = (TextChunk)lastChunk;
                int prevWidth = textChunk.getWidth();
                textChunk.setText( trimEnd( textChunk.getText() ) );
                int updateWidth = textChunk.getWidth();
                width += updateWidth - prevWidth;
            }
        }
    }
}
