package com.inet.report.pdf.font;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.UnicodeBlocks;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.DefaultFont;
import com.inet.report.font.FontStore;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font3.TextOperation;
import com.inet.report.pdf.thai.ThaiShaper;
import com.inet.report.pdf.objects.ContentWriter;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PDF font type 0 is a composite font with an (true type) {@link ToUnicodeCMap} and a {@link TrueTypeCidFont}.
 */
public class CompositeFont extends PdfFont {

  private static final String DESCENDANT_FONTS_KEY = "DescendantFonts";
  private static final byte[] TYPE0_NAME = FontUtils.getBytes("Type0");

  private TrueTypeCidFont descendantFont;
  private ToUnicodeCMap toUnicode;
  private String fontName;
  private TrueTypeSubsetWriter fontConfig;
  private String subsetTag;
  private FontFileStream descriptor;
  private Hashtable fontCache;
  private FontStore fontOptions;

  /**
   * Creates a composite font for the given font family.
   *
   * @param context Document context.
   * @param fontId Unique id of this font within the context.
   * @param style Style (italic, bold, etc.).
   * @param subsetTag Tag for subsets of this font.
   * @param fontName name of font.
   * @param fontConfig the font itself.
   * @param fontCache font cache used to look up fonts
   * @param fontOptions font options used to look up fonts
   */
  public CompositeFont(PdfDocumentContext context, long fontId, int style, String subsetTag,
                       String fontName, TrueTypeSubsetWriter fontConfig, Hashtable fontCache, FontStore fontOptions) {
    super(context, fontId, style, fontName);
    this.fontName = fontName;
    this.fontConfig = fontConfig;
    this.subsetTag = subsetTag;
    this.fontCache = fontCache;
    this.fontOptions = fontOptions;
    initDefaultFonts(context);
  }

  /**
   * Creates a composite font for the given variant.
   *
   * @param context Document context.
   * @param fontId Unique id of this font within the context.
   * @param style Style (italic, bold, etc.) of this variant.
   * @param subsetTag Tag for subsets of this font.
   * @param fontName name of font.
   * @param fontConfig the font itself.
   * @param fontCache font cache used to look up fonts
   * @param fontOptions font options used to look up fonts
   * @param descendantFont descendend (cid true type font)
   * @param toUnicode to unicode mapping
   * @param descriptor the font file descriptor
   */
  private CompositeFont(@Nonnull PdfDocumentContext context, long fontId, int style, @Nonnull String subsetTag,
                        @Nonnull String fontName, @Nonnull TrueTypeSubsetWriter fontConfig, Hashtable fontCache,
                        FontStore fontOptions, @Nonnull TrueTypeCidFont descendantFont, @Nonnull ToUnicodeCMap toUnicode,
                        @Nonnull FontFileStream descriptor) {
    super(context, fontId, style, fontName);
    this.fontName = fontName;
    this.fontConfig = fontConfig;
    this.subsetTag = subsetTag;
    this.fontCache = fontCache;
    this.fontOptions = fontOptions;
    this.descendantFont = descendantFont;
    this.descriptor = descriptor;
    this.toUnicode = toUnicode;
    initFonts(context, descriptor, descendantFont, toUnicode);
  }

  /**
   * Creates true type fonts for the used font.
   * @param context the document context
   * @param descriptor the font file descriptor
   * @param descendantFont descendend (cid true type font)
   * @param toUnicode to unicode mapping
   */
  private void initFonts(PdfDocumentContext context, @Nullable FontFileStream descriptor,
                         @Nullable TrueTypeCidFont descendantFont, @Nullable ToUnicodeCMap toUnicode) {
    // BaseFont is the subset tag, a plus sign, and the font name. For example, tag ABCDEF and name
    // Serif give ABCDEF+Serif.
    String tmpName = subsetTag + '+' + fontName;
    putEntry("BaseFont", new TextOperation(tmpName));
    // These checks test the parameters, not the fields. When the variant constructor passes shared
    // objects, the fields it already set are kept.
    if (descriptor == null) {
      this.descriptor = new FontFileStream(getDocument(), fontConfig);
    }
    if (descendantFont == null) {
      this.descendantFont =
          new TrueTypeCidFont(context, getFontId(), getStyle(), tmpName, fontConfig, this.descriptor);
    }
    // The descendant is written as a one-element array holding a reference. The field is read at
    // write time, not when the entry is added.
    putEntry(DESCENDANT_FONTS_KEY, new ContentWriter() {

      @Override
      public void writeTo(OutputBuffer out) {
        out.write('[');
        CompositeFont.this.descendantFont.writeTo(out);
        out.write(' ');
        out.write(']');
      }
    });
    if (toUnicode == null) {
      this.toUnicode = new ToUnicodeCMap(getDocument(), fontConfig);
    }
    putEntry("ToUnicode", this.toUnicode);
    // Identity-H takes two-byte codes directly as CIDs, which matches the two hex bytes per glyph
    // in writeEncoding.
    putEntry("Encoding", new TextOperation("Identity-H"));
  }

