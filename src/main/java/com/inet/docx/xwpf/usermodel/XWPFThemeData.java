/*
 * Parses a document theme part into lookup tables: the constructor reads the color scheme into a
 * name-to-Color map with alias keys, and reads the major and minor font collections into Latin
 * typefaces plus per-language typeface maps. Every typeface it keeps, along with two fixed
 * fallback names, is gathered into one font-name set. All state is filled once at construction,
 * and the getters hand out the live collections. If parsing throws, both Latin fonts fall back to
 * the default, and the color and language maps keep whatever was filled before the failure.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBaseStyles;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontCollection;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOfficeStyleSheet;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSupplementalFont;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeDocument;

public class XWPFThemeData {

  /**
   * Fallback typeface, used for both Latin fonts when the theme cannot be read.
   */
  private static final String DEFAUL_FONT = "Calibri";

  private static final String WINDOWS_DEFAULT_FONT = "Times New Roman";

  private String majorLatinFont;

  private String minorLatinFont;

  /**
   * Stays null if the constructor fails before the map is created.
   */
  private HashMap<String, Color> themeColors;

  private Map<String, String> language_typeface_minor = new HashMap<>();

  private Map<String, String> language_typeface_major = new HashMap<>();

  private Set<String> fontNames = new HashSet<>();

  // theme font script codes mapped to the language keys used for typeface lookup
  private final static Map<String, String> SCRIPT_LANGUAGE_KEY_MAP = Collections
      .unmodifiableMap(new HashMap<String, String>() {{
        put("Arab", "ar");
        put("Hebr", "he");
        put("Thai", "th");
        put("Ethi", "am");
        put("Beng", "bn");
        put("Gujr", "gu");
        put("Khmr", "km");
        put("Knda", "kn");
        put("Guru", "pa");
        put("Viet", "vi");
        put("Geor", "ka");
        put("Armn", "hy");
      }});
  
  public XWPFThemeData(PackagePart part) {
    // The fallbacks are seeded before parsing, so they are in the set even when the theme part
    // cannot be read.
    fontNames.add(DEFAUL_FONT);
    fontNames.add(WINDOWS_DEFAULT_FONT);
    try (InputStream is = part.getInputStream()) {
      ThemeDocument theme = (ThemeDocument) ThemeDocument.Factory.parse(is, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
      CTOfficeStyleSheet oss = theme.getTheme();
      CTBaseStyles bs = oss.getThemeElements();
      CTFontScheme fs = bs.getFontScheme();
      CTColorScheme cs = bs.getClrScheme();
      themeColors = new HashMap<>();
      themeColors.put("accent1", convertToColor(cs.getAccent1()));
      themeColors.put("accent2", convertToColor(cs.getAccent2()));
      themeColors.put("accent3", convertToColor(cs.getAccent3()));
      themeColors.put("accent4", convertToColor(cs.getAccent4()));
      themeColors.put("accent5", convertToColor(cs.getAccent5()));
      themeColors.put("accent6", convertToColor(cs.getAccent6()));
      themeColors.put("dk1", convertToColor(cs.getDk1()));
      // Alias keys share dk1's Color instance, so looking up "dk1", "tx1" or "text1" returns the
      // same object.
      themeColors.put("tx1", themeColors.get("dk1"));
      themeColors.put("text1", themeColors.get("dk1"));
      themeColors.put("dk2", convertToColor(cs.getDk2()));
      themeColors.put("tx2", themeColors.get("dk2"));
      themeColors.put("lt1", convertToColor(cs.getLt1()));
      themeColors.put("bg1", themeColors.get("lt1"));
      themeColors.put("lt2", convertToColor(cs.getLt2()));
      themeColors.put("bg2", themeColors.get("lt2"));
      themeColors.put("hlink", convertToColor(cs.getHlink()));
      themeColors.put("folHlink", convertToColor(cs.getFolHlink()));
      CTFontCollection fc = fs.getMajorFont();
      majorLatinFont = fc.getLatin().getTypeface();
      fontNames.add(majorLatinFont);
      List<CTSupplementalFont> sfs = fc.getFontList();
      for (CTSupplementalFont sf : sfs) {
        String script = sf.getScript();
        // Scripts without a mapped language key, such as Jpan, are skipped, so their typefaces
        // reach neither the language map nor the font-name set.
        if (SCRIPT_LANGUAGE_KEY_MAP.get(script) != null) {
          fontNames.add(sf.getTypeface());
          language_typeface_major.put(SCRIPT_LANGUAGE_KEY_MAP.get(script), sf.getTypeface());
        }
      }
      fc = fs.getMinorFont();
      minorLatinFont = fc.getLatin().getTypeface();
      fontNames.add(minorLatinFont);
      sfs = fc.getFontList();
      for (CTSupplementalFont sf : sfs) {
        String script = sf.getScript();
        if (SCRIPT_LANGUAGE_KEY_MAP.get(script) != null) {
          fontNames.add(sf.getTypeface());
          language_typeface_minor.put(SCRIPT_LANGUAGE_KEY_MAP.get(script), sf.getTypeface());
        }
      }
    } catch (Exception e) {
      // Any failure lands here, including a missing scheme element, which surfaces as a
      // NullPointerException; entries added before the failure are kept.
      Util.LOGGER.error(e);
      majorLatinFont = DEFAUL_FONT;
      minorLatinFont = DEFAUL_FONT;
    }
  }

  public Set<String> getFontNames() {
    return fontNames;
  }

  /**
   * Keys are the language codes from SCRIPT_LANGUAGE_KEY_MAP, for example "ar" for an Arab
   * supplemental font.
   */
  public Map<String, String> getTypefaceForLanguage(boolean isMajor) {
    return isMajor ? language_typeface_major : language_typeface_minor;
  }

  /**
   * Takes the explicit sRGB value if present, otherwise the system color's last computed value; if
   * both are absent, the exception propagates to the constructor's catch.
   */
  private Color convertToColor(CTColor col) {
    CTSRgbColor srgb = col.getSrgbClr();
    byte[] colorBytes;
    if (srgb == null) {
      colorBytes = col.getSysClr().getLastClr();
    } else {
      colorBytes = srgb.getVal();
    }
    // Masking with 0xff turns Java's signed bytes into 0 to 255, so a byte of -1 (0xFF) becomes
    // channel value 255.
    return new Color(0xff & colorBytes[0], 0xff & colorBytes[1], 0xff & colorBytes[2]);
  }

  public String getMajorLatinFont() {
    return majorLatinFont;
  }

  public String getMinorLatinFont() {
    return minorLatinFont;
  }

  /**
   * Returns the live map, which may be null or partially filled after a parse failure.
   */
  public HashMap<String, Color> getThemeColors() {
    return themeColors;
  }

}
