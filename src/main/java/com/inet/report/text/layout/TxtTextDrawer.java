package com.inet.report.text.layout;

import com.inet.report.ReportException2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.FixedWidthFont;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;

/**
 * Draws chunks into a page buffer.
 */
public class TxtTextDrawer {

    private PageBuffer charGrid;

    private TxtRenderer2 renderer;

    private FixedWidthFont monospacedFont;

    private char[][] charRows;

    private int charWidth;

    TxtTextDrawer( TxtDocumentWriter writer ) throws ReportException2 {
        charGrid = writer.getPageBuffer();
        renderer = (TxtRenderer2)writer.getRenderer();
        charRows = charGrid.getLines();
        charWidth = charGrid.getCharWidth();
        monospacedFont = (FixedWidthFont)writer.getTableWriter().createFontInfo( "MONOSPACED", 0, 45, "" );
    }

    /**
     * Draws a string of text into a character grid. If the character width of a font is greater than that of a grid character at
     * the same position a 0 character is inserted in the next grid character.
     * 
     * @param x the start column
     * @param y the line index
     * @param text the source text to insert
     * @param from the source index
     * @param to one character after the last character to insert
     */
    void drawText( int x, int y, String text, int from, int to ) {
        // y must be a valid line index and x must not be negative. Characters past the line end
        // are dropped.
        writeChars( charRows[y], x, text, from, to );
    }

    private void writeChars( char[] line, int x, String value, int start, int end ) {
        int valueIndex = start;
        // offset maps a source index to a grid column and grows after each wide glyph. With x 10,
        // from 0 and "aWb" where W is wide: a lands at 10, W at 11, a 0 at 12 and b at 13.
        int targetIndex = x - start;
        int offset = targetIndex;
        while( valueIndex < end ) {
            // get next character from source text
            char ch = value.charAt( valueIndex );
            // Spaces advance the position without writing, so the grid keeps what it already holds
            // there.
            targetIndex = valueIndex++ + offset;
            // if we are out of the target rectangle then stop adjusting characters
            if( targetIndex >= line.length ) {
                break;
            } else if( ch == ' ' ) {
                // spaces do not overwrite the grid
                continue;
            }
            line[targetIndex] = ch;
            // A wider glyph also takes the next column, so the following characters shift one
            // column right.
            if( monospacedFont.charWidth( ch ) > charWidth ) {
                // adjust next character if a wider glyph is found
                targetIndex = valueIndex + offset++;
                if( targetIndex >= line.length ) {
                    // if we are out of the target rectangle then stop adjusting
                    break;
                }
                line[targetIndex] = 0;
            }
        }
    }

    void drawSymbol( BulletChunk symbol, int xPosition, int yPosition ) throws ReportException2 {
        String value;
        // Levels 1, 2 and the default map to fixed marks; levels 5 to 9 map to a number formatted
        // by ListChunk.
        switch( symbol.getLevel() ) {
            case 1:
                value = "#";
                break;
            case 2:
                value = "o";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                value = ListChunk.formatNumber( symbol.getValue(), symbol.getLevel() );
                break;
            default:
                value = "*";
                break;
        }
        // Goes through the renderer so the same position conversion and clipping apply. Inside a
        // table, the cell cursor is used instead of the given position.
        renderer.writeNumber( new TextChunk( value, null ), xPosition, yPosition, 0 );
    }
}
