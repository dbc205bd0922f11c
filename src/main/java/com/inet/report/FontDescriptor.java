/*
 * Describes one font of the Excel export and writes it as a BIFF8 FONT record. Callers pack weight
 * and underline into one int with withItalicBit and look for an existing font with matches.
 * writeTo then appends the record; every field is final, so a descriptor never changes.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;

/**
 * A font of the Excel export, written as a BIFF8 FONT record.
 */
class FontDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int NORMAL_WEIGHT = 400;
    private final boolean unicode;
    private final String name;
    private final int height;
    private final int flags;
    private final int colorIndex;
    private final int attributes;

    /**
     * @param unicode true to write the name as UTF-16
     * @param name the font name
     * @param height the height in 1/20 point
     * @param flags the weight and underline, see {@link #withItalicBit(int, boolean)}
     * @param colorIndex the palette index of the color
     * @param attributes the option bits of the record (italic 0x02, strike out 0x08)
     */
    FontDescriptor( boolean unicode, String name, int height, int flags, int colorIndex, int attributes ) {
        this.unicode = unicode;
        this.name = name;
        this.height = height;
        this.flags = flags;
        this.colorIndex = colorIndex;
        this.attributes = attributes;
    }

    /**
     * Packs the weight and the underline of a font.
     * @param boldness the weight, 100 to 1000; 0 for normal
     * @param underlined true for a single underline
     * @return the packed flags
     */
    static int withItalicBit( int boldness, boolean underlined ) {
        // For example weight 700 with underline gives 700 << 8 | 1 = 179201; writeTo gets 700 back
        // with an unsigned shift and reads the underline from bit 0.
        return ( boldness << 8 ) | ( underlined ? 1 : 0 );
    }

    /**
     * @return true if this font has the given values
     */
    boolean matches( String fontName, int fontSize, int flags, int colorIndex, int attributes ) {
        // The unicode setting is not compared, so descriptors that differ only in it match.
        return name.equals( fontName ) && height == fontSize && this.flags == flags && this.colorIndex == colorIndex
               && this.attributes == attributes;
    }

    /**
     * Writes the FONT record.
     * @param stream the workbook globals
     */
    void writeTo( OutputBuffer stream ) {
        // The name length is written as a single byte, so names longer than 255 characters are
        // cut.
        int length = Math.min( name.length(), 255 );
        int weight = flags >>> 8;
        stream.writeInversShort( 0x0031 );
        // Record size after the 4 header bytes: 16 bytes of fixed fields plus the name, at one
        // byte per character, or two when unicode; "Arial" gives 21 or 26.
        stream.writeInversShort( 16 + ( unicode ? length * 2 : length ) );
        stream.writeInversShort( height );
        stream.writeInversShort( attributes );
        stream.writeInversShort( colorIndex );
        // A weight of 0, as packed by withItalicBit for a normal font, is written as 400.
        stream.writeInversShort( weight == 0 ? NORMAL_WEIGHT : weight );
        stream.writeInversShort( 0 ); // escapement
        stream.write( flags & 1 );
        stream.write( 0 ); // family
        stream.write( 0 ); // charset
        stream.write( 0 );
        stream.write( length );
        // Option byte of the string: 1 marks the characters as two bytes each.
        stream.write( unicode ? 1 : 0 );
        for( int i = 0; i < length; i++ ) {
            if( unicode ) {
                stream.writeInversShort( name.charAt( i ) );
            } else {
                stream.write( name.charAt( i ) );
            }
        }
    }
}
