package com.inet.report.config.font2;

import com.inet.report.ReportHelper;
import com.inet.report.config.font.CharMap;
import com.inet.report.config.font.CharWidthProvider;
import com.inet.report.config.font.FontNameProvider;
import com.inet.report.config.font.UnicodeBlocks;

import java.io.IOException;
import java.io.Serializable;

/**
 * Container for a font with configuration options.
 */
public class ConfiguredFont implements CharWidthProvider, Serializable
{

    private static final long serialVersionUID = 6389221990699542273L;

    private static final boolean useSubset = true;

    /**
     * Marker value meaning that no separator character is used in the display name.
     */
    private static final char noSeparator = Character.MAX_VALUE;

    /**
     * Separator between the family name and the style part in the display name.
     */
    private static char separatorChar = ',';

    private static final boolean fixedPitchAllowed = true;

    /**
     * the owner of the font.
     */
    TrueTypeParser fontCollection;

    /**
     * index of this font in the fontCollection.
     */
    int fontIndex;

    /**
     * the TrueType font.
     */
    private TrueTypeFont fontProgram;

    /**
     * true if this font is used.
     */
    boolean marked;

    /**
     * true if this font is used.
     */
    boolean active;

    /**
     * Typographic ascent relative to baseline of the font.
     */
    private int ascent;

    /**
     * Cap height of the font.
     */
    private int capHeight;

    /**
     * Typographic descent relative to baseline of the font.
     */
    private int descent;

    /**
     * Typographic line gap of the font.
     */
    private int lineGap;

    /**
     * Default size of this font.
     */
    int defaultSize = 80;

    /**
     * Minimum x for the FontBoundingBox of this font. Units are 0.001 of the font size.
     */
    int xMin;

    /**
     * Minimum y for the FontBoundingBox of this font. Units are 0.001 of the font size.
     */
    int yMin;

    /**
     * Maximum x for the FontBoundingBox of this font. Units are 0.001 of the font size.
     */
    int xMax;

    /**
     * Maximum y for the FontBoundingBox of this font. Units are 0.001 of the font size.
     */
    int yMax;

    /**
     * the face name of this font
     */
    public String faceName;

    /**
     * Ordered Array of alternative FontNames.
     */
    public String[] fontNames;
    
    /**
     * Style flags for this font
     */
    private int style;

    /**
     * options or null if no postscript font will be generated
     */
    private FontNameProvider psOptions = null;

    /**
     * the number of pixels which the shadow is shifted.
     */
    private int shadowDx, shadowDy;

    /**
     * the suggested shadow border.
     */
    private int shadowWidth;

    /**
     * Create a new font
     *
     * @param tof The TrueType file
     * @param ttf the TrueType font reader
     * @param style the style of the font
     * @param fontNameProvider the options for the PostScript generation or null
     * @param fontNames ordered array of alternative font names
     * @see #fontNames
     */
    ConfiguredFont( TrueTypeParser tof, TrueTypeFont ttf, int style, FontNameProvider fontNameProvider, String[] fontNames )
    {
        this.fontCollection = tof;
        this.fontProgram = ttf;
        this.psOptions = fontNameProvider;
        this.style = style;
        this.faceName = ttf.getFaceName();
        // Metrics must be read before writePostScript, which passes this font to PsFontWriter, and
        // before initShadow, which copies ascent and descent.
        readMetrics(); // needed to determinate widths
        if( fontNameProvider != null )
        {
            // Any failure, including errors, is only logged; the font is still created, just
            // without PostScript output.
            try
            {
                writePostScript();
            }
            catch( Throwable e )
            {
                ReportHelper.error( "can't generate postscript " + e.getMessage() );

            }
        }
        initShadow();

        // Assigned last, so fontNames is still null while PsFontWriter runs during construction.
        this.fontNames = fontNames;
    }

    /**
     * Returns the style of this font
     * @return style
     * @see java.awt.Font#getStyle()
     */
  public final  int getStyle() {
            return style;
	}



      /**
       * mark this font as used.
       */
    void markActive()
    {
        // Both flags are only ever set together here, so isMarked and isActive report the same
        // state.
        marked = active = true;
    }

