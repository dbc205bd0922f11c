package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BaseFont2;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A PDF font descriptor.
 */
public abstract class PdfFont extends PdfDictionary {

    /**
     * The text font kind is unknown.
     */
    public static final int KIND_UNKNOWN = -1;

    /**
     * No modifiers to a font.
     */
    public static final int FLAG_NONE = 0; // 0 - normal text

    /**
     * All glyphs have the same width.
     */
    public static final int FLAG_FIXED_PITCH = 1 << 0;

    /**
     * Serifs at the end of strokes.
     */
    public static final int FLAG_SERIF = 1 << 1;

    /**
     * Contains glyphs outside standard Latin character set.
     */
    public static final int FLAG_SYMBOLIC = 1 << 2;

    /**
     * Glyphs resemble cursive handwriting.
     */
    public static final int FLAG_SCRIPT = 1 << 3;

    /**
     * Font will be drawn in italics.
     */
    public static final int STYLE_ITALIC = 0x01;

    /**
     * Font will be drawn in bold italics.
     */
    public static final int STYLE_BOLD_ITALIC = 0x03;
    public static final int STYLE_FLAG_4 = 0x04;
    public static final int STYLE_FLAG_5 = 0x05;
    public static final int STYLE_FLAG_7 = 0x07;

    /**
     * Font type is unknown or not available (in embedding or usage)
     */
    public static final int TYPE_UNKNOWN = -1;

    /**
     * Font is built into PDF engine.
     */
    public static final int TYPE_BUILTIN = 0;

    /**
     * Font is embedded TrueType object.
     */
    public static final int TYPE_TRUETYPE = 1;

    /**
     * Font is a single-byte Type1 object.
     */
    public static final int TYPE_TYPE1 = 2;

    /**
     * Font is a single-byte Type3 object.
     */
    public static final int TYPE_TYPE3 = 3;

    /**
     * Font is a double-byte Unicode (commonly an OpenType object) embedded.
     */
    public static final int TYPE_COMPOSITE = 4;

    public static final String ENCODING_KEY = "Encoding"; // $NON-NLS-1$

    public static final String BASE_FONT_KEY = "BaseFont"; // $NON-NLS-1$

    public static final String FONT_DESCRIPTOR_KEY = "FontDescriptor"; // $NON-NLS-1$

    public static final String WIDTHS_KEY = "Widths"; // $NON-NLS-1$

    protected static final String TO_UNICODE_KEY = "ToUnicode"; // $NON-NLS-1$

    private long fontId;

    private int style;

    private String key;

    /**
     * Held in lower case, so alias lookups ignore case.
     */
    private Set<String> aliases = new HashSet<String>();

    private boolean italic;
    private boolean bold;
    private boolean modified;

    /**
     * A set, so the same object is recorded only once.
     */
    private HashSet<Object> usedObjects = new HashSet<Object>();

    /**
     * The family name becomes the first alias, so it must be non-null.
     */
    protected PdfFont( PdfDocumentContext resourcePool, long fontId, int style, String fontFamily ) {
        super( resourcePool, WriteMode.INDIRECT_FOOT );
        this.fontId = fontId;
        this.style = style;
        addAlias( fontFamily );
    }

    /**
     * Determine whether or not a given font name and style combination matches
     * this one.
     * Note: only the bold and italic bits of the style are used.
     *
     * @param name
     *            peer name of some font
     * @param style
     *            style of font
     * @param b
     *            flag passed on to {@link #hasAlias(String, boolean)}
     */
    public boolean matchesNameAndStyle( String name, int style, boolean b ) {
        // Only the bold and italic bits, mask 3, are compared. Style 5 therefore matches style 1,
        // because 5 & 3 = 1.
        if( hasAlias( name, b ) && (this.style & STYLE_BOLD_ITALIC) == (style & STYLE_BOLD_ITALIC)  ) {
            return true;
        }
        return false;
    }

    /**
     * Reports if the font has glyphs that can encode a String.
     *
     * @param string
     *            The String that should be encoded.
     * @return Reports whether the font can render the whole String.
     */
    public abstract boolean canEncode( String string );

    /**
     * @return the id of this font
     */
    public long getFontId() {
        return fontId;
    }

    /**
     * @return the internal font type identifier
     */
    public abstract int getType();

    /**
     * Add a name that is functionally the same font as this one.
     *
     * @param name
     *            peer name of some font
     */
    public void addAlias( @Nonnull String name ) {
        // Both here and in hasAlias, toLowerCase() uses the default locale, so an alias matches
        // only when it is added and looked up under the same locale.
        aliases.add( name.toLowerCase() );
    }

    /**
     * @param name
     *            the name of a font, TrueType or otherwise
     * @param isTTF
     *            not used
     * @return true if the given name, ignoring case, is registered as an alias
     *         of this font.
     */
    public boolean hasAlias( String name, boolean isTTF ) {
        // A null name throws a NullPointerException.
        name = name.toLowerCase();
        for( String alias : aliases ) {
            if( alias.equals( name ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the key for PDF catalog
     *
     * @param key the key
     */
    public void setKey( final String key ) {
        this.key = key;
    }

    /**
     * @return the key for the catalog
     */
    public String getKey() {
        return key;
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        // Type and subtype come first, then the font-specific entries, then the generic dictionary
        // entries.
        out.write( PdfConstants.FONT_TYPE );
        out.write( PdfConstants.SUBTYPE );
        writeFontSpecifics( out );
        out.write( ' ' );
        super.writeEntries( out );
    }

    /**
     * @param out
     *            a buffer to which the type and subtype of a font can be
     *            written.
     */
    protected abstract void writeFontSpecifics( @Nonnull OutputBuffer out );

    public int getStyle() {
        return style;
    }

    /**
     * @param string
     *            input string to be translated into glyphs.
     * @param startIndex
     *            index of the first character to be translated
     * @return the glyphs for the string
     */
    public abstract BaseFont2 getGlyphs( @Nonnull String string, int startIndex );

    /**
     * Write a character encoding reference.
     *
     * @param encoding the encoding
     * @param out the output
     */
    public abstract void writeEncoding( String encoding, OutputBuffer out );

    /**
     * @return is a flag for a font that will render in italic
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * @return is a flag for a font that will render in bold
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * @return is a flag indicating whether a font can be used to render subsets
     *         of its glyphs (if it is embedded)
     */
    public boolean supportsSubset() {
        return false;
    }

    /**
     * @param string
     * @param style
     * @return a variant of this font object for use
     */
    public PdfFont deriveVariant( String string, int style ) {
        // Returns null by default, so callers must allow for no variant.
        return null;
    }

    /**
     * Apply a particular style condition to the font, by setting flags.
     *
     * @param style
     *            a style indicating italic, bold, or bold+italics
     */
    public void applyStyle( int style ) {
        // STYLE_BOLD_ITALIC sets italic and falls through to case 2, which sets bold. Every other
        // value, including 0 and 4 to 7, changes nothing. Flags are only set here, never cleared.
        switch( style ) {
        case PdfFont.STYLE_ITALIC:
            italic = true;
            break;
        case PdfFont.STYLE_BOLD_ITALIC:
            italic = true;
        case 2:
            bold = true;
            break;
        }
    }

    /**
     * @return the modified flag of this font
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Set the font to be modified.
     */
    public void setModified( boolean modified ) {
        this.modified = modified;
    }

    /**
     * Remember an object that uses this font.
     * @param object the using object
     */
    public void addUsedObject( Object object ) {
        usedObjects.add( object );
    }
}
