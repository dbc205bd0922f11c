package com.inet.report.font3;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.font.FontStore;
import com.inet.report.font.DefaultFont;
import com.inet.report.font.BaseFont;
import com.inet.report.font.BaseFont2;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.pagewriter.fonts.FontUtil;
import com.inet.report.config.font.FontDescriptor;
import com.inet.report.config.font.FontBinding;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.UnicodeBlocks;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.pdf.font.CompositeFont;
import com.inet.report.pdf.font.Type0Font;
import com.inet.report.pdf.font.DelegatingFont;
import com.inet.report.pdf.font.StandardType1Font;
import com.inet.report.pdf.font.SimpleTrueTypeFont;
import com.inet.report.pdf.font.Type1Font;
import com.inet.report.pdf.objects.PdfFont;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfDictionary;
import com.inet.report.graphics.FallbackTextWriter;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains all {@link PdfFont} objects used in the current PDF report.
 * This class will create new {@link PdfFont} objects if required or reuse existing.
 * This handler assigns a key to every font which is used in the document.
 */
public class FontHandler {

    /**
     * Marker for fonts that are not embedded.
     */
    public static final String NOT_EMBEDDED_MARKER = "_NOT_EMB_";

    private static final Comparator<FontDescriptor> ORDER_COMPARATOR = new Comparator<FontDescriptor>()
    {
            @Override
            public int compare( FontDescriptor first, FontDescriptor second )
            {
                // Ascending rank: lower ranks sort first and are preferred.
                return first.getFontRank() - second.getFontRank();
            }
    };

    private final PdfDocumentContext context;

    private final List<PdfFont> fonts;

    /**
     * fontStore and fontTable are handed to every findFont lookup, to each CompositeFont and to
     * each FallbackTextWriter.
     */
    private FontStore fontStore = new FontStore();

    private Hashtable<String, TrueTypeSubsetWriter> fontTable = new Hashtable<String, TrueTypeSubsetWriter>();

    /**
     * This is null until the first nextFontKey call, and each later key is derived from it.
     */
    private String lastFontKey;

    /**
     * Cached font code, -1 if not yet computed.
     */
    private transient long fontCode = -1;

    /**
     * Multi language groups.
     */
    private List[] fontsByCategory = new List[]{new ArrayList(), new ArrayList(), new ArrayList()};

    /**
     * A map that assigns to every {@link FontDescriptor} a {@link FontUsage} that indicates if the particular font is
     * used. Also the index in a sorted {@link List List&lt;FontDescriptor&gt;} is stored.
     */
    private Map<FontDescriptor, FontUsage> usageMap = new HashMap<FontDescriptor, FontUsage>();

    /**
     * Constructor.
     *
     * @param context the {@link PdfDocumentContext}
     */
    public FontHandler( PdfDocumentContext context )
    {
        this.context = context;
        this.fonts = new ArrayList<PdfFont>( 10 );
    }

    /**
     * Allocates a PdfFont object for rendering.
     *
     * @param name The name of the font base
     * @param style The style modifiers
     * @param textRotation the text rotation
     * @param text the text to render
     * @param page the current {@link PdfPage}
     * @return a PDFFont object ready to render text
     */
    public PdfFont getFont( String name, int style, int textRotation, String text, PdfPage page )
    {
        // The font code is cached for a single call. Resetting it here makes getFontCode compute
        // it for this text and name. findExistingFont and createFont both read it, so the reset
        // must come before either of them.
        fontCode = -1;

        // get style from base font and its modifiers.
        int plainStyle = style & (Font.BOLD | Font.ITALIC);
        // Only the BOLD and ITALIC bits are kept for lookup, giving a style from 0 to 3.
        // findExistingFont may itself derive, register and store a new variant.
        PdfFont font = findExistingFont( text, name, plainStyle, true, page );
        if( font == null )
        {
            if( !context.getSettings().isStandardFontsOnly() )
            {
                int languageGroup = FontUtil.getLanguageGroup( name );
                if( languageGroup != -1 )
                {
                    findCoveringFont( text, languageGroup, style, textRotation );
                }
            }
        }

        if( font == null )
        {
            // This must run before createFont, which reads the cached fontCode field rather than
            // taking the code as an argument.
            getFontCode( text, name ); // The method also caches the results

            font = createFont( name, plainStyle, textRotation, page );
            // As with most reused fonts in findExistingFont, the new font is given the text before
            // it is returned.
            font.canEncode( text );
            registerFont( font );
        }
        // This runs for reused fonts as well, so a font created for an earlier page is also listed
        // in this page's resources. With a null page nothing is stored.
        storeFont( font, page );

        return font;
    }

