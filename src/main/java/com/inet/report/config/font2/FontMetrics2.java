package com.inet.report.config.font2;

import com.inet.lib.collections.CharList;
import com.inet.report.ReportHelper;
import com.inet.report.config.font.EudcFonts;
import com.inet.report.config.font.FontDescriptor2;
import com.inet.report.font2.FontResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Text metrics implementation which uses the font data of a {@link ConfiguredFont}.
 */
public class FontMetrics2 implements FontDescriptor2 {

    /**
     * If true, the name of the font is added to the message for a missing character.
     */
    private static final boolean CHECK_ENABLED = true;

    /**
     * This constant defines the maximum of missing chars for which we will write a log message. Above this limit we will
     * not be notified anymore to avoid spamming the log
     */
    final static int MAX_MISSING_CHARS = 100;

    /**
     * Defines the default width that we will assume if the char is totally absent from the font
     */
    final static int DEFAULT_WIDTH = 0;

    private int ascent;
    private int capHeight;
    private int descent;

    private int leading;

	
    /**
     * The font-instance we use for retrieving metrics.
     */
    private ConfiguredFont fontInstance;

    /**
     * Maps from Character to Integer. We use this so we can get widths fast.
     */
    private Map<Character, Integer> widthCache = new HashMap<Character, Integer>();

	/**
	 * This is true only for a font whose face name is exactly "EUDC". Such a font measures EUDC
	 * characters itself instead of passing them to EudcFonts.
	 */
	private final boolean isEudc;


    /**
     * Defines which glyphs were not found yet
     */
    private CharList missingChars;

    /**
     * This is a mapping from (invalid) characters to font-writers (=subsets of font-data which encode the character) where
     * the invalid characters have to be replaced by. If this is set and a character is invalid the width of
     * the character is taken from the replacement's own font-metrics.
     */
    private HashMap<Character, TrueTypeSubsetWriter> fallbackMap;

    
    /**
     * Thai characters with a special glyph composition
     */
    private static final char THAI_MAI_HAN_AKAT =(char) 0x0e31;
    private static final char THAI_YAMAKKAN =(char) 0x0e4e;
    private static final char THAI_MAITAIKHU =(char) 0x0e47;
    private static final char THAI_SARA_U =(char)0x0e38;
    private static final char THAI_NGO_NGU =(char)0x0e0d;


    /**
     * Creates the metrics for the given font instance.
     */
    FontMetrics2(ConfiguredFont metrics) {
        // The vertical metrics are copied once. Later changes in the instance are not seen here.
        this.fontInstance = metrics;
        this.ascent = metrics.getAscent();
        this.capHeight = metrics.getCapHeight();
        this.descent = metrics.getDescent();
        this.leading = metrics.getLineGap();
        this.isEudc = "EUDC".equals(fontInstance.faceName);
    }

    /**
     * Gets the fontInstance
     */
    public ConfiguredFont getFontInstance () {
        return fontInstance;
    }

    /**
     * Returns true if the font should get vertically (rot270) drawn
     */
    public boolean isVertical () {
        // Vertical drawing is tied to the embedded state of the font instance.
        return fontInstance.isEmbedded();
    }

    @Override
	public int getAscent() {
		return ascent;
	}

    @Override
	public int getCapHeight() {
		return capHeight;
	}

    @Override
	public int getDescent() {
		return descent;
	}

    public int getLeading() {
		return leading;
	}
	
	@Override
	public int getStemV() {
		return getFontInstance().defaultSize;
	}

	@Override
	public int getBBoxLeft() {
		return getFontInstance().xMin; 
	}

	@Override
	public int getBBoxBottom() {
		return getFontInstance().yMin;
	}

	@Override
	public int getBBoxRight() {
		return getFontInstance().xMax;
	}

	@Override
	public int getBBoxTop() {
		return getFontInstance().yMax;
	}

	@Override
	public int getFlags() {
		return getFontInstance().getFlags();
	}