  /**
   * Creates true type fonts for the default font.
   * 
   * @param context the document context
   */
  private void initDefaultFonts(PdfDocumentContext context) {
    String tmpName = subsetTag + '+' + fontName;
    putEntry("BaseFont", new TextOperation(tmpName));
    descriptor = new FontFileStream(getDocument(), fontConfig);
    descendantFont = new TrueTypeCidFont(context, getFontId(), getStyle(), tmpName, fontConfig, descriptor);
    putEntry(DESCENDANT_FONTS_KEY, new ContentWriter() {

      @Override
      public void writeTo(OutputBuffer out) {
        out.write('[');
        CompositeFont.this.descendantFont.writeTo(out);
        out.write(' ');
        out.write(']');
      }
    });
    toUnicode = new ToUnicodeCMap(getDocument(), fontConfig);
    putEntry("ToUnicode", toUnicode);

    // write encoding
    putEntry("Encoding", new TextOperation("Identity-H"));
  }

  @Override
  public boolean canEncode(String text) {
    // always true; missing characters are substituted with replacement fonts if enabled
    if (getDocument().getSettings().isCharacterSubstitution()) {
      // With substitution enabled, this call registers fallback fonts for characters the font
      // cannot display and may mark the font modified. The result is true either way.
      substituteMissingChars(text, UnicodeBlocks.fromString(text));
    }
    
    return true;
  }

  @Override
  public int getType() {
    return 4;
  }

  @Override
  protected void writeFontSpecifics(OutputBuffer out) {
    // The font subtype is written as Type0.
    out.write(TYPE0_NAME);
  }

  @Override
  public BaseFont2 getGlyphs(String newFontName, int size) {
    // Glyphs are looked up by the given name with this font's style, options and cache.
    return FontContextProvider.getProvider().getContext().resolveFontFromMap(newFontName, getStyle(), size, fontOptions, fontCache);
  }

  /**
   * @param text
   *          text
   * @param out
   *          the out writer
   */
  @Override
  public void writeEncoding(String text, OutputBuffer out) {
    // Thai shaping runs before encoding whenever the font reports a script level; -1 means no
    // shaping.
    byte level = ThaiShaper.getScriptLevel(fontConfig);
    if (level != -1) {
      text = ThaiShaper.shape(text, level);
    }
    out.write('<');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Tabs become spaces and CR/LF are dropped, so line breaks produce no glyph codes.
      if (c == '\t') {
        c = ' ';
      }
      if (c == '\n' || c == '\r') {
        continue;
      }
      fontConfig.getCharWidth(c);
      char glyph = fontConfig.mapGlyph(c);
      // Each glyph id is written as two bytes, high byte first. For example, glyph 0x01A3 becomes
      // 01A3.
      byte b2 = (byte)(glyph >> 8);
      byte b1 = (byte)(glyph & 0xff);

      out.writeByteAsHexString(b2);
      out.writeByteAsHexString(b1);
    }