    /**
     * Searches for a suitable Composite font.
     *
     * @param text the text to render
     * @param languageGroup the language group index
     * @param style Font style (bold/italic)
     * @param textRotation the text rotation
     * @return a {@link CompositeFont} or null, if no suitable font could be found
     */
    private PdfFont findCoveringFont( String text, int languageGroup, int style, int textRotation )
    {
        UnicodeBlocks charSet = UnicodeBlocks.fromString( text );
        List groupList = fontsByCategory[languageGroup];
        List<FontDescriptor> fonts = findEmbeddedFonts( charSet );
        int val = -1;
        PdfFont result = null;
        /*
         * Find all fonts that cover the missing chars
         */
        List missingHandlers = new ArrayList();
        Map missingChars = new HashMap();
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            /*
             * test all existing fonts if this char can be rendered
             */
            boolean foundFont = false;
            for( int h = 0; h < missingHandlers.size(); h++ )
            {
                FontBinding binding = (FontBinding) missingHandlers.get( h );
                String name = binding.getDescriptor().getName();
                DefaultFont fontData = FontContextProvider.getProvider().getContext().resolveFontFromMap( name, style, textRotation, fontStore, fontTable );
                if( fontData != null )
                {
                    TrueTypeSubsetWriter subWriter = (TrueTypeSubsetWriter) fontData.getSubsetWriter();
                    if( subWriter.getFontInstance().canDisplay( ch ) )
                    {
                        missingChars.put( Character.valueOf( ch ), binding );
                        foundFont = true;
                        break;
                    }
                }
            }
            if( !foundFont )
            {
                for( int i2 = 0; i2 < fonts.size(); i2++ )
                {
                    FontDescriptor binding = fonts.get( i2 );
                    String fontName = FontUtils.getGenericFamily( binding.getName() );
                }

            }
        }
        /*
         * find a group which can display all characters
         */
        for( CompositeFont wrapper: (List<CompositeFont>) groupList )
        {
            UnicodeBlocks groupCharSet = wrapper.getCharSet();
            if( groupCharSet.containsAll( charSet ) )
            {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Add a new font to the font list. It needs to define a unique key.
     *
     * @param font the font to add
     */
    private void registerFont( PdfFont font )
    {
        fonts.add( font );
        // Keys follow the list size after the add, so the first font is "F1" and the fifth "F5".
        // They stay unique only while fonts are appended and never removed.
        font.setKey( "F" + fonts.size() );
    }

    /**
     * Add a new font to the page resources of the current page.
     *
     * @param font the font
     * @param page the current {@link PdfPage}
     */
    private void storeFont( PdfFont font, PdfPage page )
    {
        if( page != null )
        {
            // The page's font dictionary must already hold a "Font" entry that is a PdfDictionary;
            // otherwise this line throws.
            PdfDictionary fonts = (PdfDictionary) page.getFontDict().getEntry( "Font" );
            fonts.putEntry( font.getKey(), font );
        }
    }

    /**
     * Obtain a {@link BaseFont2}for the graphic engine based on a base name. If text contains glyphs that are not
     * available in the requested font, the handler will fall back to a compatible font.
     *
     * @param baseFont the base name
     * @param style the style
     * @param textRotation text rotation
     * @param text the text to render
     * @param page the current {@link PdfPage}
     * @return the {@link BaseFont2}
     * @throws ReportException2 if in PDF/A no embedded replacing font can be found
     */
    public BaseFont2 getRenderFont( @Nonnull String baseFont, int style, int textRotation, @Nonnull String text,
            @Nullable PdfPage page ) throws ReportException2
    {
        PdfFont pdfFont;
        // PDF/A requires embedded fonts, so that path may substitute a replacement font and throws
        // ReportException2 when none exists.
        if( context.getSettings().isPdfA() )
        {
            pdfFont = getEmbeddedFont( baseFont, style, textRotation, text, page );
        }
        else
        {
            pdfFont = getFont( baseFont, style, textRotation, text, page );
        }
        // toBaseFont receives the requested name, even when a replacement font was chosen.
        return pdfFont.getGlyphs( baseFont, textRotation );
    }

    /**
     * Gets a renderable existing font.
     *
     * @param name the font name as in the PDF
     * @param style the style is a bit mask
     * @param textRotation the text rotation
     * @param text the string which should be renderable by the font
     * @param page Optional font page object which is used to store newly create fonts and resources.
     * @return a PDFFont object ready to render text, or a DelegatingFont for usage instead when pdf/a and font is not
     *         embedded
     * @throws ReportException2 if no embedded replacing font can be found
     */
    public PdfFont getEmbeddedFont( String name, int style, int textRotation, String text, PdfPage page )
            throws ReportException2
    {
        DefaultFont data = lookupFont( name, style, textRotation );
        // Both missing font data and data for a font that is not embedded require a replacement
        // here.
        if( data == null || !data.isEmbedded() )
        {
            String replacingFont = findReplacementFont( name, style, textRotation, text );
            // The replacement is an embedded registry font, so getFont is expected to yield a
            // CompositeFont. Any other font type fails this cast with ClassCastException.
            CompositeFont delegate = (CompositeFont) getFont( replacingFont, style, textRotation, text, page );
            // A new wrapper is created on every call. Only the delegate is registered in fonts,
            // through getFont; the wrapper itself is not.
            return new DelegatingFont( context, delegate, replacingFont );
        }
        return getFont( name, style, textRotation, text, page );
    }

    /**
     * Finds an embedded font that can render the given text and has the same generic family as the base font.
     *
     * @param baseFont the the base font name
     * @param style the font style
     * @param textRotation the text rotation
     * @param text the text to render
     * @return a exiting embedded font
     * @exception ReportException2 will be thrown if no embedded font can be found
     */
    private String findReplacementFont( String baseFont, int style, int textRotation, String text )
            throws ReportException2
    {
        List<FontDescriptor> candidates = findEmbeddedFonts( UnicodeBlocks.fromString( text ) );
        // If no candidate covers the text, the method falls through to the not-embedded error.
        if( !candidates.isEmpty() )
        {
            // try to map by generic name
            String genericFamily = FontUtils.getGenericFamily( baseFont );

            for( int i = 0; i < candidates.size(); i++ )
            {
                String curFont = candidates.get( i ).getName();
                // Every candidate up to the match must resolve through lookupFont. The first one
                // that does not aborts the whole search with 3204, even if a later candidate would
                // have matched.
                if( lookupFont( curFont, style, textRotation ) == null )
                {
                    throw new ReportException2( "PDFA: List of replacing fonts is corrupt (3204)", 3204 );
                }
                String genericFamilyPrevious = FontUtils.getGenericFamily( curFont );
                if( genericFamilyPrevious.equalsIgnoreCase( genericFamily ) )
                {
                    // Candidates are sorted by rank, so the lowest-ranked font of the same generic
                    // family wins. The family comparison ignores case.
                    return curFont;
                }
            }
        }
        throw new ReportException2( "All fonts used to render the text according to PDF/A Standard must be embedded" +
                " (must lay in FontPath directory). The font " + baseFont + " is not embedded and no replacing fonts" +
                " can be found (3200)", 30200 );
    }

    /**
     * Collect a list of every embedded font in the {@link FontRegistry} that can handle the given charset.
     *
     * @param charSet the unicode block of chars to render.
     * @return the matching fonts sorted by rank
     */
    List<FontDescriptor> findEmbeddedFonts( UnicodeBlocks charSet )
    {
        List<FontDescriptor> fonts = FontRegistry.getFontList();
        List<FontDescriptor> ret = new ArrayList<FontDescriptor>();
        for( int i = 0; i < fonts.size(); ++i )
        {
            FontDescriptor name = fonts.get( i );
            // Only embedded, non-bundled fonts with known coverage of every Unicode block of the
            // text qualify.
            if( !name.isBundled() && name.isEmbedded() )
            {
                UnicodeBlocks cur = name.getCoverage();
                if( cur != null && cur.containsAll( charSet ) )
                {
                    int fontClass = FontUtils.getFontClass( name.getName() );
                    // Font classes of 10 and above are excluded. The class becomes the rank used
                    // for sorting.
                    if( fontClass < 10 )
                    {
                        // The rank is written onto the registry's own descriptor, so it is
                        // overwritten on every call and only holds for the list returned here.
                        name.setFontRank( fontClass );
                        ret.add( name );
                    }
                }
            }
        }
        // Collections.sort is stable, so fonts of equal rank keep their registry order.
        Collections.sort( ret, ORDER_COMPARATOR );
        return ret;
    }

    /**
     * Finds existing font by name and style. If no existing font could be found and allowSynthetic is true, the method
     * tries to find another style variant of an embedded true type font. A new font with the requested style is then
     * derived from it.
     *
     * @param text the text to render
     * @param name the font name
     * @param style the plain font style (bold/italic)
     * @param allowSynthethicFonts whether a font may be derived from another style variant
     * @param fontPage the page a derived font is stored on
     * @return the found or derived font, or null
     */
    private PdfFont findExistingFont( String text, String name, int style, boolean allowSynthethicFonts,
            PdfPage fontPage )
    {
        // check multi language fonts first
        if( !context.getSettings().isStandardFontsOnly() )
        {
            int languageGroup = FontUtil.getLanguageGroup( name );
            if( languageGroup != -1 )
            {
                UnicodeBlocks charSet = UnicodeBlocks.fromString( text );
                // languageGroup indexes the three lists of fontsByCategory, so it must be 0, 1 or
                // 2.
                List list = fontsByCategory[languageGroup];
                for( Iterator it = list.iterator(); it.hasNext(); )
                {
                    CompositeFont wrapper = (CompositeFont) it.next();
                    UnicodeBlocks groupCharSet = wrapper.getCharSet();
                    // The first group whose character set covers every Unicode block of the text
                    // is returned, before any style check.
                    if( groupCharSet.containsAll( charSet ) )
                    {
                        return wrapper;
                    }
                }
            }
        }

        // get style from base font and its modifiers.
        style = (style & (Font.BOLD | Font.ITALIC));

        // a true type font with the requested name but another style variant, from which the requested style can be
        // derived
        PdfFont fontVariant = null;

        for( int i = 0, size = fonts.size(); i < size; i++ )
        {
            PdfFont font = fonts.get( i );
            if( font.hasAlias( name, false ) )
            {
                // Type 4 fonts, created as CompositeFont in createFont, are matched on style
                // alone, without the font code check used below.
                if( font.getType() == 4 )
                {
                    if( (font.getStyle() & (Font.BOLD | Font.ITALIC)) == style )
                    {
                        if( font.isModified() )
                        {
                            font.canEncode( text );
                        }
                        return font;
                    }
                    // Only a bold or italic TrueType variant is remembered. If several qualify,
                    // the last one in list order is used.
                    if( allowSynthethicFonts && (font.isItalic() || font.isBold()) )
                    {
                        fontVariant = font;
                    }
                }
                else if( (font.getStyle() & (Font.BOLD | Font.ITALIC)) == style )
                {
                    // ZapfDingbats is returned on name and style alone, skipping the font code and
                    // encoding checks; createFont sets its font code to -1.
                    if( "ZapfDingbats".equals( name ) )
                    {
                        return font;
                    }
                    // the font must have been created for the same font code and must encode the text
                    if( getFontCode( text, name ) == font.getFontId() && font.canEncode( text ) )
                    {
                        return font;
                    }
                }
            }
        }

        // the font is not available but can be derived from another font
        if( fontVariant != null )
        {
            // The derived font gets a fresh key and is registered and stored at once. getFont
            // stores it again under the same key, which only repeats the entry.
            PdfFont otherFontVariant = fontVariant.deriveVariant( nextFontKey(), style );
            otherFontVariant.canEncode( text );
            registerFont( otherFontVariant );

            // store it on the correct page
            storeFont( otherFontVariant, fontPage );

            return otherFontVariant;
        }

        return null;
    }

    /**
     * Creates a new font.
     *
     * @param baseFont The base font to use
     * @param plainStyle The plain style {@link java.awt.Font#BOLD} and {@link java.awt.Font#ITALIC}
     * @param textRotation the text rotation
     * @param fontPage the current PDF page, not used
     * @return a new PDFFont object.
     */
    private PdfFont createFont( String baseFont, int plainStyle, int textRotation, PdfPage fontPage )
    {
        int type = -1;
        // Data for a font that is not embedded is dropped and treated as if no font file had been
        // found.
        DefaultFont fData = lookupFont( baseFont, plainStyle, textRotation );
        if( fData != null )
        {
            if( fData.isEmbedded() )
            {
                type = 4;
            }
            else
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "FontHandler: Not embedded true type font has been used: " + fData.getName() );
                }
                fData = null;
            }
        }

