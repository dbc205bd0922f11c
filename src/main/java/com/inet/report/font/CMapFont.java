package com.inet.report.font;

import com.inet.lib.collections.CharCharMap;
import com.inet.lib.collections.CharList;
import com.inet.lib.collections.ObjectList;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.metrics.FontInfo;

import java.io.Serializable;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * 
 * A single byte font for PDF. The font can map at most 255 codes to characters.
 * <p>To use this font the following functions are provided.<br>
 * <ol>
 * <li>reserveChars(String) - add chars to this font</li>
 * <li>encode(String)   - encode a string with the provided chars</li>
 * <li>getFont()        - returns the encoded font as PDF 'Differences' part</li>
 * <li>buildWidths()    - returns the encoded font as PDF 'Widths' part</li>
 * <li>getRange(int)    - returns the instance of this font for the given size</li>
 * <li>getMinChar()     - the minimum char code inside this font</li>
 * <li>getMaxChar()     - the maximum char code inside this font</li>
 * </ol>
 * 
 */
public class CMapFont implements FontHolder, Serializable
{

    static final long serialVersionUID = 39766621012l;

    //DEBUG
    private static final boolean debugEnabled = false;

    /**
     * Prefixes for writeUniName. Each pads the hex digits to four, so 0x41 becomes " /uni0041" and
     * 0x20AC becomes " /uni20AC". The leading space separates entries in the Differences array.
     */
    private static final byte[] uniPrefix = FontUtils.getBytes( " /uni" ); //$NON-NLS-1$

    private static final byte[] uni0Prefix = FontUtils.getBytes( " /uni" + "0".toUpperCase() ); //$NON-NLS-1$

    private static final byte[] uni00Prefix = FontUtils.getBytes( " /uni" + "00".toUpperCase() ); //$NON-NLS-1$

    private static final byte[] uni000Prefix = FontUtils.getBytes( " /uni000" ); //$NON-NLS-1$

    private static final byte[] uPrefix = FontUtils.getBytes( " /u" ); //$NON-NLS-1$

    private static final byte[] cidInitHeader = FontUtils.getBytes( "/CIDInit /ProcSet findresource begin 12 dict begin begincmap " ); //$NON-NLS-1$

    private static final byte[] cidSystemInfo = FontUtils.getBytes( "/CIDSystemInfo << /Registry (F4+0) /Ordering (T1UV) /Supplement 0 >> def\n" ); //$NON-NLS-1$

    private static final byte[] cmapNameType = FontUtils.getBytes( "/CMapName /F4+0 def\n/CMapType 2 def\n" ); //$NON-NLS-1$

    private static final byte[] codespaceBegin = FontUtils.getBytes( "1 begincodespacerange " ); //$NON-NLS-1$

    private static final byte[] codespaceEnd = FontUtils.getBytes( " endcodespacerange\n" ); //$NON-NLS-1$

    private static final byte[] bfcharBegin = FontUtils.getBytes( " beginbfchar\n" ); //$NON-NLS-1$

    private static final byte[] bfcharEnd = FontUtils.getBytes( "endbfchar\n" ); //$NON-NLS-1$

    private static final byte[] cmapFooter = FontUtils.getBytes( "endcmap CMapName currentdict /CMap defineresource pop end end" ); //$NON-NLS-1$

    /**
     * Maximum code.
     */
    private static final int MAX_CODE = 255;

    /**
     * The minimum printable ascii char. Min char value for low range mapping.
     */
    private static final int MIN_PRINTABLE = 32;

    /**
     * The high range start. Min char value of high range mapping.
     */
    private static final int HIGH_START = 128;

    /**
     * Saves the current 255 char mapping.
     */
    private char[] charMap = new char[MAX_CODE+1];

    /**
     * saves a mapping from real char to embedded char
     */
    private CharCharMap codeMap;

    /**
     * Chars accepted by addChars that still hold a reserved slot. They count against the free
     * codes until encode clears them.
     */
    private CharList pendingChars = new CharList();

    /**
     * first char of the low range.
     */
    private int minLowChar = -1;

    /**
     * last char of the low range.
     */
    private int maxLowChar = -1;

    /**
     * first char of the high range.
     */
    private int minHighChar = -1;

    /**
     * last char of the high range.
     */
    private int maxHighChar = -1;

    /**
     * first char in the font.
     */
    private int minChar;

    /**
     * last char in the font.
     */
    private int maxChar;

    private String name;

    /**
     * Map to get char widths for the winAnsiEncoding.
     */
    private FontInfo metrics;

    /**
     * The ScaledFont instances created from this font.
     */
    private ObjectList ranges;

