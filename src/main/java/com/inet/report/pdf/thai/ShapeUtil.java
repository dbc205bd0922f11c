/*
 * Assigns each Thai char a shaping class through a letter table indexed by code point. The ordinal
 * of a class is also its value, and ShapeClass uses the values of CON, COA and COD (1 to 3) as
 * shaping states, so the constants must keep their order.
 */
package com.inet.report.pdf.thai;

/**
 * The shaping classes of the Thai chars.
 */
public enum ShapeUtil {
    /** not Thai or no shaping */
    NON,
    /** consonant */
    CON,
    /** consonant with an ascender */
    COA,
    /** consonant with a descender */
    COD,
    /** leading vowel */
    LVO,
    /** following vowel SARA A, SARA AA, SARA AM */
    FV1,
    /** following vowel LAKKHANGYAO */
    FV2,
    /** following vowel RU, LU */
    FV3,
    /** below vowel SARA U */
    BV1,
    /** below vowel SARA UU */
    BV2,
    /** below diacritic PHINTHU */
    BDI,
    /** tone mark */
    TON,
    /** above diacritic THANTHAKHAT */
    AD1,
    /** above diacritic MAITAIKHU */
    AD2,
    /** above diacritic YAMAKKAN */
    AD3,
    /** NIKHAHIT */
    NIK,
    /** above vowel SARA I */
    AV1,
    /** above vowel MAI HAN AKAT, SARA UE */
    AV2,
    /** above vowel SARA II, SARA Y */
    AV3;

    /**
     * The classes of U+0E00 to U+0E4F, one letter each, see {@link #forChar(char)}.
     */
    private static final String TABLE = "NCCCCCCCCCCCCDDD" + "DCCCCCCCCCCACACA" + "CCCCFCFCCCCCACCN"
                    + "1h11iIhIubdNNNNN" + "LLLLL2N#TTTT!KYN";

    /**
     * @return the value of the class, consonants are CON to COD
     */
    public int getValue() {
        return ordinal();
    }

    /**
     * @param c a char
     * @return the class of the char
     */
    public static ShapeUtil forChar( char c ) {
        // The table has 80 letters in five rows of 16, so it covers U+0E00 to U+0E4F; every char
        // outside that range is NON.
        if( c < 0x0E00 || c >= 0x0E00 + TABLE.length() ) {
            return NON;
        }
        // The offset of the char from U+0E00 picks the letter: U+0E01 is offset 1, letter 'C', so
        // CON. Letters without a case, such as 'N', give NON through the default.
        switch( TABLE.charAt( c - 0x0E00 ) ) {
            case 'C': return CON;
            case 'A': return COA;
            case 'D': return COD;
            case 'L': return LVO;
            case '1': return FV1;
            case '2': return FV2;
            case 'F': return FV3;
            case 'u': return BV1;
            case 'b': return BV2;
            case 'd': return BDI;
            case 'T': return TON;
            case '!': return AD1;
            case '#': return AD2;
            case 'Y': return AD3;
            case 'K': return NIK;
            case 'i': return AV1;
            case 'h': return AV2;
            case 'I': return AV3;
            default: return NON;
        }
    }
}
