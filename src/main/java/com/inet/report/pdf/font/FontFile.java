package com.inet.report.pdf.font;

import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.pdf.objects.PdfStreamObject;

/**
 * Embeds font data as a stream.
 */
public class FontFile extends PdfStreamObject {

  private TrueTypeSubsetWriter fontData;

  /**
   * Creates a font file for the given font.
   *
   * @param context the document context.
   * @param fontData true type font configuration.
   */
  public FontFile(PdfDocumentContext context, TrueTypeSubsetWriter fontData) {
    // The font program is written as a stream object using the INDIRECT_FOOT mode.
    super(context, PdfObject.WriteMode.INDIRECT_FOOT);
    this.fontData = fontData;
  }

  /**
   * Returns the font data.
   * 
   * @return Font data.
   */
  @Override
  protected byte[] getData() {
    // The bytes are read from fontData each time this is called, so the stream reflects the
    // writer's state at write time.
    return fontData.getGlyphBitmap().toByteArray();
  }

}
