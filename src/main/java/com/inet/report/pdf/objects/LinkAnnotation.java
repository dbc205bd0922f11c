package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * Defines a link annotation.
 */
public class LinkAnnotation extends PdfAnnotation {

  private static final int NOT_DEFINED = -1;

  private String url;
  private int structParent = NOT_DEFINED;

  /**
   * @param context Doc context
   * @param url URL
   * @param x1 pos x left
   * @param y1 pos y bottom
   * @param x2 pos x right
   * @param y2 pos y top
   */
  public LinkAnnotation(PdfDocumentContext context, String url, double x1, double y1, double x2, double y2) {
    super(context, PdfObject.WriteMode.INDIRECT, x1, y1, x2, y2);
    this.url = url;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeEntries(OutputBuffer out) {
    super.writeEntries(out);
    // A border width of 0 keeps the link area invisible. The action opens the escaped URI.
    out.writeString("/Subtype /Link\n"
        + "/BS<</Type/Border /W 0>>\n"
        + "/A <<\n"
        + "  /Type /Action\n"
        + "  /S /URI\n"
        + "  /URI (" + escapeLiteral(String.valueOf(url)) + ")>>\n");
    // -1 marks an unset key, so StructParent is written only after a value other than -1 has been
    // set.
    if (structParent != NOT_DEFINED) {
      out.writeString("/StructParent ");
      out.writeIntAsString(structParent);
      out.write('\n');
    }
  }

  /**
   * Sets the key of this annotation in the structure parent tree.
   * 
   * @param structParent the key of structParent
   */
  public void setStructParent(int structParent) {
    this.structParent = structParent;
  }

  /**
   * Backslash and both parentheses get a leading backslash, so "a(b)" becomes a\(b\). All other
   * characters pass through unchanged.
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
