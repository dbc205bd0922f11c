/*
 * Reads an OOXML theme part once, in the constructor, and keeps its colour scheme, its major and
 * minor Latin typefaces and the supplemental fonts for a fixed set of scripts. Script fonts are
 * stored under two-letter language codes, which TextStyle.loadTheme uses to look up its bidi and
 * east-Asian fonts. Every typeface found is also collected into a set of font names. If any step
 * of parsing throws, the error is logged and both Latin fonts fall back to Calibri. In that case
 * the colours and script maps may be partly filled or empty.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.awt.Color;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBaseStyles;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontCollection;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSupplementalFont;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeDocument;

public class ThemeFonts {

    private String majorLatinFont;
    private String minorLatinFont;

    /**
     * Stays null if parsing fails before the colour scheme is read.
     */
    private HashMap<String, Color> colors;

    private Map<String, String> minorScriptFonts = new HashMap<>();
    private Map<String, String> majorScriptFonts = new HashMap<>();
    /**
     * Seeded in the constructor with two names that are added whether or not parsing succeeds.
     */
    private Set<String> fontNames = new HashSet<>();

    /**
     * Maps four-letter script codes to the language codes used as keys in the script font maps.
     * Scripts not listed, such as "Jpan", are ignored.
     */
    private static final Map<String, String> scriptLanguages;

    static {
        Map<String, String> matcher = new HashMap<String, String>() {{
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
        }};
        scriptLanguages = Collections.unmodifiableMap(matcher);
    }

    public ThemeFonts(PackagePart part) {
        //Microsoft Word always presupposes that fonts with these names exist in the document,
        // even if the theme does not define them
        fontNames.add("Calibri");
        fontNames.add("Times New Roman");

        try (InputStream inputStream = part.getInputStream()) {
            // Parses the theme XML through XMLBeans with POI's default options and keeps only the
            // theme elements, which hold both the font and the colour schemes.
            CTBaseStyles documentFactory = ThemeDocument.Factory.parse(inputStream, POIXMLTypeLoader.DEFAULT_XML_OPTIONS)
                    .getTheme().getThemeElements();

            CTFontScheme fontScheme = documentFactory.getFontScheme();

            CTColorScheme schemeElement = documentFactory.getClrScheme();
            this.colors = new HashMap<>();
            colors.put("accent1", toColor(schemeElement.getAccent1()));
            colors.put("accent2", toColor(schemeElement.getAccent2()));
            colors.put("accent3", toColor(schemeElement.getAccent3()));
            colors.put("accent4", toColor(schemeElement.getAccent4()));
            colors.put("accent5", toColor(schemeElement.getAccent5()));
            colors.put("accent6", toColor(schemeElement.getAccent6()));

            colors.put("dk1", toColor(schemeElement.getDk1()));
            // The alias keys share the same Color instance as dk1, and the same holds for tx2, bg1
            // and bg2 with their base entries.
            colors.put("tx1", colors.get("dk1"));
            colors.put("text1", colors.get("dk1"));
            colors.put("dk2", toColor(schemeElement.getDk2()));
            colors.put("tx2", colors.get("dk2"));

            colors.put("lt1", toColor(schemeElement.getLt1()));
            colors.put("bg1", colors.get("lt1"));
            colors.put("lt2", toColor(schemeElement.getLt2()));
            colors.put("bg2", colors.get("lt2"));

            colors.put("hlink", toColor(schemeElement.getHlink()));
            colors.put("folHlink", toColor(schemeElement.getFolHlink()));

            //TODO distinction between EastAsian, Bidi and other scripts?
            CTFontCollection majorFontScheme = fontScheme.getMajorFont();
            // The Latin typeface is added to fontNames before the supplemental fonts are scanned.
            this.majorLatinFont = majorFontScheme.getLatin().getTypeface();
            fontNames.add(this.majorLatinFont);
            for (CTSupplementalFont f : majorFontScheme.getFontList()) {
                String script = f.getScript();

                // Only scripts in the table are kept, so an "Arab" entry is stored under "ar".
                if (scriptLanguages.get(script) != null) {
                    fontNames.add(f.getTypeface());
                    majorScriptFonts.put(scriptLanguages.get(script), f.getTypeface());
                }
            }

            CTFontCollection minorFontScheme = fontScheme.getMinorFont();
            this.minorLatinFont = minorFontScheme.getLatin().getTypeface();
            fontNames.add(this.minorLatinFont);
            // Mirrors the major loop, filling the minor map.
            for (CTSupplementalFont f : minorFontScheme.getFontList()) {
                String script = f.getScript();

                if (scriptLanguages.get(script) != null) {
                    fontNames.add(f.getTypeface());
                    minorScriptFonts.put(scriptLanguages.get(script), f.getTypeface());
                }
            }

        } catch (Exception e) {
            // Because the fields are assigned as parsing goes, an exception late in the major loop
            // leaves the major entries found so far in place.
            DocXParserPlugin.LOGGER.error(e);
            this.majorLatinFont = "Calibri";
            this.minorLatinFont = "Calibri";
        }

    }

    /**
     * Returns the live set, so changes made by callers are seen by this object.
     */
    public Set<String> getFontNames() {
        return fontNames;
    }

    /**
     * Both maps start empty, so the result is never null, even after a failed parse.
     */
    public Map<String, String> getScriptFonts(boolean major) {
        return major ? majorScriptFonts : minorScriptFonts;
    }

    /**
     * Uses the sRGB value when present and otherwise the system colour's last computed value. Each
     * byte is masked to 0..255, so a stored byte of -1 becomes 255.
     */
    private Color toColor(CTColor color) {
        CTSRgbColor srgbClr = color.getSrgbClr();
        byte[] rgb;
        if (srgbClr == null) {
            rgb = color.getSysClr().getLastClr();
        } else {
            rgb = srgbClr.getVal();
        }
        return new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
    }

    public String getMajorLatinFont() {
        return majorLatinFont;
    }

    public String getMinorLatinFont() {
        return minorLatinFont;
    }

    /**
     * Keys include both scheme names and aliases, such as "dk1", "tx1" and "text1".
     */
    public HashMap<String, Color> getColors() {
        return colors;
    }


}
