package com.inet.report.config.font;

import com.inet.annotations.Serialized;

/**
 * Set of Unicode blocks, stored as a bit field.
 */
@Serialized
public class UnicodeBlocks {

    private static final int NO_BLOCK = -1;
    // number of bits in one int of the bit field
    private static final int BITS_PER_WORD = 32;

    // Unicode block ranges: index, name, first and last char
    private static final BlockRange[] BLOCKS = new BlockRange[] { new BlockRange( 0, "Basic Latin", 0x0000, 0x007F ),
            new BlockRange( 1, "Latin-1 Supplement", 0x0080, 0x00FF ), new BlockRange( 2, "Latin Extended-A", 0x0100, 0x017F ),
            new BlockRange( 3, "Latin Extended-B", 0x0180, 0x024F ), new BlockRange( 4, "IPA Extensions", 0x0250, 0x02AF ),
            new BlockRange( 5, "Spacing Modifier Letters", 0x02B0, 0x02FF ),
            new BlockRange( 6, "Combining Diacritical Marks", 0x0300, 0x036F ),
            new BlockRange( 7, "Basic Greek", 0x0370, 0x03CF ), new BlockRange( 8, "Greek Symbols And Coptic", 0x03D0, 0x03FF ),
            new BlockRange( 9, "Cyrillic", 0x0400, 0x04FF ), new BlockRange( 10, "Armenian", 0x0530, 0x058F ),
            new BlockRange( 11, "Basic Hebrew", 0x05D0, 0x05EA ),
            new BlockRange( 12, "Hebrew Extended (A and B blocks combined)", 0x0590, 0x05FF ),
            new BlockRange( 13, "Basic Arabic", 0x0600, 0x0652 ),
            new BlockRange( 14, "Arabic Extended", 0x0653, 0x06FF ), new BlockRange( 15, "Devanagari", 0x0900, 0x097F ),
            new BlockRange( 16, "Bengali", 0x0980, 0x09FF ), new BlockRange( 17, "Gurmukhi", 0x0A00, 0x0A7F ),
            new BlockRange( 18, "Gujarati", 0x0A80, 0x0AFF ), new BlockRange( 19, "Oriya", 0x0B00, 0x0B7F ),
            new BlockRange( 20, "Tamil", 0x0B80, 0x0BFF ), new BlockRange( 21, "Telugu", 0x0C00, 0x0C7F ),
            new BlockRange( 22, "Kannada", 0x0C80, 0x0CFF ), new BlockRange( 23, "Malayalam", 0x0D00, 0x0D7F ),
            new BlockRange( 24, "Thai", 0x0E00, 0x0E7F ), new BlockRange( 25, "Lao", 0x0E80, 0x0EFF ),
            new BlockRange( 26, "Basic Georgian", 0x10D0, 0x10FF ), new BlockRange( 27, "Georgian Extended", 0x10A0, 0x10CF ),
            new BlockRange( 28, "Hangul Jamo", 0x1100, 0x11FF ), new BlockRange( 29, "Latin Extended Additional", 0x1E00, 0x1EFF ),
            new BlockRange( 30, "Greek Extended", 0x1F00, 0x1FFF ), new BlockRange( 31, "General Punctuation", 0x2000, 0x206F ),
            new BlockRange( 32, "Superscripts And Subscripts", 0x2070, 0x209F ),
            new BlockRange( 33, "Currency Symbols", 0x20A0, 0x20CF ),
            new BlockRange( 34, "Combining Diacritical Marks For Symbols", 0x20D0, 0x20FF ),
            new BlockRange( 35, "Letterlike Symbols", 0x2100, 0x214F ), new BlockRange( 36, "Number Forms", 0x2150, 0x218F ),
            new BlockRange( 37, "Arrows", 0x2190, 0x21FF ), new BlockRange( 38, "Mathematical Operators", 0x2200, 0x22FF ),
            new BlockRange( 39, "Miscellaneous Technical", 0x2300, 0x23FF ),
            new BlockRange( 40, "Control Pictures", 0x2400, 0x243F ),
            new BlockRange( 41, "Optical Character Recognition", 0x2440, 0x245F ),
            new BlockRange( 42, "Enclosed Alphanumerics", 0x2460, 0x24FF ),
            new BlockRange( 43, "Box Drawing", 0x2500, 0x257F ), new BlockRange( 44, "Block Elements", 0x2580, 0x259F ),
            new BlockRange( 45, "Geometric Shapes", 0x25A0, 0x25FF ),
            new BlockRange( 46, "Miscellaneous Symbols", 0x2600, 0x26FF ), new BlockRange( 47, "Dingbats", 0x2700, 0x27BF ),
            new BlockRange( 48, "CJK Symbols And Punctuation", 0x3000, 0x303F ),
            new BlockRange( 49, "Hiragana", 0x3040, 0x309F ), new BlockRange( 50, "Katakana", 0x30A0, 0x30FF ),
            new BlockRange( 51, "Bopomofo", 0x3100, 0x312F ),
            new BlockRange( 52, "Hangul Compatibility Jamo", 0x3130, 0x318F ),
            new BlockRange( 53, "CJK Miscellaneous", 0x3190, 0x319F ),
            new BlockRange( 54, "Enclosed CJK Letters And Months", 0x3200, 0x32FF ),
            new BlockRange( 55, "CJK Compatibility", 0x3300, 0x33FF ), new BlockRange( 56, "Hangul", 0x3400, 0x3D2D ),
            new BlockRange( 57, "Hangul Supplementary-A", 0x3D2E, 0x44B7 ),
            new BlockRange( 58, "Reserved for Unicode SubRanges", 0x44B8, 0x4DEF ),
            new BlockRange( 59, "CJK Unified Ideographs", 0x4E00, 0x9FFF ),
            new BlockRange( 70, "Hangul Extended", 0xAC00, 0xD7A3 ),
            new BlockRange( 60, "Private Use Area", 0xE000, 0xF8FF ),
            new BlockRange( 61, "CJK Compatibility Ideographs", 0xF900, 0xFAFF ),
            new BlockRange( 62, "Alphabetic Presentation Forms", 0xFB00, 0xFB4F ),
            new BlockRange( 63, "Arabic Presentation Forms-A", 0xFB50, 0xFDFF ),
            new BlockRange( 64, "Combining Half Marks", 0xFE20, 0xFE2F ),
            new BlockRange( 65, "CJK Compatibility Forms", 0xFE30, 0xFE4F ),
            new BlockRange( 66, "Small Form Variants", 0xFE50, 0xFE6F ),
            new BlockRange( 67, "Arabic Presentation Forms-B", 0xFE70, 0xFEFF ),
            new BlockRange( 68, "Halfwidth And Fullwidth Forms", 0xFF00, 0xFFEF ), new BlockRange( 69, "Specials", 0xFFF0, 0xFFFD ) };

