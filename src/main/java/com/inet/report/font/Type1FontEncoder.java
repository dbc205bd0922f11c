package com.inet.report.font;

import com.inet.lib.collections.CharCharMap;
import com.inet.lib.collections.CharList;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.CharWidthProvider;
import com.inet.report.config.font.FontUtils;

import javax.annotation.Nonnull;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Assigns single byte codes to the chars used with a Type 1 font. Type1 fonts supports only 256 different code
 * points.
 */
public class Type1FontEncoder implements FontHolder {

    private static final boolean DEBUG = false;

    /**
     * Prefix for a uni gylph names.
     */
    private static final byte[] UNI_PREFIX = FontUtils.getBytes( " /uni" );

    private static final byte[] UNI0_PREFIX = FontUtils.getBytes( " /uni0" );

    private static final byte[] UNI00_PREFIX = FontUtils.getBytes( " /uni00" );

    private static final byte[] UNI000_PREFIX = FontUtils.getBytes( " /uni000" );

    private static final byte[] U_PREFIX = FontUtils.getBytes( " /u" );

    /**
     * The maximal possible code
     */
    static final int MAX_CODE = 0xFF;

    /**
     * The minimal code used for chars in range 0x20 to 0x7F.
     */
    static final int MIN_LOW_CODE = 0x20;

    /**
     * The starting code used for chars in range 0x80 to 0xFF.
     */
    static final int HIGH_CODE_START = 0x80;

    /**
     * Maps each code to the char assigned to it.
     */
    private char[] charMap = new char[MAX_CODE + 1];

    /**
     * Map from a char to the code assigned to it.
     */
    private CharCharMap overflowMap;

    /**
     * Chars which are reserved but not yet encoded
     */
    private CharList pendingChars = new CharList();

    /**
     * The minimal &lt; 80 used code
     */
    private int minLowCode = -1;

    /**
     * The maximal &lt; 80 used code
     */
    private int maxLowCode = -1;

    /**
     * The minimal &ge; 80 used code
     */
    private int minHighCode = -1;

    /**
     * The maximal &ge; 80 used code
     */
    private int maxHighCode = -1;

    /**
     * The minimal used character
     */
    private int minChar;

    /**
     * The maximal used character
     */
    private int maxChar;

    /**
     * Gives access to the char widths of the font.
     */
    private CharWidthProvider widthSource;

    /**
     * Reusable output buffer.
     */
    private OutputBuffer output;

    /**
     * True if the range is already computed
     */
    private boolean rangeComputed = false;

    /**
     * Count of low chars that are mapped to their own code
     */
    private int usedCount;

    /**
     * Create an instance.
     * 
     * @param widthSource the source for the char widths.
     */
    public Type1FontEncoder( @Nonnull CharWidthProvider widthSource ) {
        // The overflow map holds every char that was given a code other than its own. charMap is
        // the reverse, indexed by code, and 0 there means the code is free.
        this.widthSource = widthSource;
        overflowMap = new CharCharMap();
    }

    /**
     * Try to reserve codes for all given chars in advance. If there are to few codes left, the method returns false.
     * 
     * @param text the text to process
     * @return true if the chars fits otherwise false
     */
    public boolean reserveChars( String text ) {
        // Free codes are the 256 codes less the 32 control codes, less those already taken or
        // reserved, less one more. An empty encoder starts with 255 - 32 = 223.
        int freeCodes = MAX_CODE - overflowMap.size() - usedCount - MIN_LOW_CODE - pendingChars.size();
        boolean hasFree = true;

        for( int i = 0; i < text.length(); i++ ) {
            char lookup = text.charAt( i );
            // Only chars that would need a new code are counted: chars of 0x80 and above, or chars
            // from 0x20 to 0x7F not yet placed in their own slot. Short-circuiting keeps chars
            // above 0xFF from indexing charMap.
            if( ((lookup >= HIGH_CODE_START) || ((lookup >= MIN_LOW_CODE) && (charMap[lookup] != lookup)))
                    && pendingChars.indexOf( lookup ) == -1 ) {
                if( overflowMap.contains( lookup ) ) {
                    continue;
                }
                // Once the count runs out, no further chars are reserved. The loop still finishes,
                // and the result stays false.
                if( freeCodes-- > 0 ) {
                    pendingChars.add( lookup );
                } else {
                    hasFree = false;
                }
            }
        }
        return hasFree;
    }

    /**
     * Encodes a String with the current mapping, assigns codes to new chars and clears the reserved chars.
     * 
     * @param text the string that should be encoded
     * @return a byte array with the Type1 string
     */
    @Nonnull
    public byte[] encode( String text ) {
        byte[] bytes = new byte[text.length()];
        for( int i = 0; i < bytes.length; i++ ) {
            char unicode = text.charAt( i );
            char code = mapChar( unicode );
            // The cast keeps only the low 8 bits, so codes from 0x80 upward appear as negative
            // bytes with the same bit pattern.
            bytes[i] = (byte)code;
        }
        // Reservations are valid only until the next encode call.
        pendingChars.clear();
        return bytes;
    }

