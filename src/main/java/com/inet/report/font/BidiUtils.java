package com.inet.report.font;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.ObjectList;

/**
 * Utilities to reorder text with Hebrew or Arabic parts into a string that can be rendered from left to right.
 */
public class BidiUtils
{
    private static final boolean debugEnabled = false;

    /**
     * The level-processing mode.
     */
    public static final int MODE_NONE = 0;

    /**
     * The level-processing mode.
     */
    public static final int MODE_LTR = 1;

    /**
     * The level-processing mode.
     */
    public static final int MODE_RTL = 4;

    /**
     * The level-processing mode.
     */
    public static final int MODE_AUTO = 8;

    /**
     * The level-processing mode.
     */
    public static final int MODE_ARABIC = 32;

    /**
     * The level-processing mode.
     */
    public static final int MODE_HEBREW = 64;

    /**
     * The level-processing mode.
     */
    public static final int MODE_ARABIC_HEBREW = MODE_ARABIC | MODE_HEBREW;

    /**
     * The level-processing mode.
     */
    public static final int MODE_INDIC = 128;

    /**
     * The level-processing mode.
     */
    public static final int MODE_COMPLEX = MODE_ARABIC_HEBREW | MODE_INDIC;

    /**
     * The default level-processing mode.
     */
    public static final int MODE_DEFAULT = MODE_NONE;

    /**
     * Mode for shaped strings.
     */
    public static final int MODE_SHAPED = 1 << 8;

    /**
     * Same as MODE_SHAPED.
     * @see #MODE_SHAPED
     */
    public static final int MODE_SHAPED_FULL = MODE_SHAPED;

    /**
     * Returns a string ready to render from left to right if the input string contains Hebrew or Arabic chars.
     *
     * @param text The input text.
     *
     * @param debugBuf helper buffer passed to the runs, can be null.
     * @return the reordered string.
     *
     */
    public static String reorder( String text, StringBuffer debugBuf )
    {
        if( text == null || text.length() == 0 )
        {
            return text;
        }

        // Only chars in U+0590..U+06FF trigger reordering. Other text, e.g. Syriac alone, is
        // returned as the same instance.
        if( containsHebrewOrArabic( text ) )
        {
            return reorder( text, debugBuf, true );
        }
        return text;
    }

    /**
     * Splits the text into runs of equal bidirectional level, shapes the Arabic runs and joins the runs
     * in visual order.
     *
     * @param text The input text.
     * @param debugBuf helper buffer passed to the runs, can be null.
     * @param rectify true to mirror and reverse the right-to-left runs.
     * @return the reordered string.
     */
    public static String reorder( String text, StringBuffer debugBuf, boolean rectify )
    {
        if( text == null || text.length() == 0 )
        {
            return text;
        }

        if( containsHebrewOrArabic( text ) )
        {
            byte[] levels = new BidiLevels( text, (byte)-1 ).getLevels();
            // One level per char is required, since the levels index the text directly.
            if( levels.length != text.length() )
            {
                throw new IllegalStateException( "invalid level data" ); //$NON-NLS-1$
            }
            ObjectList list = new ObjectList();
            int end;
            // Splits the text into maximal runs of equal level. A run becomes a ShapedRun if any
            // of its chars lies in U+0600..U+06FF.
            for( int start = 0; start < levels.length; start = end )
            {
                boolean arabic = isArabic( text.charAt( start ) );
                byte level = levels[start];
                for( end = start + 1; end < levels.length && levels[end] == level; end++ )
                {
                    if( !arabic )
                    {
                        arabic = isArabic( text.charAt( end ) );
                    }
                }
                addRun( start, end, level, arabic, text, list, rectify );
            }
            if( list != null )
            {
                for( int i = 0; i < list.size(); i++ )
                {
                    Object run = list.elementAt( i );
                    // Arabic runs are shaped while each run still holds only its own chars, before
                    // runs are joined.
                    if( run instanceof ShapedRun )
                    {
                        if( rectify )
                        {
                            ((ShapedRun)run).shapeReordered( debugBuf );
                        }
                        else
                        {
                            ((ShapedRun)run).shape( debugBuf );
                        }
                    }
                }
            }
            int max = maxLevel( list );
            // join neighbouring runs of the current level, reverse them and lower their level
            BidiRun current = null;
            // From the highest level down to 1, runs at that level are joined and lowered, so at
            // the next level they merge with their neighbours. Levels 0,1,2,1 give this result:
            // level 2 reverses the third run, then level 1 joins runs two to four and reverses
            // them once more.
            for( int level = max; level > 0; level-- )
            {
                for( int i = 0; i < list.size(); i++ )
                {
                    BidiRun run = (BidiRun)list.elementAt( i );
                    if( run != null )
                    {
                        if( run.level == level )
                        {
                            // Runs merged earlier are nulled. Nulls are skipped so they don't end
                            // a sequence.
                            if( current != null )
                            {
                                current.append( run );
                                list.setElementAt( null, i );
                            }
                            else
                            {
                                current = run;
                            }
                        }
                        else if( current != null )
                        {
                            // Without rectify, runs are joined and lowered but their chars keep
                            // logical order.
                            if( rectify )
                            {
                                current.reverse();
                            }
                            current.level--;
                            current = null;
                        }
                    }
                }
                // A sequence reaching the end of the list is closed here.
                if( current != null )
                {
                    if( rectify )
                    {
                        current.reverse();
                    }
                    current.level--;
                    current = null;
                }
            }
            // The output is the surviving runs in list order.
            StringBuffer result = new StringBuffer();
            for( int i = 0; i < list.size(); i++ )
            {
                BidiRun run = (BidiRun)list.elementAt( i );
                if( run != null )
                {
                    run.appendTo( result, debugBuf );
                }
            }
            return result.toString();
        }
        return text;
    }