    /**
     * @return true if this font is marked as used.
     */
    public boolean isMarked()
    {
        return marked;
    }




    /**
     * generate the PostScript font.
     *
     * @throws IOException
     */
    private void writePostScript() throws IOException
    {
        CharMap charMap = fontProgram.getGlyphMap();

        // The writer is created only for its side effects; the instance is not kept.
        new PsFontWriter( this, fontCollection.getFontPath(), faceName, charMap, psOptions );
      
    }

    
    
    
    /**
     * read the metric values from the true type font, scaled to 1/1000 of the font size.
     */
    private void readMetrics()
    {

        // All metrics are scaled to 1/1000 of the em and truncated.
        final int ffSize = fontProgram.getUnitsPerEm();

        int typoAscender = fontProgram.getWinAscent();
        int typoDescender = fontProgram.getWinDescent();
        int typoLineGap = fontProgram.getLineGap();
        // The Windows descent is a positive distance, so it is negated to give a value below the
        // baseline. With 2048 units per em and a Windows ascent of 1854, ascent becomes 1854000 /
        // 2048 = 905.
        this.ascent = ( typoAscender * 1000 ) / ffSize;
        this.descent = ( typoDescender * -1000 ) / ffSize;
        this.lineGap = ( typoLineGap * 1000 ) / ffSize;
         
        

        // A zero ascent falls back to the typographic values. capHeight is only set in this branch
        // and stays 0 otherwise.
        if( ascent == 0 )
        { 

            typoAscender = fontProgram.getTypoAscender();
            typoDescender = fontProgram.getCapHeight();
            typoLineGap = fontProgram.getTypoDescender();
           int typoTypoLineGap = fontProgram.getTypoLineGap();

            this.ascent = ( typoAscender * 1000 ) / ffSize;
            this.capHeight = ( typoDescender * 1000 ) / ffSize;
            // The typographic descender is already signed, so it is not negated here.
            this.descent = ( typoLineGap * 1000 ) / ffSize;
            this.lineGap = ( typoTypoLineGap * 1000 ) / ffSize;

            // Last fallback to the hhea values; capHeight keeps what the typographic branch set.
            if( ascent == 0 )
            {
                typoAscender = fontProgram.getHheaAscender();
                typoDescender = fontProgram.getLineGap();
                typoLineGap = fontProgram.getHheaDescender();


                this.ascent = ( typoAscender * 1000 ) / ffSize;
                this.lineGap = ( typoDescender * 1000 ) / ffSize;
                this.descent = ( typoLineGap * 1000 ) / ffSize;

            }
        }

        int xMin = fontProgram.getXMin();
        int yMin = fontProgram.getYMin();
        int xMax = fontProgram.getXMax();
        int yMax = fontProgram.getYMax();

        // The bounding box uses the same 1/1000 scaling, truncated toward zero.
        this.xMin = ( xMin * 1000 ) / ffSize;
        this.yMin = ( yMin * 1000 ) / ffSize;
        this.xMax = ( xMax * 1000 ) / ffSize;
        this.yMax = ( yMax * 1000 ) / ffSize;

    }

    /**
     * @param gix the index in the width table.
     * @return the advance width at this index.
     * @see TrueTypeFont#getAdvanceWidths()
     */
    int getCharWidthAt( final int gix )
    {
        final int[] advances = fontProgram.getAdvanceWidths();
        // gix must not be negative; larger indices are clamped to the last entry.
        if( gix >= advances.length )
        {
            // indices beyond the table use the last advance width
            return advances[advances.length - 1];
        }
        return advances[gix];
    }

    /**
     * @return number of advance widths, 0 if there are none.
     */
    int getWidthCount()
    {
        final int[] advances = fontProgram.getAdvanceWidths();
        return advances != null ? advances.length : 0;
    }


    /**
     * Get the offset of a table
     * @param nameId the table id
     * @return the table offset
     */
    int lookupTable( int nameId )
    {
        // -1 in the offset table marks a missing table, so callers get a RuntimeException instead
        // of an offset.
        if( fontCollection.getTableOffsets()[fontIndex][nameId] == -1 )
            throw new RuntimeException( "Table not found " + fontIndex + " : " + nameId );
        return fontCollection.getTableOffsets()[fontIndex][nameId];
    }

