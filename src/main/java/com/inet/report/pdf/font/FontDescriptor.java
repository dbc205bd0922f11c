/*
 * Builds the PDF /FontDescriptor dictionary for a font and works out its metrics only when the
 * object is written. Each constructor sets exactly one metrics source: a FontDescriptor2 whose
 * values are copied unchanged, or a SimpleTrueTypeFont whose glyph metrics are scaled to a
 * 1000-unit em. loadMetrics chooses the path by whether fontInfo is set. writeEntries runs
 * loadMetrics first, then writes the fixed keys. It adds /FontFamily only for the simple-font
 * path, and /FontFile2 or /CIDSet only if setFontFile or setCidSet ran before the write.
 */
package com.inet.report.pdf.font;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontDescriptor2;
import com.inet.report.config.font.FontUtils;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontHolder2;
import com.inet.report.pagewriter.fonts.FontUtil;
import com.inet.report.pdf.objects.PdfDictionary;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * The font descriptor describes the font metrics and information.
 */
public class FontDescriptor extends PdfDictionary {

  private byte[] fontNameBytes;
  private int ascent;
  private int descent;
  private int capHeight;
  private int flags;
  private int bboxLeft;
  private int bboxBottom;
  private int bboxRight;
  private int bboxTop;
  private double italicAngle;
  private int stemV;
  private SimpleTrueTypeFont fontSource;
  private FontDescriptor2 fontInfo;
  private PdfObject fontFileRef;
  private FontFile cidSet;

  /**
   * Creates a new instance that takes the font metrics from the given font info.
   * 
   * @param context the document context.
   * @param name the font name.
   * @param fontInfo font info.
   */
  public FontDescriptor(PdfDocumentContext context, @Nonnull byte[] name, @Nonnull FontDescriptor2 fontInfo) {
    super(context, PdfObject.WriteMode.INDIRECT_FOOT);
    this.fontNameBytes = name;
    this.fontInfo = fontInfo;
  }

  /**
   * Creates a new instance for the simple true type font.
   * 
   * @param context the document context.
   * @param name the font name.
   * @param fontSource font data.
   */
  public FontDescriptor(PdfDocumentContext context, @Nonnull byte[] name, @Nonnull SimpleTrueTypeFont fontSource) {
    super(context, PdfObject.WriteMode.INDIRECT_FOOT);
    this.fontNameBytes = name;
    this.fontSource = fontSource;
  }

  /**
   * Sets the reference to the true type font file.
   * 
   * @param ref the reference.
   */
  public void setFontFile(PdfObject ref) {
    this.fontFileRef = ref;
  }

  /**
   * Sets the CID set stream.
   * 
   * @param fontFile the CID set.
   */
  public void setCidSet(FontFile fontFile) {
    this.cidSet = fontFile;
  }