        if( fData == null )
        {
            // Standard-only mode and built-in names map to standard PDF font types chosen from the
            // font code, and Symbol is always type 1. Any other name without embedded data becomes
            // a SimpleTrueTypeFont (type 7).
            if( context.getSettings().isStandardFontsOnly() || FontUtil.isBuiltInFont( baseFont ) )
            {
                type = "Symbol".equals( baseFont ) ? 1 : FontUtil.getFontType( fontCode );
            }
            else
            {
                type = 7;
            }
        }

        switch( type )
        {
            case 1: {
                String fontBaseName = FontUtil.getBaseFontName( baseFont, plainStyle, fontCode );
                String encoding = "WinAnsiEncoding";
                // ZapfDingbats keeps its built-in encoding. fontCode is reset to -1 here, so the
                // cache lookup below uses -1 and the next getFontCode call recomputes the code.
                if( "ZapfDingbats".equals( baseFont ) )
                {
                    encoding = null; // built-in encoding
                    fontCode = -1;
                }

                // Reuse requires the same type, style, font code and base name.
                PdfFont font = findCachedFont( type, plainStyle, fontCode, fontBaseName );
                if( font == null )
                {
                    font = createType1Font( fontBaseName, encoding, fontCode, plainStyle, baseFont );
                }
                else
                {
                    // The current font can be used for also the name "baseFont" so we add this to the
                    // list of fonts that can be mapped to the same PDF font. Without this e.g.
                    // 'Times-Roman' can be build a PDFFont using the TimesRoman Standard font. This
                    // font can later be requested using the name 'Times New Roman', which is mapped
                    // to Times-Roman. If we would not add an alias we would create a new TimesRoman font.
                    font.addAlias( baseFont );
                }

                return font;
            }

            case 7: {
                // Type 7 fonts are never looked up in the cache; each call creates a new one.
                return new SimpleTrueTypeFont( context, fontCode, plainStyle, baseFont, textRotation,
                        context.getResourcePool() );
            }

            case 3: {
                PdfFont font = findCachedFont( type, plainStyle, fontCode, baseFont );
                if( font == null )
                {
                    font = new StandardType1Font( context, fontCode, plainStyle, baseFont, textRotation );
                }
                else
                {
                    // see comment for the Type1 font
                    font.addAlias( baseFont );
                }
                return font;
            }

            case 5: {
                // Type0 fonts are reused on type, style and font code alone; the base name plays
                // no part.
                PdfFont font = findCachedFont( type, plainStyle, fontCode, null );
                if( font == null )
                {
                    font = new Type0Font( context, fontCode, plainStyle, baseFont );
                }
                else
                {
                    // see comment for the Type1 font
                    font.addAlias( baseFont );
                }

                return font;
            }

            case 4: {
                boolean deriveVariant = false;

                int styleModifier = ((TrueTypeSubsetWriter) fData.getSubsetWriter()).getFontInstance().getStyle();
                // styleModifier is the style of the actual font file. When it differs from the
                // request, a variant is derived instead of embedding a second copy of the file.
                // Mismatches not handled below, such as an italic file requested as bold, create
                // the font with the requested style and no applyStyle call.
                if( styleModifier != plainStyle )
                {
                    // add without ttf style
                    if( styleModifier == 0 )
                    {
                        // A TrueType font already registered under this name is reused as the
                        // base, whatever its style, and derived with a fresh key.
                        PdfFont derivedBase = findTrueTypeFont( baseFont );

                        if( derivedBase != null )
                        {
                            return derivedBase.deriveVariant( nextFontKey(), plainStyle );
                        }

                        // Without a registered base, the new font is built from the plain file and
                        // the requested style is applied synthetically.
                        if( plainStyle != 0 )
                        {
                            deriveVariant = true;
                        }
                    }
                    else if( plainStyle == (Font.BOLD | Font.ITALIC) )
                    {
                        PdfFont derivedFont = findTrueTypeFont( baseFont );
                        if( derivedFont != null )
                        {
                            // use ttf style, i.e. we add the derivedFont with the current style.
                            return derivedFont.deriveVariant( nextFontKey(), plainStyle );
                        }

                        // The file's own style bits are removed so that only the missing part is
                        // synthesized. A bold file (Font.BOLD = 1) requested as bold italic (3)
                        // leaves plainStyle 2, so only italic is applied below.
                        plainStyle = plainStyle & ~styleModifier;
                        deriveVariant = true;
                    }
                }

                PdfFont font = new CompositeFont( context, fontCode, plainStyle, nextFontKey(), baseFont,
                        (TrueTypeSubsetWriter) fData.getSubsetWriter(), fontTable, fontStore );

                // Only certain combinations of fontdata styles (BOLD, ITALIC) and report styles (BOLD, ITALIC)
                // and e.g. meeting the condition plainStyle == (Font.BOLD | Font.ITALIC) makes deriveVariant
                // true so that we derive a variant of the existing font.
                if( deriveVariant )
                {
                    font.applyStyle( plainStyle );
                }

                return font;
            }
            default : {
                // Any type other than 1, 3, 4, 5 and 7 ends here.
                throw new UnsupportedOperationException(
                        "Unknown font of type '" + type + "' cannot be rendered. Fontname:" + baseFont );
            }
        }
    }

    /**
     * Gets a {@link DefaultFont} for a base name and style.
     *
     * @param name the font name
     * @param style the expected style of the font
     * @param angle the rotation
     * @return a DefaultFont or null if not found.
     */
    private DefaultFont lookupFont( String name, int style, int angle )
    {
        DefaultFont fData;
        fData = FontContextProvider.getProvider().getContext().resolveFontFromMap( name, style, angle, fontStore, fontTable );
        return fData;
    }

    /**
     * Get next font key. This calculates the next key which may be the first key or is based on the fontkey before.
     * The key is passed to newly created or derived fonts.
     *
     * @return next font key
     */
    private String nextFontKey()
    {
        if( lastFontKey != null )
        {
            char[] chars = lastFontKey.toCharArray();

            for( int i = lastFontKey.length() - 1; i >= 0; i-- )
            {
                char ch = chars[i];

                // Keys count like an odometer over 'A'..'Z', starting from the last character:
                // "AAAAAZ" becomes "AAAABA". A character at 'Z' wraps to 'A' and carries left.
                // After "ZZZZZZ" every position wraps and the sequence restarts at "AAAAAA".
                if( ch >= 'Z' )
                {
                    chars[i] = 'A';
                }
                else
                {
                    chars[i] = (char) (ch + 1);
                    break;
                }
            }
            lastFontKey = new String( chars );
        }
        else
        {
            // The first key is "AAAAAA". Keys are only consumed when a CompositeFont is created or
            // a variant is derived, not for every font.
            lastFontKey = "AAAAAA";
        }

        return lastFontKey;
    }

    /**
     * Compute and cache the {@link FontUtil#computeFontCode(String, String)} and return the value. This computation is
     * done only once until the cache is reset.
     *
     * @param text the used char set
     * @param baseFont the base font
     * @return Get font code which depends on the underlying text and the text font. If font is a standard many different
     *         keys can refer to one standard and the font-code is looked up in the fontcodemap for a standard font
     */
    private long getFontCode( String text, String baseFont )
    {
        // -1 doubles as "not computed", so a computed code of -1 is recomputed on every call.
        if( fontCode == -1 )
        {
            fontCode = FontUtil.computeFontCode( text, baseFont );
        }
        return fontCode;
    }

    /**
     * Creates a Type1 Font that can render the given font code.
     *
     * @param baseFont font base name
     * @param encodingName the encoding name
     * @param fontCode font code
     * @param style the plain font style
     * @param originalName the requested font name
     * @return a new Type1Font
     */
    private PdfFont createType1Font( String baseFont, String encodingName, long fontCode, int style,
            String originalName )
    {
        return new Type1Font( context, fontCode, style, baseFont, encodingName, originalName );
    }

    /**
     * Looks for a cached font as it can be reused.
     *
     * @param type the font type
     * @param plainStyle the plain style is the Case in {@link Font#BOLD} etc.
     * @param fontCode as returned by {@link #getFontCode(String, String)}
     * @param baseFont the font that is searched. For Type1 fonts compared with the base font name, for standard Type1
     *            fonts used to compute the style index, ignored for Type0 fonts.
     * @return a cached font or null if not found
     */
    private PdfFont findCachedFont( int type, int plainStyle, long fontCode, String baseFont )
    {
        for( PdfFont font: fonts )
        {
            // The style must match exactly, both the bold and italic bits.
            if( font.getType() == type && font.getStyle() == plainStyle && font.getFontId() == fontCode )
            {
                switch( type )
                {

                    case 1: {
                        if( baseFont.equals( ((Type1Font) font).getBaseFont() ) )
                        {
                            return font;
                        }
                        break;
                    }

                    case 3:
                        // Standard Type1 fonts are told apart by the style index derived from the
                        // base name and font code.
                        int codeFromBaseFontGetStyle = BaseFont.getFamily( baseFont, fontCode );
                        if( ((StandardType1Font) font).getStyleIndex() == codeFromBaseFontGetStyle )
                        {
                            return font;
                        }
                        break;

                    case 5:
                        return font;

                    default : {
                        // Only types 1, 3 and 5 may be looked up through this method.
                        throw new IllegalArgumentException( "This method cannot be used for fonttype " + type );
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks in the font list if a true type font for the given font name, ignoring the plain font style, is already
     * defined. In this case a variant with the required style can be derived with
     * {@link PdfFont#deriveVariant(String, int)}.
     *
     * @param name the font name e.g. "Arial"
     * @return an existing true type font
     */
    private PdfFont findTrueTypeFont( String name )
    {
        for( int i = 0, size = fonts.size(); i < size; i++ )
        {
            PdfFont font = fonts.get( i );

            // The first TrueType font with this alias is returned, whatever its style.
            if( font.getType() == 4 && font.hasAlias( name, false ) )
            {
                return font;
            }
        }
        return null;
    }

    static class FontUsage
    {

        private boolean used;

        private int sortIndex = -1;

        private void setUsed()
        {
            used = true;
        }

        private boolean isUsed()
        {
            return used;
        }
    }

    /**
     * @return a new writer for fonts
     */
    @Nonnull
    FallbackTextWriter newFontWriter( boolean fallBackForEveryCharacter )
    {
        return new FallbackTextWriter( fallBackForEveryCharacter, fontStore, fontTable );
    }
}
