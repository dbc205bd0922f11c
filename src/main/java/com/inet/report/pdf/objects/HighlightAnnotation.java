package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;

/**
 * A highlight annotation.
 */
public class HighlightAnnotation extends PdfAnnotation {

  private String title;
  private String text;
  private Color color;
  private Rectangle2D[] quadPoints;

  /**
   * Creates a highlight annotation.
   *
   * @param context the document context.
   * @param quadPoints the rectangles of the areas to highlight.
   */
  public HighlightAnnotation(PdfDocumentContext context, Rectangle2D... quadPoints) {
    // At least one rectangle is required, since an empty array fails on the first element. The
    // annotation rectangle is the union of all rectangles.
    super(context, PdfObject.WriteMode.INDIRECT);
    this.quadPoints = quadPoints;
    Rectangle2D rect = quadPoints[0].getBounds2D();
    for (int i = 1; i < quadPoints.length; i++) {
      rect = quadPoints[i].getBounds2D().createUnion(rect);
    }
    setRect(rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY());
  }

  /**
   * Writes all specific entries.
   *
   * @param out the output buffer.
   */
  @Override
  protected void writeEntries(OutputBuffer out) {
    super.writeEntries(out);
    out.writeString("/Subtype /Highlight\n");
    out.writeString("/Contents ");
    // The text must be set before writing, because writeUtf16String calls getBytes on it. The
    // title is optional.
    writeUtf16String(out, text);
    if (title != null) {
      out.writeString("/T ");
      writeUtf16String(out, title);
    }
    out.writeString("/QuadPoints [ ");
    // Each rectangle becomes eight numbers in the order upper-left, upper-right, lower-left,
    // lower-right. For x 10..50 and y 20..30 this writes 10 30 50 30 10 20 50 20.
    for (Rectangle2D rect : quadPoints) {
      double left = rect.getMinX();
      double bottom = rect.getMinY();
      double right = rect.getMaxX();
      double top = rect.getMaxY();
      out.writeNumber(left, 3, true);
      out.write(' ');
      out.writeNumber(top, 3, true);
      out.write(' ');
      out.writeNumber(right, 3, true);
      out.write(' ');
      out.writeNumber(top, 3, true);
      out.write(' ');
      out.writeNumber(left, 3, true);
      out.write(' ');
      out.writeNumber(bottom, 3, true);
      out.write(' ');
      out.writeNumber(right, 3, true);
      out.write(' ');
      out.writeNumber(bottom, 3, true);
      out.write(' ');
    }
    out.writeString("]\n");
    if (color != null) {
      out.writeString("/C [");
      // The highlight colour channels are scaled to 0..1 with three decimals. For example, 255
      // becomes 1.
      out.writeNumber(color.getRed() / 255f, 3, true);
      out.write(' ');
      out.writeNumber(color.getGreen() / 255f, 3, true);
      out.write(' ');
      out.writeNumber(color.getBlue() / 255f, 3, true);
      out.writeString("]\n");
    }
  }

  /**
   * Sets the title of the created annotation.
   * 
   * @param title the title.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Sets the text of the created annotation.
   * 
   * @param text the display text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Sets the color of the highlight.
   * 
   * @param color the color.
   */
  public void setColor(Color color) {
    this.color = color;
  }

  private static void writeUtf16String(OutputBuffer out, String str) {
    try {
      // Java's UTF-16 charset writes big-endian with a leading FE FF byte order mark, which is how
      // PDF text strings mark UTF-16. For example, "A" becomes <FEFF0041>.
      byte[] arr = str.getBytes("UTF-16");
      out.writeByte('<');
      out.writeBytesAsHexString(arr);
      out.writeByte('>');
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-16, so this exception is not expected at runtime.
      throw new RuntimeException(e);
    }
  }
}
