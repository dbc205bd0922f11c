/*
 * Collects document-wide formatting defaults: font size, paragraph spacing, horizontal alignment,
 * and the font names that theme font references resolve to. Instances come either from
 * getDefaultInstance, with fixed fallback values, or from the public constructor, which reads the
 * document's run and paragraph defaults and the theme font language. handleThemeSettings is then
 * called to fill in the theme font names. It uses the language keys set earlier to pick the bidi
 * and East Asian typefaces. getFontName resolves a run's font reference to a name from these
 * fields.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.utilities.Util;

import java.util.HashMap;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTheme;

/**
 * Grabs important default formatting from the document.
 */
public class XWPFStyleDefaults
{
  /**
   * Font size in points; it stays 11 unless the run defaults give a size.
   */
  private int defaultFontSize = 11;

  private Spacing defaultSpacing;

  private STJc.Enum defaultHorizontalAlign;

  private String majorLatinThemeFont = null;

  private String minorLatinThemeFont = null;

  private String minorLatinFont = null;

  private String majorBidiFont = null;

  private String minorBidiFont = null;

  private String majorEastAsiaFont = null;

  private String minorEastAsiaFont = null;

  private String languageBidi;

  private String languageEastAsia;

  private String languageVal;

  /**
   * Maps a two-letter language key to a typeface, one map for the minor and one for the major
   * theme fonts; handleThemeSettings replaces both.
   */
  private Map<String, String> language_typeface_minor;

  private Map<String, String> language_typeface_major;

  /**
   * Shared fallback table; getDefaultInstance copies it into new maps, so changes to an instance's
   * maps don't reach this table.
   */
  private static Map<String, String> default_typeface = new HashMap<>();

  static
  {
    default_typeface.put("ar", "Arial");
    default_typeface.put("hy", "Arial");
    default_typeface.put("km", "DaunPenh");
    default_typeface.put("kn", "Tunga");
    default_typeface.put("vi", "Arial");
    default_typeface.put("th", "Cordia New");
    default_typeface.put("ka", "Sylfaen");
    default_typeface.put("am", "Nyala");
    default_typeface.put("bn", "Vrinda");
    default_typeface.put("he", "Arial");
    default_typeface.put("gu", "Raavi");
  }

  /**
   * constructs and initializes the defaults.
   */
  public static XWPFStyleDefaults getDefaultInstance()
  {
    // East Asian fonts, minorLatinFont and defaultHorizontalAlign stay null here.
    // getMinorLatinFont therefore returns "Calibri", and East Asian theme references resolve to
    // null until handleThemeSettings runs.
    XWPFStyleDefaults styleDefaults = new XWPFStyleDefaults();
    styleDefaults.defaultSpacing = Spacing.getDefaultInstance();
    styleDefaults.majorLatinThemeFont = "Calibri Light";
    styleDefaults.minorLatinThemeFont = "Calibri";
    styleDefaults.majorBidiFont = "Times New Roman";
    styleDefaults.minorBidiFont = "Arial";
    styleDefaults.languageBidi = "ar";
    styleDefaults.languageEastAsia = "de";
    styleDefaults.languageVal = "de";
    styleDefaults.language_typeface_minor = new HashMap<String, String>(default_typeface);
    styleDefaults.language_typeface_major = new HashMap<String, String>(default_typeface);
    return styleDefaults;
  }

  /**
   * constructs and initializes the defaults; use getDefaultInstance to get instance.
   */
  private XWPFStyleDefaults()
  {
  }

  /**
   * constructs and initializes the defaults.
   *
   * @param runDefaults must be the rPrDefault from the document
   * @param paragraphDefaults
   */
  public XWPFStyleDefaults(CTRPr runDefaults, CTPPrGeneral paragraphDefaults, CTLanguage themeFontLang)
  {
    CTJc jc = paragraphDefaults != null ? paragraphDefaults.getJc() : null;
    if (jc != null)
    {
      defaultHorizontalAlign = jc.getVal();
    }
    // The theme font language is applied first and the run default language afterwards, so any key
    // given in the run defaults overrides the theme's key.
    checkLanguageSettings(themeFontLang);
    if (runDefaults != null)
    {
      // Each repeated run property array is reduced to a single entry by Util.getLast before it is
      // used.
      checkLanguageSettings(Util.getLast(runDefaults.getLangArray()));
      CTFonts fonts = Util.getLast(runDefaults.getRFontsArray());
      if (fonts != null)
      {
        if (fonts.getAscii() != null)
        {
          minorLatinFont = fonts.getAscii();
        }
      }
      CTHpsMeasure sz = Util.getLast(runDefaults.getSzArray());
      if (sz != null)
      {
        // sz is in half points, so 22 gives 11, and an odd 21 gives 10 by integer division.
        defaultFontSize = Util.getInt(sz.getVal()) / 2;
      }
    }
    if (paragraphDefaults != null && paragraphDefaults.isSetSpacing())
    {
      // Without spacing in the paragraph defaults, a Spacing is still built from nulls, so
      // getDefaultSpacing does not return null after this constructor.
      defaultSpacing = new Spacing(paragraphDefaults.getSpacing(), null);
    }
    else
    {
      defaultSpacing = new Spacing(null, null);
    }
  }

