/*
 * Marks a list item with a list type and a beginning flag, and supplies static helpers that turn a
 * 1-based item index into marker text as decimal, Roman or alphabetic numbering. formatNumber
 * picks toRoman or toAlphabetic by type, and types without a text marker yield an empty string.
 */
package com.inet.report.font;

/**
 * A chunk that represents bullet list items.
 */
public class ListChunk extends Chunk2 {

    public static final int DEFAULT_WIDTH = 300;

    public static final int TYPE_NONE = 0;

    public static final int SQUARE = 1;

    public static final int CIRCLE = 2;

    /**
     * Shares the value 2 with CIRCLE, so both names select the same type.
     */
    public static final int TYPE_DISC = 2;

    /**
     * Shares the value 5 with NUMERIC, so formatNumber renders it as plain decimal with no
     * padding.
     */
    public static final int TYPE_NUMERIC_PADDED = 5;

    public static final int NUMERIC = 5;

    public static final int TYPE_UPPER_ROMAN = 6;

    public static final int TYPE_LOWER_ROMAN = 7;

    public static final int TYPE_UPPER_ALPHA = 8;

    public static final int TYPE_LOWER_ALPHA = 9;

    public static final int DEFAULT_INDENT = 45;

    private boolean beginning;

    private int type;

    public int getType() {
        return type;
    }

    public boolean isBeginning() {
        return beginning;
    }

    public ListChunk( int type, boolean beginning, int width ) {
        super();
        chunkType = 4;
        this.beginning = beginning;
        this.type = type;
    }

    @Override
    public String toString() {
        return "ListChunk, type: " + type + " beginning: " + beginning;
    }

    public final static String formatNumber( int index, int type ) {
        if( type == NUMERIC ) {
            return index + "";
        } else {
            String res = "";
            switch( type ) {
                case TYPE_UPPER_ROMAN:
                    return toRoman( index );
                case TYPE_LOWER_ROMAN:
                    return toRoman( index ).toLowerCase();
                case TYPE_UPPER_ALPHA:
                    return toAlphabetic( index, false );
                case TYPE_LOWER_ALPHA:
                    return toAlphabetic( index, true );
                // TYPE_NONE, SQUARE, CIRCLE and any unknown type fall through to the empty result.
                default:
                    break;
            }

            return res;
        }
    }

    /**
     * Bijective base 26: 1 gives a, 26 gives z and 27 gives aa; for 28 the index becomes 27 and
     * yields b, then 1 is decremented to 0 and prefixes a, giving ab.
     */
    public static String toAlphabetic( int index, boolean lower ) {
        int show, base;
        if( lower ) {
            base = 'a';
        } else {
            base = 'A';
        }

        if( index <= 0 ) {
            return "";
        }
        index--;
        String res = "";
        show = index % 26;
        res += (char)(base + show);
        index = index / 26;
        while( index > 0 ) {
            index--;
            show = index % 26;
            res = (char)(base + show) + res;
            index = index / 26;
        }

        return res;
    }

    public final static String toRoman( int n ) {
        // For place i, rs[2i] is the unit, rs[2i+1] the five and rs[2i+2] the ten, so 1994 becomes
        // M, CM, XC, IV, that is MCMXCIV.
        int ns[] = { 1, 10, 100, 1000 };
        String rs = "IVXLCDM";
        String res = "";

        // Values outside 1..4999 are rendered as the digit 0.
        if( (n < 1) || (n > 4999) ) {
            return "0";
        }
        int rest = n;
        // From 4000 to 4999 one extra M is emitted first, so the thousands digit stays at most 3;
        // 4000 gives MMMM.
        if( rest > 3999 ) {
            res += rs.charAt( 6 ); // add M
            rest -= 1000;
        }

        for( int i = 3; i >= 0; i-- ) {
            int q = rest / ns[i];
            rest %= ns[i];
            switch( q ) {
                case 0:
                    break;
                case 4: // four
                    res += rs.charAt( 2 * i + 0 );
                    res += rs.charAt( 2 * i + 1 );
                    break;
                case 9: // nine
                    res += rs.charAt( 2 * i + 0 );
                    res += rs.charAt( 2 * i + 2 );
                    break;
                case 5:
                    res += rs.charAt( 2 * i + 1 );
                    break;
                default:
                    // Digits 6 to 8 emit the five symbol and then q minus 5 units, so 7 gives VII.
                    if( q > 5 ) {
                        res += rs.charAt( 2 * i + 1 );
                        q -= 5;
                    }
                    for( int j = 0; j < q; j++ ) {
                        res += rs.charAt( 2 * i + 0 );
                    }
            }
        }

        return res;
    }
}
