package com.inet.report.font;

import com.inet.report.ReportHelper;

import java.awt.Font;
import java.util.HashMap;

/**
 * Container for a specific font, for several font sizes or styles.<br>
 */
public abstract class BaseFont2 {

    private final int size;

    private final String name;

    private final int style;

    private final int hash;

    /**
     * Current index in Stream
     */
    private int fontIndex;

    /**
     * Fallback, if font could not display complete string.
     */
    private HashMap<Character, BaseFont2> fallbackFonts;

    /**
     * Create a new Font from family, size and style programmatically.
     * 
     * @param fontFamily font family
     * @param style combining {@link Font#BOLD} and {@link Font#ITALIC}
     * @param pointSize the font size in TWIPs
     */
    protected BaseFont2( String fontFamily, int style, int pointSize ) {
        size = pointSize;
        name = fontFamily;
        // Only bits 1 and 2 are kept, Font.BOLD and Font.ITALIC. Higher bits are dropped, so style
        // 5 becomes 1.
        this.style = style & 3;
        // The hash is computed once from the masked style. The fields it uses are final, so it
        // stays valid and agrees with equals.
        hash = computeHash( name, this.style, size );
    }

    /**
     * Checks for characters of right-to-left and other complex scripts and for directional formatting characters.
     * 
     * @param c the character to check
     * @return <code>true</code> if the character is a character associated with complex scripts
     */
    protected static boolean isComplexScript( char c ) {
        // True for chars from U+0590 to U+0E7F and from U+202A to U+202E.
        return (c >= 0x0590 && c < 0x0e80) || (c >= 0x202A && c < 0x202F);
    }

    /**
     * Compute the width of the string.
     * 
     * @param text string to lookup
     * @return width in TWIPs
     */
    public int stringWidth( String text ) {
        int x = 0;
        int len = text.length();
        for( int i = 0; i < len; i++ ) {
            char c = text.charAt( i );
            if( isComplexScript( c ) ) {
                // A single complex-script char sends the whole string to measureComplex and
                // discards the sum built so far.
                return measureComplex( text );
            }
            int charWidth = charWidth( c );
            // A negative width marks an unknown char. It adds nothing to the width and only logs a
            // warning.
            if( charWidth >= 0 ) {
                x += charWidth;
            } else {
                ReportHelper.warn( "symbol not found c=" + (int)c );
            }
        }
        return x;
    }

    /**
     * @param text text to measure
     * @return the measured width
     */
    public abstract int measureComplex( String text );

    /**
     * Get the width of a given char<br>
     * Subclasses need to implement this method check if font supports given character<br>
     * and return the width of character in TWIPs.<br>
     * Be carefully, that you make this method fast, because it is an often used API method
     * 
     * @param ch a char to lookup
     * @return the width as TWIP
     */
    public abstract int charWidth( char ch );

    /**
     * Get the font ascent in TWIPs
     * 
     * @return value
     */
    public abstract int getAscent();

    /**
     * Get font descent in TWIPs
     * 
     * @return value
     */
    public abstract int getDescent();

    /**
     * Get font lineleading in TWIPs
     * 
     * @return value
     */
    public abstract int getLeading();

    /**
     * The name of the font.<br>
     * 
     * @return name of font
     */
    public final String getName() {
        return name;
    }

    /**
     * Font size in TWIPs
     * 
     * @return the font size
     */
    public final int getSize() {
        return size;
    }

    /**
     * The point size. This is the un-scaled value. Use {@link #getSize()} for scaled values.
     * 
     * @return get the point size.
     */
    public final int getPointSize() {
        // There are 20 TWIPs per point, rounded down: 250 TWIPs gives 12.
        return (int)Math.floor( size / 20. );
    }

    /**
     * Get the font style
     * 
     * @return the style
     */
    public final int getStyle() {
        return style;
    }

    /**
     * Determine if Key matches given font.
     * 
     * @param fontName The name of the font to compare
     * @param fontStyle The fontStyle to compare
     * @param fontSize The fontSize to compare
     * @return matching result
     */
    public final boolean matchesKey( String fontName, int fontStyle, int fontSize ) {
        // Compares against the masked style, so a fontStyle with bits above 2 never matches.
        return size == fontSize && style == fontStyle && name.equals( fontName );
    }

    /**
     * Compare if Object is a Font and the same key is assigned
     * 
     * @param obj the object this font should matches to
     * @return true if obj is an font and the same key is assigned
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj instanceof BaseFont2 ) {
            BaseFont2 f = (BaseFont2)obj;
            // Uses the same fields as computeHash, keeping equals and hashCode consistent.
            return f.size == size && f.style == style && f.name.equals( name );
        }
        return false;
    }

    /**
     * Compute a hashcode for given fontfamlily, style and size.
     * 
     * @param fontFamily The font family to compute a hash code for.
     * @param fontStyle The font style to use for a hash code.
     * @param fontSize The size of the font.
     * @return The hash code of the font.
     */
    public final static int computeHash( String fontFamily, int fontStyle, int fontSize ) {
        return fontSize ^ fontStyle ^ fontFamily.hashCode();
    }

    /**
     * Hashcode
     * 
     * @return hashcode of font
     */
    @Override
    public final int hashCode() {
        return hash;
    }

    /**
     * Create awt Font
     * 
     * @return the font in AWT UI font
     */
    public Font toAwtFont() {
        // Builds a new AWT font on every call. The TWIP size is divided by 15 with integer
        // division, e.g. 250 gives 16.
        return new Font( name, style, size / 15 );
    }

    /**
     * Return if this font is embedded into output
     * 
     * @return <code>true</code> if this font is embedded
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Set the index in stream
     * 
     * @param i the index in stream for the font
     */
    public void setFontIndex( int i ) {
        fontIndex = i;
    }

    /**
     * Get the font index in stream
     * 
     * @return the index
     */
    public int getFontIndex() {
        return fontIndex;
    }

    /**
     * Check if font is able to display the char.
     * 
     * @param c the char
     * @return true if given char is displayable
     */
    public boolean canDisplay( char c ) {
        // The base class accepts every char; subclasses that can tell otherwise override this.
        return true;
    }

    /**
     * @return the fallbackFonts
     */
    public HashMap<Character, BaseFont2> getFallbackFonts() {
        // Returns the map itself, or null when nothing has set it.
        return fallbackFonts;
    }
}
