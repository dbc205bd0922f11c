package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * Stitching function.
 */
public class StitchingFunction extends FunctionBase {

  private FunctionBase[] functions;
  private float[] bounds;

  /**
   * Creates a stitching function.
   *
   * @param context the document context.
   * @param functions the functions to stitch.
   * @param bounds the bounds of the sub domains of the functions. Must be of length count(functions)-1.
   */
  public StitchingFunction(PdfDocumentContext context, FunctionBase[] functions, float[] bounds) {
    // The whole domain is 0 to 1, and the bounds split it into one sub-domain per function.
    super(context, 3, 0, 1);
    // There must be exactly one bound fewer than functions. For example, three functions need two
    // bounds; any other length throws.
    if (functions.length - 1 != bounds.length) {
      throw new IllegalArgumentException();
    }
    this.functions = functions;
    this.bounds = bounds;
  }

  /**
   * Writes all specific entries.
   *
   * @param out the output buffer.
   */
  @Override
  protected void writeEntries(OutputBuffer out) {
    super.writeEntries(out);
    out.writeString("/Bounds [");
    for (float f : bounds) {
      out.writeFloat(f);
      out.write(' ');
    }
    out.writeString("]\n");
    out.writeString("/Functions [");
    for (FunctionBase function : functions) {
      function.writeTo(out);
      out.write(' ');
    }
    out.writeString("]\n");
    out.writeString("/Encode [ ");
    // Each function gets the encode pair 0 1, so its own sub-domain is mapped onto its full 0..1
    // input.
    for (int i = 0; i < functions.length; i++) {
      out.writeString("0 1 ");
    }
    out.writeString("]\n");
  }
}
