/*
 * Describes the four East Asian CID fonts that PDF viewers provide, chosen by a type number. It
 * supplies the font name, CMap, character collection and fixed metrics that a PDF font object
 * needs. Every metric is the same for all four fonts; only the names and the supplement differ.
 */
package com.inet.report.pagewriter.pdf.fonts;

import com.inet.report.pagewriter.fonts.FontData;

/**
 * One of the East Asian CID fonts that PDF viewers provide, with its UCS-2 encoding. Half width chars have the width
 * 500 and all others 1000.
 */
public class CidFontInfo implements FontData {

    /**
     * The index of each entry is the type number of getInstance, so the order must stay Japanese,
     * simplified Chinese, traditional Chinese, Korean.
     */
    private static final CidFontInfo[] INSTANCES = {
            new CidFontInfo( "KozMinPro-Regular-Acro", "UniJIS-UCS2-H", "Japan1", 4 ),
            new CidFontInfo( "STSong-Light", "UniGB-UCS2-H", "GB1", 4 ),
            new CidFontInfo( "MSung-Light", "UniCNS-UCS2-H", "CNS1", 4 ),
            new CidFontInfo( "HYSMyeongJo-Medium", "UniKS-UCS2-H", "Korea1", 2 ) };

    private final String name;

    private final String encoding;

    private final String ordering;

    private final int supplement;

    private CidFontInfo( String name, String encoding, String ordering, int supplement ) {
        this.name = name;
        this.encoding = encoding;
        this.ordering = ordering;
        this.supplement = supplement;
    }

    /**
     * @param type the CID font type of the PDF settings: 0 Japanese, 1 simplified Chinese, 2 traditional Chinese, 3
     *            Korean
     * @return the font info
     */
    public static CidFontInfo getInstance( int type ) {
        // A type out of range falls back to the Japanese font: type 7 or -1 gives index 0.
        return INSTANCES[type >= 0 && type < INSTANCES.length ? type : 0];
    }

    /**
     * @return the PostScript name of the font
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the CMap
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @return the ordering of the character collection
     */
    public String getOrdering() {
        return ordering;
    }

    /**
     * @return the supplement of the character collection
     */
    public int getSupplement() {
        return supplement;
    }

    /**
     * @return the /W array: the half width Latin CIDs 1 to 95
     */
    public String getWidths() {
        // Only CIDs 1 to 95 get a width here, 500; every other CID keeps the default width of the
        // font.
        return "[1 95 500]";
    }

    @Override
    public int getCharWidth( char c ) {
        // ASCII below 0x7F and the half width forms from 0xFF61 to 0xFFDC give 500: 'A' (0x41) is
        // 500, while 0x7F itself and a Han char such as 0x4E00 are 1000.
        return c < 0x7F || (c >= 0xFF61 && c <= 0xFFDC) ? 500 : 1000;
    }

    @Override
    public int getAscent() {
        return 880;
    }

    @Override
    public int getDescent() {
        return 120;
    }

    @Override
    public int getCapHeight() {
        return 700;
    }

    @Override
    public int getFlags() {
        return 6;
    }

    @Override
    public int getBBoxLeft() {
        return -25;
    }

    @Override
    public int getBBoxBottom() {
        return -254;
    }

    @Override
    public int getBBoxRight() {
        return 1000;
    }

    @Override
    public int getBBoxTop() {
        return 880;
    }

    @Override
    public int getStemV() {
        return 80;
    }
}
