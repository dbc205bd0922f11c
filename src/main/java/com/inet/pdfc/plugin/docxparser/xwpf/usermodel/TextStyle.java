/*
 * Builds a text style for one run from its run properties, its general paragraph properties and a
 * document-level language, then resolves font names against a theme. The constructor reads
 * alignment, language codes, an explicit ASCII font, a size in whole points and the paragraph
 * spacing. loadTheme must be called afterwards to fill the theme and script fonts. Until then,
 * resolveThemeFont and getMajorFont return null, and getMinorFont and getAsciiOrMinorFont return
 * null when no theme has been loaded.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;

import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTheme;

/**
 * The style of the text, parsed from the run and paragraph properties
 */
public class TextStyle {

    /**
     * Default font size is 11 points
     */
    private int fontSize = 11;

    /**
     * Never null after construction; it is built from null when the paragraph sets no spacing.
     */
    private ParagraphSpacing spacing;

    /**
     * Stays null when no paragraph properties or no jc element were given.
     */
    private STJc.Enum alignment;


    /**
     * This and the other theme fonts below are set only by loadTheme.
     */
    private String majorFont = null;

    private String minorFont = null;

    private String asciiFont = null;

    private String majorBidiFont = null;

    private String minorBidiFont = null;

    private String majorEastAsiaFont = null;

    private String minorEastAsiaFont = null;

    /**
     * Holds the first two characters of the language attribute, which are later used as keys into
     * the theme's script font maps.
     */
    private String bidiLanguage;

    private String eastAsiaLanguage;

    private String languageValue;

    /**
     * Keyed by two-letter language code, as built by ThemeFonts.
     */
    private Map<String, String> minorScriptFonts;

    private Map<String, String> majorScriptFonts;


    /**
     * Any argument may be null; each missing part simply leaves its field at the default.
     */
    public TextStyle(CTRPr rProps, CTPPrGeneral pPr, CTLanguage language) {
        CTJc jc = pPr != null ? pPr.getJc() : null;
        if (jc != null) {
            this.alignment   = jc.getVal();
        }
        // The document-level language is applied first so that a language on the run can override
        // it attribute by attribute.
        applyLanguage(language);
        if (rProps != null) {
            // Only the first lang element of the run is read.
            applyLanguage(rProps.sizeOfLangArray() > 0 ? rProps.getLangArray(0) : null);
            CTFonts fonts = rProps.sizeOfRFontsArray() > 0 ? rProps.getRFontsArray(0) : null;
            if (fonts != null && fonts.getAscii() != null) {
                this.asciiFont = fonts.getAscii();
            }
            if (rProps.sizeOfSzArray() > 0) {
                // OOXML gives sz in half-points, so 24 becomes 12 points; integer division rounds
                // odd values down, so 23 becomes 11.
                this.fontSize = ((Number)rProps.getSzArray(0).getVal()).intValue() / 2;
            }
        }
        if (pPr != null && pPr.isSetSpacing()) {
            this.spacing = new ParagraphSpacing(pPr.getSpacing(), null);
        }else{
            this.spacing = new ParagraphSpacing(null, null);
        }
    }

    /**
     * Only non-null attributes replace the current values, so a run language with just a bidi
     * attribute keeps the earlier east-Asian and main values.
     */
    private void applyLanguage( CTLanguage language) {
        if (language != null) {
            bidiLanguage = twoLetterOr(language.getBidi(), bidiLanguage);
            eastAsiaLanguage = twoLetterOr(language.getEastAsia(), eastAsiaLanguage);
            languageValue = twoLetterOr(language.getVal(), languageValue);
        }
    }

    /**
     * Shortens a language tag to its first two characters, so "ar-SA" yields "ar". A null value
     * keeps the default.
     */
    private static String twoLetterOr(Object value, String defaultStr) {
        if (value != null) {
            String str = value.toString();
            if (str.length() > 2) {
                return str.substring(0, 2);
            }
        }
        return defaultStr;
    }

    /**
     * The bidi and east-Asian fonts are looked up only for languages already set by the
     * constructor. A language absent from the theme maps yields null.
     */
    public void loadTheme(ThemeFonts themeFonts) {
        this.majorFont = themeFonts.getMajorLatinFont();
        this.minorFont = themeFonts.getMinorLatinFont();
        this.minorScriptFonts = themeFonts.getScriptFonts(false);
        this.majorScriptFonts = themeFonts.getScriptFonts(true);

        if (bidiLanguage != null) {
            majorBidiFont = majorScriptFonts.get(bidiLanguage);
            minorBidiFont = minorScriptFonts.get(bidiLanguage);
        }
        if (eastAsiaLanguage != null) {
            majorEastAsiaFont = majorScriptFonts.get(eastAsiaLanguage);
            minorEastAsiaFont = minorScriptFonts.get(eastAsiaLanguage);
        }
    }

    /**
     * hAnsi wins over ascii, and the asciiTheme reference is used only when neither explicit name
     * is present.
     */
    public String resolveFontName(CTFonts font) {
        if (font != null) {
            if (font.getHAnsi() != null) {
                return font.getHAnsi();
            } else if (font.getAscii() != null) {
                return font.getAscii();
            } else {
                // If the theme attribute is null too, no case in resolveThemeFont matches and the
                // result is null.
                return resolveThemeFont(font.getAsciiTheme());
            }
        }
        return null;
    }

    /**
     * hAnsi and ascii theme slots share the Latin fonts. The bidi and east-Asian slots return the
     * fonts chosen in loadTheme for this style's languages.
     */
    public String resolveThemeFont(STTheme.Enum theme) {
        if (STTheme.MAJOR_H_ANSI.equals(theme) || STTheme.MAJOR_ASCII.equals(theme)) {
            return getMajorFont();
        }
        else if (STTheme.MINOR_H_ANSI.equals(theme) || STTheme.MINOR_ASCII.equals(theme)) {
            return getMinorFont();
        }
        else if (STTheme.MAJOR_BIDI.equals(theme)) {
            return majorBidiFont;
        }
        else if (STTheme.MINOR_BIDI.equals(theme)) {
            return minorBidiFont;
        }
        else if (STTheme.MAJOR_EAST_ASIA.equals(theme)) {
            return majorEastAsiaFont;
        }
        else if (STTheme.MINOR_EAST_ASIA.equals(theme)) {
            return minorEastAsiaFont;
        }
        return null;
    }


    public int getFontSize() {
        return fontSize;
    }


    public ParagraphSpacing getSpacing() {
        return spacing;
    }

    public STJc.Enum getAlignment() {
        return alignment;
    }


    public String getMinorFont() {
        return minorFont;
    }


    public String getMajorFont() {
        return majorFont;
    }

    /**
     * An explicit ASCII font from the run beats the theme's minor Latin font.
     */
    public String getAsciiOrMinorFont() {
        if (asciiFont != null) {
            return asciiFont;
        } else {
            return getMinorFont();
        }
    }

}