    /**
     * Typographic ascent
     * @return the typographic ascent relative to baseline for the font in 1/1000 points
     */
    public int getAscent()
    {
        return ascent;
    }

    /**
     * CapHeight
     * @return the cap height for the font in 1/1000 points
     */
    public int getCapHeight()
    {
        return capHeight;
    }
    
    /**
     * Typographic descent
     * @return the typographic descent relative to baseline for the font in 1/1000 points
     */
    public int getDescent()
    {
        return descent;
    }

    /**
     * Typographic line gap
     * @return line gap in in 1/1000 points
     */
    public int getLineGap()
    {
        return lineGap;
    }

    public int getXMin()
    {
        return xMin;
    }

    public int getYMin()
    {
        return yMin;
    }

    public int getXMax()
    {
        return xMax;
    }

    public int getYMax()
    {
        return yMax;
    }


    /**
     * Check the beginning of a binary array for a match with a tag
     * @param b the array to check
     * @param offset posiition in <code>b</code>
     * @param tag the tag to check (offset is ignored)
     * @param throwException if true, log the mismatch
     * @return true if b contains the tag at <code>offset</code>
     */
    static boolean matchTag( byte[] b, int offset, byte[] tag, boolean throwException )
    {
        for( int i = 0; i < tag.length; i++ )
        {
            // b must hold at least offset + tag.length bytes, or an index exception is thrown.
            if( b[i + offset] != tag[i] )
            {
                // Despite its name, the flag only logs the expected and the found bytes; the
                // method never throws for a mismatch.
                if( throwException )
                {
                    byte[] check = new byte[tag.length];
                    System.arraycopy( b, offset, check, 0, tag.length );
                    ReportHelper.info( "tag " + new String( tag ) + " : " + new String( check ) );
                }
                return false;
            }
        }
        return true;
    }

    int getNumGlyphs()
    {
        return fontProgram.getNumGlyphs();
    }

    int getAvgWidth()
    {
        return fontProgram.getNumGlyphs();
    }

    char mapCharCode( char c )
    {
        return fontProgram.toGlyph( c );
    }

    int getGlyphIndex( char c )
    {
        return fontProgram.getGlyphAdvance( c );
    }

    /**
     * @return the flags of the font
     */
    int getFlags()
    {

        return fontProgram.getFlags();

    }

    /**
	 * @param ch
	 *            The char to measure
	 * @return The width that the character takes up in pixels
	 */
    public int charWidth( char ch )
    {
    	return fontProgram.getCharWidth(ch);
    }

    /**
	 * @param ch
	 *            The char to measure
	 * @return The width that the character takes up in pixels
	 */
    @Override
    public int getCharWidth( char ch )
    {
    	return charWidth(ch);
    }

    public boolean isEmbedded()
    {
        return fontCollection.getFont( fontIndex ).isEmbedded();
    }

    /**
     * Allow to check whether or not a particular character can be displayed by this font.
     *
     * @param c
     *            the character to check
     * @return true if this font can display the specified character, false otherwise.
     */
    public boolean canDisplay( char c )
    {
    	return fontProgram.canDisplay(c);
    }

