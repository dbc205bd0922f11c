/*
 * Measures text with an AWT font and turns the results into TWIPs by one factor fixed in the
 * constructor: the requested size over the AWT font size. Single chars are measured by their
 * string bounds, whole strings by a TextLayout, and the vertical metrics come from line metrics
 * read once. It also supplies PDF widths in 1/1000 of the font size, one at a time or as a table
 * for the codes 32 to 255.
 */
package com.inet.report.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.CharWidthProvider;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.nio.charset.Charset;

/**
 * A font measured with an AWT font.
 */
public class FontHolder2 extends BaseFont2 implements CharWidthProvider {

    /**
     * Identity transform, anti-aliased, fractional metrics; shared by all instances, so every font
     * is measured in the same context.
     */
    private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

    private final Font font;

    /**
     * TWIPs per unit of the AWT font size.
     */
    private final double scale;

    private final LineMetrics lineMetrics;

    private final boolean found;

    /**
     * Creates a font for an AWT font.
     *
     * @param font the AWT font
     * @param name the font name
     * @param size the font size in TWIPs
     */
    public FontHolder2( Font font, String name, int size ) {
        // Substitution is allowed here, so the font always counts as found.
        this( font, name, size, true );
    }

    /**
     * Creates a font for an AWT font.
     *
     * @param font the AWT font
     * @param name the font name
     * @param size the font size in TWIPs
     * @param substituteNotFound whether a font that is not installed may be shown with the AWT substitute
     */
    public FontHolder2( Font font, String name, int size, boolean substituteNotFound ) {
        super( name, font.getStyle(), size );
        this.font = font;
        // Example: 240 TWIPs with an AWT size of 12 give a factor of 20; an AWT size of 0 or less
        // gives 0, and every TWIP measure then becomes 0.
        this.scale = font.getSize2D() > 0 ? size / font.getSize2D() : 0;
        this.lineMetrics = font.getLineMetrics( "Xg", FRC );
        // The font counts as not found only when substitution is off, the AWT font came out in the
        // Dialog family and Dialog was not the name asked for; AWT falls back to Dialog for a name
        // it does not know.
        this.found = substituteNotFound || !Font.DIALOG.equals( font.getFamily() ) || Font.DIALOG.equalsIgnoreCase( name );
    }

    /**
     * @return the render context the fonts are measured with
     */
    public static FontRenderContext getFontRenderContext() {
        return FRC;
    }

    /**
     * @return the AWT font
     */
    public Font getFont() {
        return font;
    }

    @Override
    public Font toAwtFont() {
        return font;
    }

    @Override
    public boolean canDisplay( char c ) {
        // When found is false, no char is displayable, even one the substitute could draw.
        return found && font.canDisplay( c );
    }

    @Override
    public int charWidth( char ch ) {
        return (int)Math.round( advance( ch ) * scale );
    }

    @Override
    public int measureComplex( String text ) {
        // TextLayout does not accept an empty string, hence the early return.
        if( text.isEmpty() ) {
            return 0;
        }
        return (int)Math.round( new TextLayout( text, font, FRC ).getAdvance() * scale );
    }

    @Override
    public int getAscent() {
        return (int)Math.round( lineMetrics.getAscent() * scale );
    }

    @Override
    public int getDescent() {
        return (int)Math.round( lineMetrics.getDescent() * scale );
    }

    @Override
    public int getLeading() {
        return (int)Math.round( lineMetrics.getLeading() * scale );
    }

    /**
     * Width of a char in 1/1000 of the font size, as used in PDF.
     *
     * @param c the char
     * @return the width
     */
    @Override
    public int getCharWidth( char c ) {
        // Scales by the AWT size, not to TWIPs: an advance of 6.672 at size 12 gives 556.
        return (int)Math.round( advance( c ) * 1000 / font.getSize2D() );
    }

    /**
     * Builds the widths of the codes 32 to 255 of the WinAnsiEncoding, in 1/1000 of the font size.
     *
     * @return the widths, each preceded by a space
     */
    public OutputBuffer buildWidths() {
        OutputBuffer out = new OutputBuffer();
        Charset cp1252 = Charset.forName( "Cp1252" );
        for( int code = 32; code <= 255; code++ ) {
            // The cast keeps the low eight bits, so a code above 127 becomes a negative byte that
            // Cp1252 still decodes as that code.
            String s = new String( new byte[] { (byte)code }, cp1252 );
            out.write( ' ' );
            out.writeIntAsString( getCharWidth( s.charAt( 0 ) ) );
        }
        return out;
    }

    /**
     * Advance taken as the width of the string bounds of the single char in the shared context.
     */
    private double advance( char c ) {
        return font.getStringBounds( String.valueOf( c ), FRC ).getWidth();
    }
}