    /**
     * Returns true if the metrics-information acquired from this FontMetrics does not change. This is only the case for
     * a {@link TrueTypeSubsetWriter} whose font instance has been marked.
     */
    public boolean isCacheable() {
        // only return true if the used instance has really been marked
        return TrueTypeSubsetWriter.class == getClass() && fontInstance.isMarked();
    }

    /**
     * Returns the face name of the font.
     */
    public String getEncoding() {
        return fontInstance.faceName;
    }
    
    /**
     * Returns the unscaled width of one character. A character missing from the font is logged,
     * then measured with a fallback or with glyph 0. For a marked instance the glyphs used are
     * reported through onGlyphMapped.
     */
    public int getCharWidth ( char charAt) {
        ConfiguredFont metrics = this.fontInstance;

        int charWidth = DEFAULT_WIDTH;
        switch (charAt) {
        case '\t':
            // a tab is measured as four times the first width entry
            if (metrics.getWidthCount() > 0) {
                return metrics.getCharWidthAt(0) * 4;
            } else {
                return 0;
            }
        // Line breaks have zero width and never reach the cmap lookup, so they are neither logged
        // nor reported as used glyphs.
        case '\r':
            //$FALL-THROUGH$
        case '\n':
            return 0;
        }

        char mappedChar = metrics.mapCharCode(charAt);

        // mapCharCode gives 0xffff for a character the font does not map.
        if (mappedChar == 0xffff) {
            // not in the cmap table
            if (missingChars == null) {
                missingChars = new CharList();
            }
            // Each missing character is logged only once. Only the first MAX_MISSING_CHARS
            // distinct characters are tracked, which bounds both the log and the list.
            if (missingChars.size() < MAX_MISSING_CHARS && !missingChars.contains(charAt)) {
                String name;
                if (CHECK_ENABLED) {
                    name = getFontInstance().fontCollection.getFullNames()[getFontInstance().fontIndex][0];
                } else {
                    name = "undefined";
                }
                ReportHelper.info("character " + charAt + "=" + (int)charAt + " not found in font " + name);
                missingChars.add(charAt);
            }
            // A missing character with its own replacement is measured by it. One without a
            // replacement is measured with glyph 0 below.
            if (fallbackMap != null) {
                FontMetrics2 replacement = fallbackMap.get ( charAt);
                if (replacement != null) {
                    char repMappedChar = replacement.fontInstance.mapCharCode ( charAt);
                    // The width comes from the replacement's own getCharWidth, with its own
                    // logging and fallbacks.
                    charWidth = replacement.getCharWidth ( charAt);
                    // The glyph is recorded in the replacement only when the replacement's font
                    // instance is marked, the same rule used for this font below.
                    if (replacement.fontInstance.marked) {
                        // map font & mark
                        replacement.onGlyphMapped ( charAt, repMappedChar);
                    }
                    return charWidth;
                }
            }
            // measure with glyph 0 instead
            mappedChar = 0;
        }
        // The advance width of the mapped glyph is used as the width. Without a replacement, a missing
        // character is measured here with glyph 0.
        charWidth = metrics.getCharWidthAt(mappedChar);
        // Unlike missing characters, zero widths are logged on every call, with no limit.
        if ( charWidth == 0 ) {
            ReportHelper.info("character " + charAt + "(" + (int)charAt + ") has width=0");
        }

        // Glyph usage is reported only for a marked instance. An unmarked font is only measured.
        if (metrics.marked) {
            // set up mapping information
            onGlyphMapped(charAt, mappedChar);

            // Special mapping of THAI character composition
            switch (charAt) {
                // For these Thai characters, further code points are reported as well, so the
                // glyphs used in composition are recorded too. addCombiningGlyph skips code points
                // the font lacks.
                case THAI_NGO_NGU:
                    addCombiningGlyph((char)0x0e60);
                    addCombiningGlyph((char)0xf70f);
                    break;
                case (char)0x0e10:
                    addCombiningGlyph((char)0x0e63);
                    addCombiningGlyph((char)0xf700);
                    break;
                case THAI_MAI_HAN_AKAT:
                    addCombiningGlyph((char)0x0e61);
                    addCombiningGlyph((char)0xf710);
                    addCombiningGlyph((char)0xf884);
                    break;
                case (char)0x0e33:
                    addCombiningGlyph((char)0x0e4d);
                    addCombiningGlyph((char)0x0e32);
                    break;
                case (char)0x0e34:
                    addCombiningGlyph((char)0x0e64);
                    addCombiningGlyph((char)0xf701);
                    addCombiningGlyph((char)0xf885);
                    break;
                case (char)0x0e35:
                    addCombiningGlyph((char)0x0e65);
                    addCombiningGlyph((char)0xf702);
                    addCombiningGlyph((char)0xf886);
                    break;
                case (char)0x0e36:
                    addCombiningGlyph((char)0x0e66);
                    addCombiningGlyph((char)0xf703);
                    addCombiningGlyph((char)0xf887);
                    break;
                case (char)0x0e37:
                    addCombiningGlyph((char)0x0e67);
                    addCombiningGlyph((char)0xf704);
                    addCombiningGlyph((char)0xf888);
                    break;
                case THAI_SARA_U:
                    addCombiningGlyph((char)0x0e3c);
                    addCombiningGlyph((char)0xf718);
                    break;
                case (char)0x0e39:
                    addCombiningGlyph((char)0x0e3d);
                    addCombiningGlyph((char)0xf719);
                    break;
                case (char)0x0e3a:
                    addCombiningGlyph((char)0x0e3e);
                    addCombiningGlyph((char)0xf71a);
                    break;
                case THAI_MAITAIKHU:
                    addCombiningGlyph((char)0x0e68);
                    addCombiningGlyph((char)0x0e76);
                    addCombiningGlyph((char)0xf712);
                    addCombiningGlyph((char)0xf889);
                    addCombiningGlyph((char)0x0e6f);
                    break;
                case (char)0x0e48:
                    addCombiningGlyph((char)0x0e69);
                    addCombiningGlyph((char)0xf70a);
                    addCombiningGlyph((char)0xf88b);
                    addCombiningGlyph((char)0x0e77);
                    addCombiningGlyph((char)0xf705);
                    addCombiningGlyph((char)0xf88c);
                    addCombiningGlyph((char)0x0e70);
                    addCombiningGlyph((char)0xf713);
                    addCombiningGlyph((char)0xf88a);
                    break;
                case (char)0x0e49:
                    addCombiningGlyph((char)0x0e6a);
                    addCombiningGlyph((char)0xf70b);
                    addCombiningGlyph((char)0xf88e);
                    addCombiningGlyph((char)0x0e78);
                    addCombiningGlyph((char)0xf706);
                    addCombiningGlyph((char)0xf88f);
                    addCombiningGlyph((char)0x0e71);
                    addCombiningGlyph((char)0xf714);
                    addCombiningGlyph((char)0xf88d);
                    break;
                case (char)0x0e4a:
                    addCombiningGlyph((char)0x0e6b);
                    addCombiningGlyph((char)0xf70c);
                    addCombiningGlyph((char)0xf891);
                    addCombiningGlyph((char)0x0e79);
                    addCombiningGlyph((char)0xf707);
                    addCombiningGlyph((char)0xf892);
                    addCombiningGlyph((char)0x0e72);
                    addCombiningGlyph((char)0xf715);
                    addCombiningGlyph((char)0xf890);
                    break;
                case (char)0x0e4b:
                    addCombiningGlyph((char)0x0e6c);
                    addCombiningGlyph((char)0xf70d);
                    addCombiningGlyph((char)0xf894);
                    addCombiningGlyph((char)0x0e7a);
                    addCombiningGlyph((char)0xf708);
                    addCombiningGlyph((char)0xf895);
                    addCombiningGlyph((char)0x0e73);
                    addCombiningGlyph((char)0xf716);
                    addCombiningGlyph((char)0xf893);
                    break;
                case (char)0x0e4c:
                    addCombiningGlyph((char)0x0e6d);
                    addCombiningGlyph((char)0xf70e);
                    addCombiningGlyph((char)0xf897);
                    addCombiningGlyph((char)0x0e7b);
                    addCombiningGlyph((char)0xf709);
                    addCombiningGlyph((char)0xf898);
                    addCombiningGlyph((char)0x0e74);
                    addCombiningGlyph((char)0xf717);
                    addCombiningGlyph((char)0xf896);
                    break;
                case (char)0x0e4d:
                    addCombiningGlyph((char)0x0e6e);
                    addCombiningGlyph((char)0x0e7c);
                    addCombiningGlyph((char)0xf711);
                    addCombiningGlyph((char)0xf899);
                    addCombiningGlyph((char)0x0e75);
                    break;
                case (char)0x0e4e:
                    addCombiningGlyph((char)0x0e7e);
                    break;
                default:
                    break;
            }
        }
        return charWidth;
    }