    /**
     * Map a single char to its destination code. The code is maybe a new dynamically assigned one for this char.
     * 
     * @param lookup the look up that would be assign a charcode
     * @return the selected charcode for this char
     */
    private char mapChar( char lookup ) {
        // A char from 0x20 to 0x7F takes its own code when that slot is still free. Chars below
        // 0x20 are never mapped and pass through unchanged.
        if( lookup < HIGH_CODE_START ) {
            // plain
            if( lookup < MIN_LOW_CODE || charMap[lookup] == lookup ) {
                return lookup;
            }
            if( charMap[lookup] == 0 ) {
                charMap[lookup] = lookup;
                usedCount++;
                if( lookup > maxLowCode ) {
                    maxLowCode = lookup;
                }
                if( minLowCode == -1 || lookup < minLowCode ) {
                    minLowCode = lookup;
                }
                return lookup;
            }
        }
        // A char already placed elsewhere keeps its code. The map answers (char)-1 when the char
        // is absent.
        char found = overflowMap.get( lookup );
        if( found != (char)-1 ) {
            return found;
        }
        char code = 0;
        // A low char whose own slot is taken tries a free low code first, then a high one. A char
        // of 0x80 or above tries a high code first and falls back to a low one.
        if( lookup < HIGH_CODE_START ) {
            code = findFreeLowCode();
            if( code != 0 ) {
                charMap[code] = lookup;
                found = code;
            }
            if( code > maxLowCode ) {
                maxLowCode = code;
            }
            if( minLowCode == -1 || code < minLowCode ) {
                minLowCode = code;
            }
        }
        if( code == 0 ) {
            code = findFreeHighCode();
            if( code != 0 ) {
                charMap[code] = lookup;
                found = code;
                if( code > maxHighCode ) {
                    maxHighCode = code;
                }
                if( minHighCode == -1 || code < minHighCode ) {
                    minHighCode = code;
                }
            } else if( lookup >= HIGH_CODE_START ) {
                // fall back to a free low code
                code = findFreeLowCode();
                if( code != 0 ) {
                    charMap[code] = lookup;
                    found = code;
                    if( code > maxLowCode ) {
                        maxLowCode = code;
                    }
                    if( minLowCode == -1 || code < minLowCode ) {
                        minLowCode = code;
                    }
                }
            }
        }
        if( code == 0 ) {
            // Reached when every code from 0x20 to 0xFE is in use.
            throw new IllegalStateException( "code not found" );
        }
        // Recorded so later occurrences of the same char reuse this code.
        overflowMap.put( lookup, code );
        return found;
    }

