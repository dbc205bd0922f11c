/*
 * Decides from the chars of a text and the font name which kind of PDF font the text needs, and
 * maps a requested font onto a standard PDF font. computeFontCode gives a code, getFontType turns
 * it into the PDF font kind, and getBaseFontName uses it with BaseFont to pick a Times, Helvetica,
 * Courier, Symbol or ZapfDingbats name. convertForWinAnsi prepares a text for the plain
 * WinAnsiEncoding case.
 */
package com.inet.report.pagewriter.fonts;

import com.inet.report.font.BaseFont;

import java.awt.Font;

/**
 * Chooses the PDF font kind for a text and names the standard PDF fonts.
 */
public class FontUtil {

    /** Font code of text that the WinAnsiEncoding can write. */
    private static final long CODE_WIN_ANSI = 1;

    /** Font code of a symbol font. */
    private static final long CODE_SYMBOL = 2;

    /** Font code of text that needs a font with a /Differences encoding. */
    private static final long CODE_DIFFERENCES = 3;

    /** Font code of East Asian text. */
    private static final long CODE_CJK = 5;

    /**
     * Rows are the serif, sans serif and monospaced families, in the same order as
     * LANGUAGE_GROUPS; columns are plain, bold, italic and bold italic.
     */
    private static final String[][] BASE_FONTS = {
            { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" },
            { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" },
            { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" } };

    /**
     * The logical fonts that stand for several fonts of different languages.
     */
    private static final String[] LANGUAGE_GROUPS = { Font.SERIF, Font.SANS_SERIF, Font.MONOSPACED };

    /**
     * @param name the font name
     * @return the index of the multi language group of a logical font name, or -1
     */
    public static int getLanguageGroup( String name ) {
        for( int i = 0; i < LANGUAGE_GROUPS.length; i++ ) {
            // Case is ignored, and a null name matches nothing, so it gives -1.
            if( LANGUAGE_GROUPS[i].equalsIgnoreCase( name ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param name the font name
     * @return true if the name is one of the standard PDF fonts or their families
     */
    public static boolean isBuiltInFont( String name ) {
        // The match is exact and case sensitive; the family name Times counts although only its
        // styled names are in BASE_FONTS.
        if( name.equals( "Times" ) || name.equals( "Symbol" ) || name.equals( "ZapfDingbats" ) ) {
            return true;
        }
        for( String[] family : BASE_FONTS ) {
            for( String base : family ) {
                if( base.equals( name ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param fontCode the font code from {@link #computeFontCode(String, String)}
     * @return the PDF font kind for it: 1 standard font, 3 font with /Differences encoding, 5 CID font
     */
    public static int getFontType( long fontCode ) {
        // The symbol code 2 falls through to 1 like the WinAnsi code, so a symbol font is written
        // as a standard font.
        if( fontCode == CODE_CJK ) {
            return 5;
        }
        return fontCode == CODE_DIFFERENCES ? 3 : 1;
    }

    /**
     * @param baseFont the requested font name
     * @param style the plain style
     * @param fontCode the font code
     * @return the name of the standard PDF font that stands for the requested font
     */
    public static String getBaseFontName( String baseFont, int style, long fontCode ) {
        int family = BaseFont.getFamily( baseFont, fontCode );
        if( family == BaseFont.FAMILY_SYMBOL ) {
            return "ZapfDingbats".equals( baseFont ) ? baseFont : "Symbol";
        }
        // The low two bits of the style pick the column: 0 plain, 1 bold, 2 italic, 3 bold italic.
        // The family must be 0 to 2 at this point.
        return BASE_FONTS[family][style & 3];
    }

    /**
     * @param text the text to write
     * @param baseFont the font name
     * @return the font code: the kind of font the text needs
     */
    public static long computeFontCode( String text, String baseFont ) {
        // The font name wins over the text: a symbol font gets the symbol code whatever chars the
        // text has.
        if( isSymbolicFont( baseFont ) ) {
            return CODE_SYMBOL;
        }
        long code = CODE_WIN_ANSI;
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            // An East Asian char ends the scan at once, so it wins even after a char that asked
            // for the /Differences code. An empty text stays WinAnsi.
            if( isCJK( c ) ) {
                return CODE_CJK;
            }
            // Chars below 0x80 and from 0xA0 to 0xFF pass. Other chars need /Differences only when
            // BaseFont.toWinAnsi returns 0 for them.
            if( c >= 0x80 && (c < 0xA0 || c > 0xFF) && BaseFont.toWinAnsi( c ) == 0 ) {
                code = CODE_DIFFERENCES;
            }
        }
        return code;
    }

    private static boolean isCJK( char c ) {
        Character.UnicodeScript script = Character.UnicodeScript.of( c );
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                        || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                        || script == Character.UnicodeScript.BOPOMOFO;
    }

    /**
     * @param name the font name
     * @return true if the font has symbols instead of letters
     */
    public static boolean isSymbolicFont( String name ) {
        return name.equalsIgnoreCase( "Symbol" ) || name.startsWith( "ZapfDingbats" ) || name.startsWith( "Wingdings" )
                        || name.startsWith( "Webdings" );
    }

    /**
     * @param fontName the font name
     * @return true if the font is written with the WinAnsiEncoding
     */
    public static boolean usesStandardEncoding( String fontName ) {
        return !isSymbolicFont( fontName );
    }

    /**
     * Replaces the chars of a text that the WinAnsiEncoding has not with the nearest one or '?'.
     *
     * @param text the text
     * @return the text that can be written with the WinAnsiEncoding
     */
    public static String convertForWinAnsi( String text ) {
        StringBuilder result = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c >= 0x80 && (c < 0xA0 || c > 0xFF) ) {
                char code = BaseFont.toWinAnsi( c );
                // No WinAnsi code gives '?'. A code below 0x80 replaces the char, and a code of
                // 0x80 or more keeps the char unchanged.
                c = code == 0 ? '?' : code < 0x80 ? code : c;
            }
            result.append( c );
        }
        return result.toString();
    }
}