  // sets actual metrics
  private void loadMetrics() {
    if (fontInfo != null) {
      this.ascent = fontInfo.getAscent();
      this.descent = fontInfo.getDescent();
      this.capHeight = fontInfo.getCapHeight();
      this.flags = fontInfo.getFlags();
      this.bboxLeft = fontInfo.getBBoxLeft();
      this.bboxBottom = fontInfo.getBBoxBottom();
      this.bboxRight = fontInfo.getBBoxRight();
      this.bboxTop = fontInfo.getBBoxTop();
      this.stemV = fontInfo.getStemV();
    }
    else {
      // Resolves the glyph font at the source's own name and size, so fontSize below is the size
      // the raw metrics are measured in.
      BaseFont2 font = fontSource.getGlyphs(fontSource.getFontName(), fontSource.getSize());
      int fontSize = font.getSize();

      // Scales to a 1000-unit em with integer division, which truncates. For example, an ascent of
      // 9 at size 10 gives 900.
      ascent = (font.getAscent() * 1000) / fontSize;
      // The sign is flipped so a positive font descent becomes a negative PDF value. For example,
      // a descent of 2 at size 10 gives -200.
      descent = -(font.getDescent() * 1000) / fontSize;
      capHeight = ascent;
      stemV = 74;

      Rectangle2D bounds = font.toAwtFont().getMaxCharBounds(FontHolder2.getFontRenderContext());
      int left = (int)(bounds.getMinX() * 15d);
      int top = (int)(bounds.getMinY() * 15d);
      int right = (int)(bounds.getMaxX() * 15d);
      int bottom = (int)(bounds.getMaxY() * 15d);

      bboxLeft = (left * 1000) / fontSize;
      // AWT's y axis points down, so minY (the top) is negative above the baseline. Negating top
      // and bottom turns them into PDF's upward y values.
      bboxTop = -(top * 1000) / fontSize;
      bboxRight = (right * 1000) / fontSize;
      bboxBottom = -(bottom * 1000) / fontSize;

      // flag 4 marks a symbolic font, flag 32 a non-symbolic one
      boolean symbolic =
          fontSource.getFontName().equals("Symbol")
              || font.isEmbedded() || FontUtil.isSymbolicFont(fontSource.getFontName());
      if (!symbolic) {
        flags = 32;
      } else {
        flags = 4;
      }

      // italic style sets the italic flag
      if ((fontSource.getStyle() & 2) != 0) {
        // 1 << 6 is 64 and is ORed onto the symbolic or non-symbolic bit. For example, an italic
        // non-symbolic font ends with flags 96.
        flags = flags | (1 << 6);
      }
    }
  }

  @Override
  protected void writeEntries(OutputBuffer out) {
    // Metrics are loaded on every write and must be set before any value below is written.
    // Otherwise the int fields would still hold their default of 0.
    loadMetrics();
    super.writeEntries(out);
    out.write(FontUtils.getBytes(" /Type /FontDescriptor"));
    out.write(FontUtils.getBytes(" /Ascent "));
    out.writeIntAsString(ascent);
    out.write(FontUtils.getBytes(" /Descent "));
    out.writeIntAsString(descent);
    out.write(FontUtils.getBytes(" /CapHeight "));
    out.writeIntAsString(capHeight);
    out.write(FontUtils.getBytes(" /Flags "));
    out.writeIntAsString(flags);
    out.write(FontUtils.getBytes(" /FontBBox ["));
    out.writeIntAsString(bboxLeft);
    out.write(' ');
    out.writeIntAsString(bboxBottom);
    out.write(' ');
    out.writeIntAsString(bboxRight);
    out.write(' ');
    out.writeIntAsString(bboxTop);
    out.write(FontUtils.getBytes(" ]"));
    out.write(FontUtils.getBytes(" /FontName /"));
    out.write(fontNameBytes);
    if (fontSource != null) {
      out.write(FontUtils.getBytes(" /FontFamily("));
      String fontName = fontSource.getFontName();
      // Strips the marker suffix before the name is written, so "Foo_NOT_EMB_" is written as
      // "Foo".
      if (fontName.endsWith("_NOT_EMB_")) {
        fontName = fontName.substring(0, fontName.length() - "_NOT_EMB_".length());
      }
      // The name is escaped so parentheses or backslashes in it cannot end the literal string
      // early.
      out.writeString(escapeLiteral(fontName));
      out.write(')');
    }
    out.write(FontUtils.getBytes(" /ItalicAngle "));
    out.writeIntAsString((int)italicAngle);
    out.write(FontUtils.getBytes("\n/StemV "));
    out.writeIntAsString(stemV);

    // These entries are written only when setFontFile or setCidSet supplied an object before
    // writing.
    if (fontFileRef != null) {
      out.write(FontUtils.getBytes("\n/FontFile2 "));
      fontFileRef.writeTo(out);
    }
    if (cidSet != null) {
      out.writeString("/CIDSet ");
      cidSet.writeTo(out);
    }
  }

  /**
   * Puts a backslash before each backslash and parenthesis, so "a(b)" becomes "a\(b\)". Any other
   * character passes through unchanged.
   */
  private static String escapeLiteral(String str) {
    StringBuilder sb = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '\\' || c == '(' || c == ')') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