    /**
     * Reports the glyph under the given code point only if the font maps it. Unmapped code points
     * are skipped without logging.
     */
    private void addCombiningGlyph(char unicode) {
        char glyph = fontInstance.mapCharCode(unicode);
        if (glyph != 0xffff) {
            onGlyphMapped(unicode, glyph);
        }
    }

    /**
     * Called when a character has been mapped to a glyph.
     */
    protected void onGlyphMapped(char mappedChar, int charIndex) {
    }
    
    /**
     * Returns true if it is possible to display (contains all necessary glyphs) the given char in this font. If this method
     * returns false the char should be displayed otherwise for example using a TTF-subset replacement
     */
    public boolean canDisplay(char c) {
        // getCharWidth handles tab and line breaks without the font, so they count as displayable
        // even when the cmap lacks them.
        switch (c) {
        case '\t':
        case '\n':
        case '\r':
            return true;
        }
        return fontInstance.mapCharCode(c) != 0xffff;
    }

    /**
     * Sets a replacement for a character that is assumed to be not in the font or invalid for some other reason. The
     * {@link TrueTypeSubsetWriter} wraps glyph-data from a different font. Whenever the width of the character is requested
     * and it is not in this font, the replacement is used.
     * 
     */
    public void setFallback(char missingChar, TrueTypeSubsetWriter replacement) {
        // The map is created on first use. A second call for the same character replaces the
        // earlier replacement.
        if (fallbackMap == null) {
            fallbackMap = new HashMap<Character, TrueTypeSubsetWriter>();
        }
        fallbackMap.put(missingChar, replacement);
    }