    /**
     * Find a not used code in range 0x20 to 0x7F.
     * 
     * @return the free code or 0 if there aren't free codes left.
     */
    private char findFreeLowCode() {
        // Scans upward, so the lowest free code is used first.
        for( int i = MIN_LOW_CODE; i < HIGH_CODE_START; i++ ) {
            if( charMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * Find a not used code in range 0x80 to 0xFE.
     * 
     * @return the free code or 0 if there aren't free codes left.
     */
    private char findFreeHighCode() {
        // Stops before MAX_CODE, so 0xFF is never handed out.
        for( int i = HIGH_CODE_START; i < MAX_CODE; i++ ) {
            if( charMap[i] == 0 ) {
                return (char)i;
            }
        }
        return 0;
    }

    /**
     * (Re-)Set the current output position
     */
    private void resetOutput() {
        // getFont and buildWidths share this one buffer, so each result must be consumed before
        // the next call to either of them.
        if( output == null ) {
            output = new OutputBuffer();
        } else {
            output.setLength( 0 );
        }
    }

    @Override
    public OutputBuffer getFont() {
        computeRange();
        resetOutput();

        int startIndex = 0;
        // Low differences are written before high ones, which gives ascending code order.
        writeDifferences( false, startIndex );
        writeDifferences( true, startIndex );

        return output;
    }

    /**
     * Write the encoding differences of the low or high range in the output buffer.
     * 
     * @param high true -- high range, false -- low range
     * @param startIndex the index of the previous written code
     */
    private void writeDifferences( boolean high, int startIndex ) {
        int end = high ? maxHighCode : maxLowCode;
        for( int index = high ? HIGH_CODE_START : 0; index <= end; index++ ) {
            char lookup = charMap[index];
            if( lookup == 0 ) {
                continue;
            }
            // A code holding its own char needs no entry.
            if( lookup == index ) {
                // encoding use normal ordering
                continue;
            }
            // A code number is written only where a run of consecutive codes breaks. For example,
            // remapped codes 33, 34 and 40 give " 33 /n /n 40 /n".
            if( startIndex != index - 1 ) {
                output.write( ' ' );
                output.writeIntAsString( index );
            }
            startIndex = index;
            String name;
            // Chars without a glyph name, and the name sigma1, are written as a hex uni name
            // instead.
            if( ((name = getCharName( lookup )) == null) || "sigma1".equals( name ) ) {
                writeHexCode( output, lookup );
            } else {
                output.write( ' ' );
                output.write( '/' );
                output.write( FontUtils.getBytes( name ) );
            }
        }
    }

    /**
     * Write the widths of all codes from the minimal to the maximal used character.
     * 
     * @return the output buffer with the widths
     */
    public OutputBuffer buildWidths() {
        computeRange();
        resetOutput();
        for( int i = minChar; i <= maxChar; i++ ) {
            char lookup = charMap[i];
            // One width is written per code from minChar to maxChar, taken from the char mapped to
            // that code. Free codes get width 0.
            int w = lookup == 0 ? 0 : getCharWidth( lookup );
            output.write( ' ' );
            output.writeIntAsString( w );
        }
        return output;
    }

    /**
     * Get the width of a given char
     * 
     * @param lookup char to lookup
     * @return the width
     */
    public int getCharWidth( char lookup ) {
        return widthSource.getCharWidth( lookup );
    }

    /**
     * Get the name of given char
     * 
     * @param lookup the char to lookup
     * @return the glyph name
     */
    String getCharName( char lookup ) {
        String name = GlyphList.getAdobeGlyphList().codePointToName( lookup );
        return ".notdef".equals( name ) ? null : name;
    }

    /**
     * Get the first char
     * 
     * @return first char of font
     */
    public int getMinChar() {
        computeRange();
        return minChar;
    }

    /**
     * Get the last char
     * 
     * @return the last char of font
     */
    public int getMaxChar() {
        computeRange();
        return maxChar;
    }

    /**
     * Compute and set the minChar and maxChar values.
     */
    private void computeRange() {
        // Computed only once: the first call fixes minChar and maxChar.
        if( rangeComputed ) {
            return;
        }
        rangeComputed = true;
        boolean hasLow = false;
        boolean hasLowEnd = false;
        boolean hasHigh = false;
        boolean hasHighEnd = false;
        // minChar comes from the low range when it has codes, else from the high range. maxChar
        // comes from the high range when it has codes, else from the low range.
        if( minLowCode != -1 ) {
            minChar = minLowCode;
            hasLow = true;
            if( maxLowCode != -1 ) {
                maxChar = maxLowCode;
                hasLowEnd = true;
            }
        } else if( maxLowCode != -1 ) {
            hasLow = true;
        }
        if( minHighCode != -1 ) {
            hasHigh = true;
            if( !hasLow ) {
                minChar = minHighCode;
            }
            if( maxHighCode != -1 ) {
                maxChar = maxHighCode;
                hasHighEnd = true;
            }
        } else if( maxHighCode != -1 ) {
            hasHigh = true;
        }
        // When no code is assigned at all, the range collapses to 0..0 with a warning.
        if( !hasLow && !hasHigh ) {
            ReportHelper.warn( "no characters found in font " );
            minChar = 0;
            maxChar = 0;
            return;
        }
        // A range with only one of its minimum and maximum set is logged as an error, and the
        // range also becomes 0..0.
        if( (hasLow && !hasLowEnd) || (hasHigh && !hasHighEnd) ) {
            String message = "invalid byte mapping in font ";
            if( hasLow && !hasLowEnd ) {
                message = message + " in low";
                if( hasHigh && !hasHighEnd ) {
                    message = message + " and high interval";
                } else {
                    message = message + " interval";
                }
            } else {
                message = message + " in high interval";
            }
            ReportHelper.error( message );
            minChar = 0;
            maxChar = 0;
            return;
        }
    }

    /**
     * Writes a glyph name with the hexadecimal code of the char: /uni000X for chars &lt; 0x10, /uni00XX for chars
     * &lt; 0x100, /uni0XXX for chars &lt; 0x1000 and /uniXXXX for all others.
     * 
     * @param out where to write it
     * @param lookup the char to write
     */
    public static void writeHexCode( OutputBuffer out, char lookup ) {
        // Pads to four hex digits, e.g. 0x41 gives " /uni0041" and 0x3A9 gives " /uni03A9".
        if( lookup < 0x10 ) {
            out.write( UNI000_PREFIX );
        } else if( lookup < 0x100 ) {
            out.write( UNI00_PREFIX );
        } else if( lookup < 0x1000 ) {
            out.write( UNI0_PREFIX );
        } else if( lookup < 0x10000 ) {
            out.write( UNI_PREFIX );
        } else {
            out.write( U_PREFIX );
        }
        out.write( FontUtils.getBytes( Integer.toHexString( lookup ).toUpperCase() ) );
    }

    @Nonnull
    char[] getCharMap() {
        // Returns the live array rather than a copy, so changes through it alter the encoding.
        return charMap;
    }

    @Nonnull
    CharCharMap getOverflowMap() {
        return overflowMap;
    }
}