    out.write('>');
  }

  /**
   * Replaces characters which can not be displayed with the replacement font.
   *
   * @param text the text in which characters which can not be displayed if they can.
   * @param charSet the names of all blocks in the text.
   */
  private void substituteMissingChars(String text, UnicodeBlocks charSet) {
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      // Whitespace never triggers a fallback lookup.
      if (Character.isWhitespace(ch)) {
        continue;
      }
      if (!fontConfig.canDisplay(ch)) {
        DefaultFont replace = findReplacementFont(text.charAt(i), charSet);
        if (replace != null) {
          // A replacement font's source must be a TrueTypeSubsetWriter; any other type throws
          // ClassCastException.
          TrueTypeSubsetWriter font = (TrueTypeSubsetWriter)replace.getSubsetWriter();
          if (replace != null) {
            // The fallback is registered per character, and the font is marked modified so the
            // change is written out.
            fontConfig.setFallback(text.charAt(i), font);
            setModified(true);
          }
        }
      }
    }
  }

  /**
   * Finds if a replacement font is available for the character at the given position in the text.
   *
   * @param ch
   *          char to substitute
   * @param charSet
   *          charsets
   * @return null if no replacement has been found, or the replacement font.
   */
  private DefaultFont findReplacementFont(char ch, UnicodeBlocks charSet) {

    String fontName = this.fontName;
    if (FontUtils.mapGenericFamily(fontName) == null) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Font " + fontName + " is not found in the list of replacable fonts");
      }
      String defaultFamily = "SERIF";
    }
    // A candidate must cover every Unicode block found in the whole text, not just the missing
    // character.
    List candidates = findCandidateFonts(charSet);
    String family = FontUtils.getGenericFamily(fontName);
    int size = 200;
    for (int i = 0; i < candidates.size(); i++) {
      String repFontName = ((com.inet.report.config.font.FontDescriptor)candidates.get(i)).getName();
      // For a monospaced font, only candidates of the same generic family or fixed-width
      // candidates qualify. For any other family every candidate qualifies.
      if (FontUtils.getGenericFamily(repFontName).equalsIgnoreCase(family)
          || !family.equals("MONOSPACED") || FontUtils.isFixedWidthFont(repFontName)) {
        // All candidates are requested with this font's style at the same size of 200.
        DefaultFont repFont = FontContextProvider.getProvider().getContext().resolveFontFromMap(repFontName, getStyle(), size, fontOptions, fontCache);
        if (repFont != null) {
          TrueTypeSubsetWriter replaceFontConfig = ((TrueTypeSubsetWriter)repFont.getSubsetWriter());
          if (replaceFontConfig.getFontInstance().canDisplay(ch)) {
            if (ReportHelper.isDebug()) {
              ReportHelper.debug("Char " + (int)ch + " is displayed with the font "
                  + replaceFontConfig.getEncoding());
            }
            // Candidates are sorted by rank, so the first one that can display the character wins.
            return repFont;
          }
        }
      }
    }
    return null;
  }

  /**
   * Finds font names which contains characters in the given set of chars.
   *
   * @param charSet
   *          Character set.
   * @return Font names.
   */
  private List<com.inet.report.config.font.FontDescriptor> findCandidateFonts(UnicodeBlocks charSet) {
    List allFonts = FontRegistry.getFontList();
    List fonts = new ArrayList();
    for (int i = 0; i < allFonts.size(); i++) {
      com.inet.report.config.font.FontDescriptor fd = (com.inet.report.config.font.FontDescriptor)allFonts.get(i);
      // Bundled fonts are never offered as replacements.
      if (fd.isBundled()) {
        continue;
      }
      UnicodeBlocks set = fd.getCoverage();
      if (set != null && set.containsAll(charSet)) {
        int rank = FontUtils.getFontClass(fd.getName());
        // Only ranks below 10 are kept. The rank is stored on the registry's own entry and then
        // used for sorting.
        if (rank < 10) {
          fd.setFontRank(rank);
          fonts.add(fd);
        }
      }
    }
    Collections.sort(fonts, new Comparator() {
      private int compareFonts(com.inet.report.config.font.FontDescriptor font1, com.inet.report.config.font.FontDescriptor font2) {
        // The sort is ascending by rank, so lower ranks are tried first. Collections.sort is
        // stable, so equal ranks keep registry order.
        return font1.getFontRank() - font2.getFontRank();
      }

      @Override
      public int compare(Object arg0, Object arg1) {
        return compareFonts((com.inet.report.config.font.FontDescriptor)arg0, (com.inet.report.config.font.FontDescriptor)arg1);
      }
    });
    return fonts;
  }

  @Override
  public boolean supportsSubset() {
    return true;
  }

  @Override
  public PdfFont deriveVariant(String sgid, int style) {
    // The variant reuses the descendant font, ToUnicode map and font file of this font, and only
    // the subset tag and style differ. The style is applied after construction.
    CompositeFont other =
        new CompositeFont(getDocument(), getFontId(), style, sgid, fontName, fontConfig, fontCache,
            fontOptions, descendantFont, toUnicode, descriptor);
    other.applyStyle(style);
    return other;
  }

  /**
   * Returns the unicode blocks covered by this font.
   * 
   * @return the unicode blocks of the font.
   */
  public UnicodeBlocks getCharSet() {
    return fontConfig.getFontInstance().getFontEntry();
  }
}
