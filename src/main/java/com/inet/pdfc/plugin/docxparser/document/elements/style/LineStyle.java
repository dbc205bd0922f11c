/*
 * Defines a fixed set of border line styles, each with a line count and a numeric type code, and
 * registers every text name passed to its constructor in a shared lowercase lookup map. parse
 * turns a border name read from the document into one of these constants. Initialization order
 * matters: the map must exist before any constant is built, because each constructor writes into
 * it.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * All possible line styles for borders.
 */
public class LineStyle
{

    /**
     * Declared above all constants on purpose; static fields initialize top to bottom, so moving
     * this below them would leave it null while the constructors run and fail class loading.
     */
    private final static Map<String, LineStyle> byName = new HashMap<String, LineStyle>();

    /** No border */
    public final static LineStyle NONE = new LineStyle( 0, 0, "none" );

    /** border definition shall be ignored */
    public static final LineStyle NIL = new LineStyle( 0, 1, "nil" );

    /** simple line */
    public final static LineStyle SINGLE = new LineStyle( 1, 2, "single", "solid", "sng" );

    /** thick single line */
    public static final LineStyle THICK = new LineStyle( 1, 3, "thick" );

    /** double solid line */
    public static final LineStyle DOUBLE = new LineStyle( 2, 4, "double" );

    /**
     * Heavy variants map to the same style as the plain name; Border detects "heavy" in the raw
     * name separately, so "dottedHeavy" yields DOTTED with its heavy flag set.
     */
    public static final LineStyle DOTTED = new LineStyle( 1, 5, "dotted", "dottedHeavy", "sysDot" );

    public static final LineStyle DASHED = new LineStyle( 1, 6, "dashed", "dashedHeavy", "dash" );

    public static final LineStyle SYS_DASH = new LineStyle( 1, 7, "sysDash" );

    public static final LineStyle DOT_DASH = new LineStyle( 1, 8, "dotDash", "dashDotHeavy", "dashDot", "sysDashDot" );

    public static final LineStyle LG_DASH_DOT = new LineStyle( 1, 9, "lgDashDot" );

    public static final LineStyle DOT_DOT_DASH = new LineStyle( 1, 10, "dotDotDash", "dashDotDotHeavy", "sysDashDotDot", "lgDashDotDot" );

    public static final LineStyle TRIPLE = new LineStyle( 3, 11, "triple" );

    public static final LineStyle THIN_THICK_SMALL_GAP = new LineStyle( 2, 12, "thinThickSmallGap" );

    public static final LineStyle THICK_THIN_SMALL_GAP = new LineStyle( 2, 13, "thickThinSmallGap" );

    public static final LineStyle THIN_THICK_THIN_SMALL_GAP = new LineStyle( 3, 14, "thinThickThinSmallGap" );

    public static final LineStyle THIN_THICK_MEDIUM_GAP = new LineStyle( 2, 15, "thinThickMediumGap" );

    public static final LineStyle THICK_THIN_MEDIUM_GAP = new LineStyle( 2, 16, "thickThinMediumGap" );

    public static final LineStyle THIN_THICK_THIN_MEDIUM_GAP = new LineStyle( 3, 17, "thinThickThinMediumGap" );

    public static final LineStyle THIN_THICK_LARGE_GAP = new LineStyle( 2, 18, "thinThickLargeGap" );

    public static final LineStyle THICK_THIN_LARGE_GAP = new LineStyle( 2, 19, "thickThinLargeGap" );

    public static final LineStyle THIN_THICK_THIN_LARGE_GAP = new LineStyle( 3, 20, "thinThickThinLargeGap" );

    public static final LineStyle WAVE = new LineStyle( 1, 21, "wave", "wavyHeavy" );

    public static final LineStyle DOUBLE_WAVE = new LineStyle( 2, 22, "doubleWave", "wavyDouble" );

    public static final LineStyle DASH_SMALL_GAP = new LineStyle( 1, 23, "dashSmallGap" );

    public static final LineStyle DASH_DOT_STROKED = new LineStyle( 1, 24, "dashDotStroked" );

    public static final LineStyle THREE_D_EMBOSS = new LineStyle( 3, 25, "threeDEmboss" );

    public static final LineStyle THREE_D_ENGRAVE = new LineStyle( 3, 26, "threeDEngrave" );

    /**
     * Type codes do not follow declaration order (29 and 31 come before 27, 28, 30 and 32), so
     * nothing may rely on declaration order to recover a code.
     */
    public static final LineStyle DASH_LONG = new LineStyle( 1, 29, "dashLong", "dashLongHeavy", "lgDash" );

    public static final LineStyle DOT = new LineStyle( 1, 31, "dot" );

    public static final LineStyle OUTSET = new LineStyle( 2, 27, "outset" );

    public static final LineStyle INSET = new LineStyle( 2, 28, "inset" );

    public static final LineStyle WORDS = new LineStyle( 1, 30, "words" );

    public static final LineStyle IMAGE = new LineStyle( 1, 32, "image" );

    private final int lineCount;

    private final int typeCode;

    /**
     * Each alias is lowercased before it is stored, which is what makes parse case insensitive; if
     * two constants listed the same alias, the one declared later would replace the earlier map
     * entry.
     */
    private LineStyle( int lineCount, int typeCode, String... textNames )
    {
        this.lineCount = lineCount;
        this.typeCode = typeCode;
        for( String name : textNames )
        {
            byName.put( name.toLowerCase(), this );
        }
    }

    /**
     * Returns the Code mapping this style.
     * 
     * @return the typeCode
     */
    public int getTypeCode()
    {
        return this.typeCode;
    }
    
    /**
     * @return the number of lines of this style
     */
    public int getLineCount()
    {
        return lineCount;
    }

    /**
     * Looks up a line style by its name; unknown names fall back to {@link #SINGLE}.
     *
     * @param name the name of the style, case insensitive
     * @return the line style
     */
    public static LineStyle parse( String name )
    {
        // A null name returns SINGLE directly without a warning. Otherwise the name is lowercased
        // first, e.g. "DashDotHeavy" becomes "dashdotheavy" and resolves to DOT_DASH.
        LineStyle style = name != null ? byName.get( name.toLowerCase() ) : SINGLE;
        // Only a non-null name missing from the map reaches this point; a name such as "zigzag" is
        // logged as unknown and then falls back to SINGLE, so callers never receive null.
        if( style == null && name != null )
        {
            DocXParserPlugin.LOGGER.warn( "Line style '" + name + "' is unknown" );
            return SINGLE;
        }
        return style;
    }
}
