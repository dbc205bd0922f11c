/*
 * Holds the metrics of one built-in font face: per-glyph widths reached through a character map,
 * plus ascent, descent, bounding box and other values set through setMetrics. forStyle is the
 * entry point; it creates the face for a font id and style on first use and keeps it in a static 3
 * by 4 table, so later calls return the same object. Characters without a glyph fall back to a
 * default width.
 */
package com.inet.report.config.font.metrics;

import com.inet.report.config.font.CharMap;
import com.inet.report.ReportHelper;

public class FontInfo
{

    /**
     * Indexed by font id 0 to 2 and style 0 to 3, and filled lazily by forStyle.
     */
    private static FontInfo[][] instances = new FontInfo[3][4];

    /**
     * Width returned for characters that the map has no glyph for.
     */
    final static int defaultWidth = 500;

    private CharMap charMap;

    /**
     * Indexed by the glyph index from charMap, not by the character.
     */
    private int[] widths;

    private int style;

    private int italicAngle;

    private int ascent;

    private int descent;

    private int leading;

    private int capHeight;

    private int bboxLeft;

    private int bboxBottom;

    private int bboxRight;

    private int bboxTop;

    private int stemV;

    private int flags;

    /**
     * No method here changes it, so getStemH always returns 200.
     */
    private int stemH = 200;

    /**
     * Height of the lower case letters, 0 if unknown.
     */
    int xHeight;

    FontInfo( CharMap charMap, int[] widths, int style )
    {
        this.charMap = charMap;
        this.widths = widths;
        this.style = style;
    }

    /**
     * Stores the values as given; xHeight and stemH are not touched.
     */
    void setMetrics( int italicAngle, int ascent, int descent, int leading, int capHeight, int bboxLeft, int bboxBottom, int bboxRight, int bboxTop, int stemV, int flags )
    {
        this.italicAngle = italicAngle;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        this.capHeight = capHeight;
        this.bboxLeft = bboxLeft;
        this.bboxBottom = bboxBottom;
        this.bboxRight = bboxRight;
        this.bboxTop = bboxTop;
        this.stemV = stemV;
        this.flags = flags;
    }

    public int getAscent()
    {
        return ascent;
    }

    public int getDescent()
    {
        return descent;
    }

    public int getLeading()
    {
        return leading;
    }

    public int getStemV()
    {
        return stemV;
    }

    public int getItalicAngle()
    {
        return italicAngle;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getBboxLeft()
    {
        return bboxLeft;
    }

    public int getBboxBottom()
    {
        return bboxBottom;
    }

    public int getBboxRight()
    {
        return bboxRight;
    }

    public int getBboxTop()
    {
        return bboxTop;
    }

    public int getCharWidth( char ch )
    {
        char glyphIndex = charMap.get( ch );
        if( glyphIndex != '\uffff' )
        {
            return widths[glyphIndex];
        }
        return defaultWidth;
    }

    public int getStyle()
    {
        return style;
    }

    public int getCapHeight()
    {
        return capHeight;
    }

    public int getStemH()
    {
        return stemH;
    }

    public int getXHeight()
    {
        return xHeight;
    }

    // returns the cached metrics for the built-in font with the given id (0 to 2) and style (0 to 3)
    public static FontInfo forStyle( int id, int style )
    {
        // Ids above 2 or styles above 3 would fall outside the table, so they are rejected with a
        // RuntimeException.
        if( id < 0 || id > 2 || style < 0 || style > 3 )
        {
            throw new RuntimeException( "Illegal font parameter: " + id + ":" + style );
        }

        FontInfo fi = instances[id][style];
        if( fi == null )
        {
            switch( id )
            {
                case 0:
                    switch( style )
                    {
                        case 0:
                            fi = new SerifRegularFontInfo();
                            break;
                        case 1:
                            fi = new SerifFontInfo();
                            break;
                        case 2:
                            fi = new SerifItalicFontInfo();
                            break;
                        case 3:
                            fi = new SerifBoldItalicFontInfo();
                            break;
                        default:
                            ReportHelper.error( "invalid font style " + style );
                            fi = new SerifRegularFontInfo();
                    }
                    break;

                case 1:
                    switch( style )
                    {
                        case 0:
                            fi = new SansFontInfo();
                            break;
                        case 1:
                            fi = new StyledFontInfo();
                            break;
                        case 2:
                            fi = new SansItalicFontInfo();
                            break;
                        case 3:
                            fi = new SansBoldItalicFontInfo();
                            break;
                        default:
                            ReportHelper.error( "invalid font style " + style );
                            fi = new SansFontInfo();
                    }
                    break;

                case 2:
                    // all styles share one instance
                    fi = instances[id][0];
                    if( fi == null )
                    {
                        fi = new SymbolFontInfo();
                        // Example: the first forStyle(2, 3) creates the object and stores it in
                        // slot [2][0] and slot [2][3]; a later forStyle(2, 1) finds slot [2][1]
                        // empty and reuses [2][0].
                        instances[id][0] = fi;
                    }
                    break;
            }

            // Stored so that the switch runs only once per id and style.
            instances[id][style] = fi;
        }
        return fi;
    }

}