    /**
     * check a string for the chars which the font would display.
     *
     * @param tc the text
     * @param base if true, every character is mapped into the range 0xF000 before the check.
     * @return true if all chars of tc are availible otherwise false.
     */
    public boolean canDisplayString( String tc, boolean base )
    {

        // An empty string returns true.
        for( int i = 0; i < tc.length(); i++ )
        {
            // With base set, 'A' (0x41) is checked as 0xF041.
            int c = base ? tc.charAt( i ) | 0xf000 : tc.charAt( i );
            if( !canDisplay( (char)c ) )
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Get the shadow dx.
     *
     * @return the shadow dx.
     */
    int getShadowDx()
    {
        return shadowDx;
    }

    /**
     * Get the shadow dy.
     *
     * @return the shadow dy.
     */
    int getShadowDy()
    {
        return shadowDy;
    }

    /**
     * Get the border for the shadow Rectangle.
     *
     * @return the border of the shadow.
     */
    int getShadowWidth()
    {
        return shadowWidth;
    }

    /**
     * initialise the values for the shadow rectangle.
     */
    private void initShadow()
    {
        int hheaAscent = fontProgram.getHheaAscender();
        int hheaDescent = fontProgram.getHheaDescender();
        int hheaLineGap = fontProgram.getLineGap();
        // Shadow values are only set when all three hhea values are zero; otherwise they stay 0
        // and hasShadow returns false. shadowWidth is in font units, e.g. a typographic line gap
        // of 200 gives 40.
        if( hheaAscent == 0 && hheaDescent == 0 && hheaLineGap == 0 )
        {
            shadowDx = ascent;
            shadowDy = -descent;
            shadowWidth = fontProgram.getTypoLineGap()  / 5;
        }
    }

    /**
     * @return true if this font has shadow properties.
     */
    boolean hasShadow()
    {
        return shadowDx != 0 || shadowDy != 0 || shadowWidth != 0;
    }

    /**
     * @return the unicode blocks of this font
     */
    public UnicodeBlocks getFontEntry()
    {
        return fontCollection.getEmbedRange( fontIndex );
    }

    /**
     * true if this font is used.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * cached result of {@link #getDisplayName()}.
     */
    private String displayName;

    /**
     * @return a name of this font wich can used as name, e.g. for a PDF.
     */
    public String getDisplayName()
    {
        {
            // Computed once and cached; later changes to the public faceName are not reflected.
            if( displayName == null )
            {
                displayName = faceName;

                String[][] familyNames = fontCollection.getFamilyNames();
                // Always uses the first family name of the collection, whatever fontIndex is.
                if( familyNames != null && familyNames.length != 0 )
                {
                    String[] familyName0 = familyNames[0];
                    String name = mergeFaceName( faceName, familyName0[0] );
                    // When faceName does not start with the family name, the plain faceName is
                    // kept.
                    if( name != null )
                        displayName = name;
                }
            }
        }
        return displayName;
    }

    /**
     * merge the style name of a font with the family name. The spaces of the family name are removed and a space
     * after the family name is replaced with the separator character. e.g. font name "Times New Roman Bold" and
     * family name "Times New Roman" become "TimesNewRoman,Bold"
     *
     * @param faceName the font name of the font
     * @param family the family name of the font
     * @return null if the font name does not start with the family name.
     */
    @SuppressWarnings( "nls" )
    static String mergeFaceName( String faceName, String family )
    {
        String displayName = null;

        int fontLength = faceName.length();
        int fontIndex = family.length();
        // Returns null when faceName does not start with family; an empty family matches every
        // face name.
        if( faceName.startsWith( family ) )
        {
            StringBuffer nameWithoutSpaces = new StringBuffer();
            int length = fontIndex;
            for( int i = 0; i < length; i++ )
            {
                char c = family.charAt( i );
                if( !Character.isWhitespace( c ) )
                {
                    nameWithoutSpaces.append( c );
                }
            }

            // E.g. "Times New Roman Bold" with family "Times New Roman": 15 chars match, the space
            // at index 15 becomes ',', then "Bold" follows, giving "TimesNewRoman,Bold". A face
            // name equal to the family gives "TimesNewRoman".
            if( fontIndex < fontLength )
            {
                // separatorChar is static and not final; when it equals noSeparator, the space
                // after the family is kept as is.
                if( separatorChar != noSeparator )
                {
            	// Only a single space right after the family is replaced; otherwise the rest is
            	// appended unchanged, e.g. "ArialBlack" with family "Arial" stays "ArialBlack".
            	if( faceName.charAt( fontIndex ) == ' ' )
            	{

            			nameWithoutSpaces.append( separatorChar );
                        fontIndex++;
            	}
            }

                nameWithoutSpaces.append( faceName.substring( fontIndex, fontLength ) );
            }

            displayName = nameWithoutSpaces.toString();
        }

        return displayName;
    }

}
