package com.inet.report.font;

/**
 * The symbol version of a resolved font, see {@link FontVariant1}.
 */
public class RenderContext extends FontVariant1 {

    /**
     * Latin letters of the symbol encoding for the Greek letters U+0391 to U+03C9.
     */
    private static final String GREEK = "ABGDEZHQIKLMNXOPR\u0000STUFCYW\u0000\u0000\u0000\u0000\u0000\u0000\u0000abgdezhqiklmnxoprVstufcyw";

    /**
     * @param base the resolved font
     * @param fontId the additional font id
     */
    public RenderContext( BaseFont2 base, long fontId ) {
        super( base );
        setFontId( fontId );
    }

    /**
     * Gets the single byte codes of a text for a symbol font: the low byte of each char. With the symbol encoding
     * the Greek letters are mapped to their codes.
     *
     * @param text the text
     * @param rawOnly true if the font does not use the symbol encoding
     * @return the bytes
     */
    public static byte[] getRawBytes( String text, boolean rawOnly ) {
        byte[] bytes = new byte[text.length()];
        for( int i = 0; i < bytes.length; i++ ) {
            char c = text.charAt( i );
            if( !rawOnly && c >= 0x391 && c < 0x391 + GREEK.length() && GREEK.charAt( c - 0x391 ) != 0 ) {
                c = GREEK.charAt( c - 0x391 );
            }
            bytes[i] = (byte)c;
        }
        return bytes;
    }
}