    /**
     * Shared by getFont and buildWidths. Each call empties it, so the result of one must be
     * consumed before the other is called.
     */
    private OutputBuffer buffer;

    /**
     * Set by the first computeBounds call. minChar and maxChar are not recalculated for chars
     * mapped later.
     */
    private boolean initialized = false;

    /**
     * Number of printable ASCII chars that occupy their own code.
     */
    private int usedCount;

    private int style;

    /**
     * Creates a CMapFont with the specified name, style and size.
     *
     * @param name The font name.
     * @param style The font style.
     * @param size The font size.
     */
    public CMapFont( String name, int style, int size )
    {
        this.name = name;
        this.codeMap = new CharCharMap();
        this.metrics = FontInfo.forStyle( size, style );
        this.ranges = new ObjectList();
        this.style = style;
    }

    /**
     * Add all chars in the specified test string to this font.
     *
     * @param chars chars which should be added.
     * @return true if chars added successfully.
     */
    public boolean reserveChars( String chars )
    {
        // Free codes are 255 minus coded chars, identity ASCII chars, the 32 control codes and
        // pending reservations. A fresh font has 255 - 0 - 0 - 32 - 0 = 223.
        int added = pendingChars.size();
        int avail = MAX_CODE - codeMap.size() - usedCount - MIN_PRINTABLE - added;
        for( int i = 0; i < chars.length(); i++ )
        {
            char ch = chars.charAt( i );
            // Control chars, ASCII chars already on their own code, pending chars and already
            // coded chars need no new slot. A printable ASCII char not yet used still takes one.
            if( (ch < HIGH_START && (ch < MIN_PRINTABLE || charMap[ch] == ch)) || pendingChars.indexOf( ch ) != -1
                || codeMap.contains( ch ) )
            {
                continue;
            }
            if( avail-- > 0 )
            {
                pendingChars.add( ch );
                continue;
            }

            // Chars before the first one that did not fit stay pending.
            return false;
        }
        return true;
    }

    /**
     * Encode the specified string into an font embeddable byte array.
     *
     * @param text Text to encode.
     * @return The byte array.
     */
    public byte[] encode( String text )
    {
        int length = text.length();
        byte[] bytes = new byte[length];
        for( int i = 0; i < length; i++ )
        {
            // Throws a RuntimeException when no code below 255 is free.
            char code = mapChar( text.charAt( i ) );
            // Codes from 128 up become negative bytes; only the low eight bits are used.
            bytes[i] = (byte)code;
        }
        // Releases all reservations, even for pending chars that did not occur in text.
        pendingChars.clear();
        return bytes;
    }

    private char mapChar( char ch )
    {
        // Printable ASCII chars keep their own code when that slot is free or already theirs.
        // Control chars are returned unchanged and never recorded.
        if( ch < HIGH_START )
        {
            if( ch < MIN_PRINTABLE || charMap[ch] == ch )
            {
                return ch;
            }
            if( charMap[ch] == 0 )
            {
                charMap[ch] = ch;
                usedCount++;
                if( ch > maxLowChar )
                {
                    maxLowChar = ch;
                }
                if( minLowChar == -1 || ch < minLowChar )
                {
                    minLowChar = ch;
                }
                return ch;
            }
        }
        // Reached for chars of 128 and above, and for ASCII chars whose own slot holds another
        // char.
        char code = codeMap.get( ch );
        // '\uffff' means that the char has no code yet
        if( code == '\uffff' )
        {
            code = 0;
            // An ASCII char without its own slot first takes any free low code, then a high code.
            if( ch < HIGH_START )
            {
                code = findFreeLowCode();
                if( code != 0 )
                {
                    charMap[code] = ch;
                }
                if( code > maxLowChar )
                {
                    maxLowChar = code;
                }
                if( minLowChar == -1 || code < minLowChar )
                {
                    minLowChar = code;
                }
            }
            if( code == 0 )
            {
                code = findFreeHighCode();
                if( code != 0 )
                {
                    charMap[code] = ch;
                    if( code > maxHighChar )
                    {
                        maxHighChar = code;
                    }
                    if( minHighChar == -1 || code < minHighChar )
                    {
                        minHighChar = code;
                    }
                }
                else
                {
                    // A char of 128 or above falls back to the low range once the high range is
                    // full.
                    if( ch >= HIGH_START )
                    {
                        code = findFreeLowCode();
                        if( code != 0 )
                        {
                            charMap[code] = ch;
                            if( code > maxLowChar )
                            {
                                maxLowChar = code;
                            }
                            if( minLowChar == -1 || code < minLowChar )
                            {
                                minLowChar = code;
                            }
                        }
                    }
                }
            }
            // Code 0 is the "none free" result of both searches, so it is never assigned.
            if( code == 0 )
            {
                throw new RuntimeException( "code not found" ); //$NON-NLS-1$
            }
            codeMap.put( ch, code );
        }
        return code;
    }

