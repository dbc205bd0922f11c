package com.inet.report.font;

import com.inet.report.ReportHelper;
import com.inet.report.config.font.FontUtils;

/**
 * Base class for fonts that take their measures from another font instance.
 */
public abstract class BaseFont extends BaseFont2
{

    // font styles
    private static final int STYLE_PLAIN = 0;

    /**
     * Style values are distinct bits.
     */
    private static final int STYLE_BOLD = 1;

    public static final int STYLE_ITALIC = 2;

    private static final int STYLE_UNDERLINE = 4;

    private static final int STYLE_STRIKE = 8;

    /**
     * Unknown font type.
     */
    public static final int FAMILY_UNKNOWN = -1;

    /**
     * Serif fonts contain fonts with serifs like Times, Century Schoolbook, etc.
     */
    public static final int FAMILY_SERIF = 0;

    /**
     * Sans serif fonts contain fonts without serifs like Arial, Helvetica, etc.
     */
    public static final int FAMILY_SANS_SERIF = 1;

    /**
     * Type for fixed width fonts like Courier.
     */
    public static final int FAMILY_MONOSPACED = 2;

    /**
     * Symbol font.
     */
    public static final int FAMILY_SYMBOL = 3;

    private int ascent;

    private int descent;

    private int leading;

    /**
     * Additional id that is used with the font name to find equal fonts. This id
     * is automatically 1 when no font id is set.
     */
    private long fontId;

    /**
     * Subclasses should call this constructor to create a font with instance data from the specified base font.
     *
     * @param base base font that is used to create the new instance.
     */
    BaseFont( BaseFont2 base )
    {
        // Ascent, descent and leading are copied once here; later changes to base are not seen.
        super( base.getName(), base.getStyle(), base.getSize() );
        ascent = base.getAscent();
        descent = base.getDescent();
        leading = base.getLeading();
    }

    /**
     * Returns the max ascent height.
     *
     * @return int max ascent height.
     */
    @Override
    public int getAscent()
    {
        return ascent;
    }

    /**
     * Returns the max descent height.
     *
     * @return int max descent height.
     */
    @Override
    public int getDescent()
    {
        return descent;
    }

    /**
     * Returns the leading height.
     *
     * @return int leading height.
     */
    @Override
    public int getLeading()
    {
        return leading;
    }

    @Override
    public boolean equals( Object other )
    {
        // The font id is compared only when the other object is also a BaseFont; otherwise the
        // superclass result stands.
        boolean result = super.equals( other );
        if( result )
        {
            if( other instanceof BaseFont )
            {
                result = getFontId() == ((BaseFont)other).getFontId();
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.font.BaseFont2#measureComplex(java.lang.String)
     */
    @Override
    public int measureComplex( String s2 )
    {
        // Always 0 here.
        return 0;
    }

    /**
     * Set an additional font id. This id will be used only if it is different from 0.
     *
     * @param fontId font ID
     */
    public void setFontId( long fontId )
    {
        this.fontId = fontId;
    }

    /**
     * Get the additional font id.
     *
     * @return font ID
     */
    public long getFontId()
    {
        // An unset id (0) reads as 1, so ids 0 and 1 count as equal in equals.
        return fontId != 0 ? fontId : 1;
    }

    /**
     * Convert a char into the WinAnsiEncoding.
     * Returns 0 when not found, so it is important to check if it is not 0 before using the return value.
     *
     * @param code the unicode char
     * @return code in PDFANSI
     */
    public static char toWinAnsi( char code )
    {
        // Only the listed chars are mapped. ASCII and Latin-1 chars are not in the table and also
        // return 0, so callers must handle those ranges themselves. Most targets lie in 128..156,
        // e.g. 0x20AC gives 128. 0x0192, 0x02C6 and the en and em spaces map to the ASCII codes
        // 102, 94 and 32.
        int result;
        switch( code )
        {
            case 0x20AC:
                result = 128;
                break;
            case 0x0192:
                result = 102;
                break;
            case 0x201A:
                result = 130;
                break;
            case 0x201E:
                result = 132;
                break;
            case 0x2026:
                result = 133;
                break;
            case 0x2021:
                result = 135;
                break;
            case 0x02C6:
                result = 94;
                break;
            case 0x2030:
                result = 137;
                break;
            case 0x0160:
                result = 138;
                break;
            case 0x2039:
                result = 139;
                break;
            case 0x0152:
                result = 140;
                break;
            case 0x2018:
                result = 145;
                break;
            case 0x2019:
                result = 146;
                break;
            case 0x201C:
                result = 147;
                break;
            case 0x201D:
                result = 148;
                break;
            case 0x2022:
                result = 149;
                break;
            case 0x2002: // en space
            case 0x2003: // em space
                result = 32; // use a space
                break;
            case 0x2013:
                result = 150;
                break;
            case 0x2014:
                result = 151;
                break;
            case 0x02DC:
                result = 152;
                break;
            case 0x2122:
                result = 153;
                break;
            case 0x0161:
                result = 154;
                break;
            case 0x203A:
                result = 155;
                break;
            case 0x0153:
                result = 156;
                break;
            default:
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "char " + code + " not found in table" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                result = 0;
                break;
        }
        return (char)result;
    }

    /**
     * Convert the font name to the report engine family
     *
     * @param fontName name of the font
     * @param fontFlags font flags, 2 marks a symbol font
     * @return report engine font family
     */
    public static int getFamily( String fontName, long fontFlags )
    {
        // The name is compared ignoring case. The flags must equal 2 exactly; other values with
        // that bit set are not treated as symbol.
        if( fontName.equalsIgnoreCase( "Symbol" ) || fontFlags == 2L ) //$NON-NLS-1$
        {
            return FAMILY_SYMBOL;
        }

        String family = FontUtils.getGenericFamily( fontName );
        int fontFamily;
        if( family.equalsIgnoreCase( "SERIF" ) )//$NON-NLS-1$
        {
            fontFamily = FAMILY_SERIF;
        }
        else if( family.equalsIgnoreCase( "SANSSERIF" ) ) //$NON-NLS-1$
        {
            fontFamily = FAMILY_SANS_SERIF;
        }
        else if( family.equalsIgnoreCase( "MONOSPACED" ) ) //$NON-NLS-1$
        {
            fontFamily = FAMILY_MONOSPACED;
        }
        else
        {
            // Unrecognised generic families count as serif; FAMILY_UNKNOWN is never returned here.
            fontFamily = FAMILY_SERIF;
        }
        return fontFamily;
    }
}