  /**
   * @param themeFontLang the language settings to take the language keys from
   */
  private void checkLanguageSettings(CTLanguage themeFontLang)
  {
    if (themeFontLang != null)
    {
      languageBidi = getLanguageKey(themeFontLang.getBidi(), languageBidi);
      languageEastAsia = getLanguageKey(themeFontLang.getEastAsia(), languageEastAsia);
      languageVal = getLanguageKey(themeFontLang.getVal(), languageVal);
    }
  }

  /**
   * Reduces a language tag to its first two characters: "de-DE" gives "de" and "de" stays "de". A
   * null or one-character value returns langDefault.
   */
  private static String getLanguageKey(Object lang, String langDefault)
  {
    if (lang != null)
    {
      String result = lang.toString();
      if (result.length() > 2)
      {
        return result.substring(0, 2);
      } // enable 'de' for 'de-DE
      if (result.length() == 2)
      {
        return result;
      }
    }
    return langDefault;
  }

  /**
   * Takes the theme fonts from the given theme.
   *
   * @param theme the theme data
   */
  public void handleThemeSettings(XWPFThemeData theme)
  {
    majorLatinThemeFont = theme.getMajorLatinFont();
    minorLatinThemeFont = theme.getMinorLatinFont();
    language_typeface_minor = theme.getTypefaceForLanguage(false);
    language_typeface_major = theme.getTypefaceForLanguage(true);

    // A null key skips the lookup and keeps the previous bidi fonts; a key missing from the theme
    // map sets the font to null.
    if (languageBidi != null)
    {
      majorBidiFont = language_typeface_major.get(languageBidi);
      minorBidiFont = language_typeface_minor.get(languageBidi);
    }
    if (languageEastAsia != null)
    {
      majorEastAsiaFont = language_typeface_major.get(languageEastAsia);
      minorEastAsiaFont = language_typeface_minor.get(languageEastAsia);
    }
  }

  /**
   * Prefers hAnsi, then ascii, then the ascii theme reference resolved through the theme overload;
   * null fonts give null.
   */
  public String getFontName(CTFonts fonts)
  {
    if (fonts != null)
    {
      if (fonts.getHAnsi() != null)
      {
        return fonts.getHAnsi();
      }
      if (fonts.getAscii() != null)
      {
        return fonts.getAscii();
      }
      return getFontName(fonts.getAsciiTheme());
    }
    return null;
  }

  /**
   * @param theme the theme value
   * @return the font name for the given Theme value
   */
  public String getFontName(STTheme.Enum theme)
  {
    // Major and minor Latin references map to the theme font names, and bidi and East Asian
    // references map to the values set by handleThemeSettings. Any other value, including null,
    // gives null.
    if (STTheme.MAJOR_H_ANSI.equals(theme) || STTheme.MAJOR_ASCII.equals(theme))
    {
      return getMajorLatinThemeFont();
    }
    if (STTheme.MINOR_H_ANSI.equals(theme) || STTheme.MINOR_ASCII.equals(theme))
    {
      return getMinorLatinThemeFont();
    }
    if (STTheme.MAJOR_BIDI.equals(theme))
    {
      return majorBidiFont;
    }
    if (STTheme.MINOR_BIDI.equals(theme))
    {
      return minorBidiFont;
    }
    if (STTheme.MAJOR_EAST_ASIA.equals(theme))
    {
      return majorEastAsiaFont;
    }
    if (STTheme.MINOR_EAST_ASIA.equals(theme))
    {
      return minorEastAsiaFont;
    }
    return null;
  }

  /**
   * @return the defaultFontSize
   */
  public int getDefaultFontSize()
  {
    return defaultFontSize;
  }

  /**
   * @return the defaultSpacing - by the spacing of the paragraph defaults
   */
  public Spacing getDefaultSpacing()
  {
    return defaultSpacing;
  }

  /**
   * @return the defaultHorizontalAlign - by the jc of the paragraph defaults
   */
  public STJc.Enum getDefaultHorizontalAlign()
  {
    return defaultHorizontalAlign;
  }

  /**
   * @return the MinorLatinThemeFont for the minor latin theme font
   */
  public String getMinorLatinThemeFont()
  {
    return minorLatinThemeFont;
  }

  /**
   * @return the MajorLatinThemeFont for the major latin theme font
   */
  public String getMajorLatinThemeFont()
  {
    return majorLatinThemeFont;
  }

  /**
   * @return the MinorLatinFont for the minor latin font, taken from the ascii font of the run defaults, otherwise the MinorLatinThemeFont
   */
  public String getMinorLatinFont()
  {
    // The ascii font from the run defaults takes precedence over the theme font.
    if (minorLatinFont != null)
    {
      return minorLatinFont;
    }
    return getMinorLatinThemeFont();
  }
}