    /**
     * @return The first free low range code.
     */
    private char findFreeLowCode()
    {
        // Starts at 32 so control codes are never reassigned and 0 can serve as "none found".
        for( int i = MIN_PRINTABLE; i < HIGH_START; i++ )
        {
            if( charMap[i] == 0 )
            {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * @return The first free high range code.
     */
    private char findFreeHighCode()
    {
        // Stops before 255, so code 255 is never handed out.
        for( int i = HIGH_START; i < MAX_CODE; i++ )
        {
            if( charMap[i] == 0 )
            {
                return (char)i;
            }
        }
        return 0;
    }

    private void resetBuffer()
    {
        if( buffer == null )
        {
            buffer = new OutputBuffer();
        }
        else
        {
            buffer.setLength( 0 );
        }
    }

    /**
     * Returns the buffer that contains the 'Differences' data of the font.
     *
     * @return The font data.
     */
    @Override
    public OutputBuffer getFont()
    {
        computeBounds();

        // This is the same buffer object that buildWidths returns.
        resetBuffer();
        int count;
        int cc = 0;

        int start = 0;
        // Low and high ranges each start with an explicit code number, since both calls begin with
        // last = 0.
        count = writeRanges( false, start );
        count += writeRanges( true, start );
        return buffer;
    }

    /**
     * @param high high range.
     * @param last the last written code.
     * @return count.
     */
    private int writeRanges( boolean high, int last )
    {
        int count = 0;
        int len = high ? maxHighChar : maxLowChar;
        for( int i = high ? HIGH_START : 0; i <= len; i++ )
        {
            char ch = charMap[i];
            // Empty codes and codes mapped to themselves need no Differences entry.
            if( ch == 0 || ch == i )
            {
                continue;
            }
            count++;
            // A code number is written only where the sequence breaks. Codes 65 and 66 following
            // each other give " 65 /A /B".
            if( last != i - 1 )
            {
                buffer.write( ' ' );
                buffer.writeIntAsString( i );
            }
            last = i;

            String charName;
            // Chars without a glyph name, and the name "sigma1", are written as uniXXXX names.
            if( (charName = getCharName( ch )) != null && !"sigma1".equals( charName ) ) //$NON-NLS-1$
            {
                buffer.write( ' ' );
                buffer.write( '/' );
                buffer.write( FontUtils.getBytes( charName ) );
            }
            else
            {
                writeUniName( buffer, ch );
            }
        }
        return count;
    }

    /**
     * @return a Font /Widths line.
     */
    public OutputBuffer buildWidths()
    {
        computeBounds();

        resetBuffer();
        int count;
        int cc = 0;

        // One width per code from minChar through maxChar inclusive; unused codes get 0. With
        // minChar 32 and maxChar 130 this writes 99 values; with no chars it writes a single 0.
        count = maxChar;
        for( int i = minChar; i <= count; i++ )
        {
            char c = charMap[i];
            int width = c == 0 ? 0 : getCharWidth( c );
            cc++;
            buffer.write( ' ' );
            buffer.writeIntAsString( width );
        }
        return buffer;
    }

    /**
     * @param code the char
     * @return width of char.
     */
    public int getCharWidth( char code )
    {
        return metrics.getCharWidth( code );
    }

    private String getCharName( char ch )
    {
        String name = GlyphList.getAdobeGlyphList().codePointToName( ch );
        return ".notdef".equals( name ) ? null : name;
    }

    /**
     * @param instance the size of the requested instance
     * @return the instance of this font with the given size, created if not yet present
     */
    public ScaledFont getRange( int instance )
    {
        // One ScaledFont per size. Later requests for the same size return the cached instance.
        for( int i = 0; i < ranges.size(); i++ )
        {
            ScaledFont range = (ScaledFont)ranges.elementAt( i );
            if( range.getSize() == instance )
            {
                return range;
            }
        }
        ScaledFont range = new ScaledFont( this, instance );
        ranges.addElement( range );
        return range;
    }

    /**
     * Returns the font name.
     *
     * @return The font name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the font style.
     *
     * @return The font style.
     */
    public int getStyle()
    {
        return style;
    }

    /**
     * @return the font metrics.
     */
    public FontInfo getMetrics()
    {
        return metrics;
    }

    /**
     * @return the ToUnicode CMap of this font.
     */
    public OutputBuffer buildToUnicode()
    {
        computeBounds();

        // The entries are collected first because their count has to be written before them.
        OutputBuffer first = new OutputBuffer();
        int count = 0;
        for( int i = minChar; i <= maxChar; i++ )
        {
            char ch = charMap[i];
            // Identity-mapped ASCII codes are included as well as reassigned ones.
            if( ch != 0 )
            {
                writeHex( first, i );
                first.write( ' ' );
                writeHex( first, ch );
                first.write( '\n' );
                count++;
            }
        }
        OutputBuffer second = new OutputBuffer();
        second.write( cidInitHeader );
        second.write( cidSystemInfo );
        second.write( cmapNameType );
        second.write( codespaceBegin );
        // The codespace spans minChar through maxChar.
        writeHex( second, minChar );
        second.write( ' ' );
        writeHex( second, maxChar );
        second.write( codespaceEnd );
        second.writeIntAsString( count );
        second.write( bfcharBegin );
        first.writeTo( second );
        second.write( bfcharEnd );
        second.write( cmapFooter );
        return second;
    }

    private static void writeHex( OutputBuffer out, int i )
    {
        if( i < 0 )
        {
            throw new RuntimeException( "illegal argument " + i ); //$NON-NLS-1$
        }
        out.write( '<' );
        // Pads to an even number of digits, up to four. 0x5 gives "<05>", 0x41 gives "<41>" and
        // 0x152 gives "<0152>". Digits are lowercase.
        if( i < 0x10 || (i >= 0x100 && i < 0x1000) )
        {
            out.write( '0' );
        }
        out.write( FontUtils.getBytes( Integer.toHexString( i ) ) );
        out.write( '>' );
    }

    /**
     * @return the first code used in this font
     */
    public int getMinChar()
    {
        computeBounds();

        return minChar;
    }

    /**
     * @return the last code used in this font
     */
    public int getMaxChar()
    {
        computeBounds();

        return maxChar;
    }

    /**
     * minChar is the low minimum if any low code exists, else the high minimum. maxChar is the
     * high maximum if any exists, else the low maximum. With no codes, or a range with only one
     * bound set, both become 0 and a warning or error is logged.
     */
    private void computeBounds()
    {
        if( initialized )
        {
            return;
        }
        initialized = true;
        boolean hasLow = false;
        boolean validLow = false;
        boolean hasHigh = false;
        boolean validHigh = false;
        if( minLowChar != -1 )
        {
            minChar = minLowChar;
            hasLow = true;
            if( maxLowChar != -1 )
            {
                maxChar = maxLowChar;
                validLow = true;
            }
        }
        else
        {
            if( maxLowChar != -1 )
            {
                hasLow = true;
            }
        }
        if( minHighChar != -1 )
        {
            hasHigh = true;
            if( !hasLow )
            {
                minChar = minHighChar;
            }
            if( maxHighChar != -1 )
            {
                maxChar = maxHighChar;
                validHigh = true;
            }
        }
        else
        {
            if( maxHighChar != -1 )
            {
                hasHigh = true;
            }
        }
        if( !hasLow && !hasHigh )
        {
            ReportHelper.warn( "no characters found in font " + name ); //$NON-NLS-1$
            minChar = 0;
            maxChar = 0;
            return;
        }
        if( (hasLow && !validLow) || (hasHigh && !validHigh) )
        {
            StringBuilder sb = new StringBuilder();
            sb.append( "invalid byte mapping in font " ); //$NON-NLS-1$
            sb.append( name );
            if( hasLow && !validLow )
            {
                sb.append( " in low" ); //$NON-NLS-1$
                if( hasHigh && !validHigh )
                {
                    sb.append( " and high interval" ); //$NON-NLS-1$
                }
                else
                {
                    sb.append( " interval" ); //$NON-NLS-1$
                }
            }
            else
            {
                sb.append( " in high interval" ); //$NON-NLS-1$
            }
            ReportHelper.error( sb.toString() );
            minChar = 0;
            maxChar = 0;
            return;
        }
    }

    /**
     * Writes the uni prefix plus four uppercase hex digits, e.g. 0xE9 gives " /uni00E9".
     */
    public static void writeUniName( OutputBuffer out, char c )
    {
        if( c < 0x10 )
        {
            out.write( uni000Prefix );
        }
        else if( c < 0x100 )
        {
            out.write( uni00Prefix );
        }
        else if( c < 0x1000 )
        {
            out.write( uni0Prefix );
        }
        else if( c < 0x10000 )
        {
            out.write( uniPrefix );
        }
        else
        {
            out.write( uPrefix );
        }
        out.write( FontUtils.getBytes( Integer.toHexString( c ).toUpperCase() ) );
    }
}