    /**
     * Returns a string ready to render from left to right.
     *
     * @param text The input text, can be null.
     * @return the reordered string.
     */
    public static String reorderText( String text )
    {
        return reorder( text, null );
    }

    /**
     * Testing the string for Arabic Unicode values.
     *
     * @param sourceString .
     * @return true if found some.
     */
    public static boolean containsArabic( String sourceString )
    {
        for( int i = 0; i < sourceString.length(); i++ )
        {
            if( isArabic( sourceString.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if giving character is Arabic character
     *
     * @param ch .
     * @return true if is Arabic character
     */
    private static boolean isArabic( char ch )
    {
        if( ch < 0x0600 || ch > 0x06FF )
        {
            return false;
        }
        return true;
    }

    /**
     * Testing the string for Devanagari Unicode values.
     *
     * @param sourceString .
     * @return true if found some.
     */
    public static boolean containsDevanagari( String sourceString )
    {
        for( int i = 0; i < sourceString.length(); i++ )
        {
            if( isDevanagari( sourceString.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if giving character is Devanagari character
     *
     * @param ch .
     * @return true if is Devanagari character
     */
    private static boolean isDevanagari( char ch )
    {
        if( ch < 0x0900 || ch > 0x097F )
        {
            return false;
        }
        return true;
    }

    /**
     * Testing the string for Hebrew or Arabic Unicode values.
     *
     * @param str .
     * @return true if found some.
     */
    public static boolean containsHebrewOrArabic( String str )
    {
        for( int i = 0; i < str.length(); i++ )
        {
            if( isHebrewOrArabic( str.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if giving character is Hebrew or Arabic character
     *
     * @param ch .
     * @return true if is Hebrew or Arabic character
     */
    private static boolean isHebrewOrArabic( char ch )
    {
        if( ch < 0x0590 || ch > 0x06FF )
        {
            return false;
        }
        return true;
    }

    private static boolean isRtlLetter( char ch )
    {
        // Digits inside the range, such as Arabic-Indic digits, are not treated as RTL letters.
        if( ch < 0x0590 || ch > 0x074F || Character.isDigit( ch ) )
        {
            return false;
        }
        return true;
    }

    private static boolean isLtrStrong( char ch )
    {
        // Any char outside U+0590..U+074F that isn't neutral counts as strong LTR, including
        // punctuation not listed in isPunctuation.
        if( (ch >= 0x0590 && ch <= 0x074F) || isNeutralChar( ch ) )
        {
            return false;
        }
        return true;
    }

    private static boolean isNeutralChar( char ch )
    {
        // Neutral means whitespace, a digit of any script, an ISO control char or one of the
        // listed punctuation chars.
        if( !Character.isWhitespace( ch ) && !Character.isDigit( ch ) && !Character.isISOControl( ch ) && !isPunctuation( ch ) )
        {
            return false;
        }
        return true;
    }

    private static boolean isPunctuation( char ch )
    {
        boolean result = false;
        switch( ch )
        {
            case '/':
            case ':':
            case '?':
            case '!':
            case '\'':
            case '"':
            case ',':
            case '.':
            case ';':
            case '\\':
                result = true;
                break;
        }
        return result;
    }

    private static ObjectList buildRuns( String text, boolean rtl )
    {
        if( text == null || text.length() == 0 )
        {
            return null;
        }
        Object last = null;
        ObjectList list = new ObjectList();
        IntList ltrRun = new IntList();
        int startRun = 0;
        boolean ltrSt = true;
        boolean ltr = true;
        int level = 0;
        int text2level = 0;
        boolean embedding = false;
        boolean arabic = containsArabic( text );
        for( startRun = 0; startRun < text.length(); startRun++ )
        {
            char ch = text.charAt( startRun );

            if( isLtrStrong( ch ) )
            {
                break;
            }
            if( isRtlLetter( ch ) )
            {
                text2level = 1;
                level = 1;
                ltrSt = false;
                ltr = false;
            }
        }

        Object lastEmbeddingRun = null;
        int lastRunStart = 0;
        for( int i = startRun + 1; i < text.length(); i++ )
        {
            char ch = text.charAt( i );

            if( embedding )
            {
                if( ch == 0x12 )
                {
                    addRun( lastRunStart, i, level, arabic, text, list, rtl );
                    ltr = !ltr;
                    embedding = false;
                    if( level > text2level )
                    {
                        level--;
                    }
                    lastRunStart = i + 1;
                }
                continue;
            }

            if( ltr )
            {
                if( ch == 0x10 )
                {
                    addRun( lastRunStart, i, level, arabic, text, list, rtl );
                    ltr = false;
                    embedding = true;
                    level++;
                    lastRunStart = i + 1;
                    continue;
                }
                if( isRtlLetter( ch ) )
                {
                    addRun( lastRunStart, i, level, arabic, text, list, rtl );
                    lastRunStart = i;
                    if( ltrRun == null )
                    {
                        ltrRun = new IntList();
                    }
                    ltrRun.addElement( i );
                    ltr = false;
                    if( ltr == ltrSt )
                    {
                        level = text2level;
                    }
                    else
                    {
                        level = text2level + 1;
                    }
                }
            }
            else
            {
                if( ch == 0x0E )
                {
                    addRun( lastRunStart, i, level, arabic, text, list, rtl );
                    ltr = true;
                    embedding = true;
                    level++;
                    lastRunStart = i + 1;
                    continue;
                }
                if( isLtrStrong( ch ) )
                {
                    addRun( lastRunStart, i, level, arabic, text, list, rtl );
                    lastRunStart = i;
                    if( ltrRun == null )
                    {
                        ltrRun = new IntList();
                    }
                    ltrRun.addElement( i );
                    ltr = true;
                    if( ltr == ltrSt )
                    {
                        level = text2level;
                    }
                    else
                    {
                        level = text2level + 1;
                    }
                }
            }
        }
        addRun( lastRunStart, text.length(), level, arabic, text, list, rtl );
        return list;
    }

    private static void addRun(
        int from,
        int to,
        int level,
        boolean containsArabic,
        String text,
        ObjectList list,
        boolean rectify )
    {
        if( list == null )
        {
            throw new IllegalArgumentException( "run list is null" ); //$NON-NLS-1$
        }
        // Empty ranges add no run.
        if( from >= to )
        {
            return;
        }
        // Only odd levels are mirrored, and only when rectify is set.
        boolean reverse = (level % 2 != 0) && rectify;
        StringBuffer buf = new StringBuffer( to - from );
        for( int i = from; i < to; i++ )
        {
            char ch = text.charAt( i );
            if( reverse )
            {
                buf.append( BidiLevels.mirror( ch ) );
            }
            else
            {
                buf.append( ch );
            }
        }
        // The Arabic flag covers the whole run, so one Arabic char makes the run a ShapedRun.
        Object run = containsArabic ? (Object)new ShapedRun( buf, level ) : new BidiRun( buf, level );
        list.addElement( run );
    }

    private static int maxLevel( ObjectList list )
    {
        // Called before any entry is nulled. All-zero levels give 0, which skips the reordering
        // loop.
        int max = 0;
        for( int i = 0; i < list.size(); i++ )
        {
            BidiRun run = (BidiRun)list.elementAt( i );
            if( run.level > max )
            {
                max = run.level;
            }
        }
        return max;
    }
}