    /**
     * Bit n is set when block index n is present. toBits makes 4 words = 128 bits, enough for
     * indices 0 to 70. fromBits keeps whatever length it is given.
     */
    private int[] bits;

    private UnicodeBlocks() {
        // use factory methods to init
    }

    /**
     * Null or empty text gives all four words zero, which is the empty set.
     */
    private UnicodeBlocks( String text ) {
        bits = toBits( text );
    }

    private UnicodeBlocks( int[] bits ) {
        this.bits = bits;
    }

    /**
     * Generate a new {@link UnicodeBlocks} object from the String
     * 
     * @param text The text to parse
     * @return a {@link UnicodeBlocks}
     */
    public static UnicodeBlocks fromString( String text ) {
        return new UnicodeBlocks( text );
    }

    /**
     * Generates a new {@link UnicodeBlocks} object from the bits
     * 
     * @param bits The bits
     * @return a {@link UnicodeBlocks}
     */
    public static UnicodeBlocks fromBits( int[] bits ) {
        return new UnicodeBlocks( bits );
    }

    /**
     * Encodes the String to the bit array
     * 
     * @param text The String to encode
     * @return the bit array.
     */
    private int[] toBits( String text ) {
        // 4 words of 32 bits, enough for all 71 block indices.
        int[] result = new int[4];
        // Null argument generates empty block
        if( text == null || text.length() == 0 ) {
            return result;
        }
        for( int i = 0; i < text.length(); i++ ) {
            int blockIndex = blockIndexOf( text.charAt( i ) );
            if( blockIndex != NO_BLOCK ) {
                setBit( blockIndex, result );
            }
        }

        return result;

    }

    /**
     * Gets the block index for the char in the ranges array.
     * 
     * @param ch The char to get the range for
     * @return The range index or {@link #NO_BLOCK} if nothing was found in the range.
     */
    int blockIndexOf( char ch ) {
        // A linear scan with early exit; see the ordering rule on BLOCKS.
        for( int i = 0; i < BLOCKS.length; i += 1 ) {
            if( ch > BLOCKS[i].end ) {
                continue;
            }
            if( ch >= BLOCKS[i].start ) {
                return BLOCKS[i].index;
            }
            break;
        }
        return NO_BLOCK;
    }

    /**
     * Set a bit in the bitfield array
     * 
     * @param blockIndex The bit index
     * @param result The bit field array
     */
    private void setBit( int blockIndex, int[] result ) {
        // Example: block 37 is word 1, bit 5.
        int in = blockIndex / 32;
        int bi = blockIndex % 32;
        result[in] = result[in] | ( 1 << bi );
    }

    /**
     * Checks if the Unicode blocks in Other are a subset of this
     * 
     * @param other The block to test this array against
     * @return true if all blocks in other array are also contained in this array
     */
    public boolean containsAll( UnicodeBlocks other ) {
        // Loops over the length of other and reads this.bits at the same index, so this must have
        // at least as many words as other. Example: this {0, 9} contains other {0}, but not other
        // {0, 10}.
        for( int i = 0; i < other.bits.length; i++ ) {
            int key = other.bits[i];
            if( ( key & bits[i] ) != key ) {
                return false;
            }
        }
        return true;
    }

    private static class BlockRange {

        private final int index;

        private final int start;

        private final int end;

        /**
         * The name is only for readability of the table and is not stored.
         */
        private BlockRange( int index, String name, int start, int end ) {
            this.index = index;
            this.start = start;
            this.end = end;
        }

    }
}