    /**
     * Returns the fallback mapping; may be null
     */
    public HashMap<Character, TrueTypeSubsetWriter> getFallbackMap() {
        // This is the live map, so changes made through it affect getCharWidth.
        return fallbackMap;
    }
    
    // EUDC STUFF FOLLOWS

    /**
     * Gets the glyph source if there is any. Default implementation returns null.
     */
    FontResolver getGlyphSource() {
        return null;
    }
    
    /**
     * Returns the width of the given character multiplied by the given size. Widths are cached; EUDC characters
     * are measured with the EUDC fonts.
     * 
     * @param character the character to measure
     * @param defaultTextSize the size to multiply the width with
     */
    public int getScaledCharWidth(char character, int defaultTextSize) {
        // The cache holds unscaled widths, so one entry serves every size. Example: a cached width
        // of 500 at size 12 gives 6000.
        Integer width = widthCache.get(character);
        if (width == null) {
            // EUDC characters bypass the cache and are measured by EudcFonts with the size. That
            // result is multiplied by 1000, not by defaultTextSize.
            if (!isEudc && EudcFonts.isAvailable() && EudcFonts.isEudcChar(character)) {
                int loadedWidth = EudcFonts.scaledCharWidth(character, defaultTextSize);
                return loadedWidth * 1000;
            }
            int loadedWidth = getCharWidth(character);
            widthCache.put(character, loadedWidth);
            return loadedWidth * defaultTextSize;
        }
        return width * defaultTextSize;
    }

    // END OF EUDC STUFF

    public int getMaxWidth() {
        return getFontInstance() != null ? getFontInstance().getNumGlyphs() : 0;
    }

}
