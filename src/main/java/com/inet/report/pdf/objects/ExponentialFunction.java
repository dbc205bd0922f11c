package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.awt.Color;

/**
 * A PDF exponential function.
 */

public class ExponentialFunction extends FunctionBase {

  private Color[] colors;

  /**
   * Creates a new instance.
   *
   * @param context the document context.
   * @param col0 the starting color.
   * @param col1 the end color.
   */
  public ExponentialFunction(PdfDocumentContext context, Color col0, Color col1) {
    // Type 2 over the domain 0 to 1. With /N 1 the exponent is 1, so the colour changes linearly
    // from C0 to C1.
    super(context, 2, 0, 1);
    colors = new Color[]{col0, col1};
  }

  /**
   * Writes all specific entries.
   *
   * @param out the output buffer.
   */
  @Override
  protected void writeEntries(OutputBuffer out) {
    super.writeEntries(out);
    out.writeString("/N 1\n");
    for (int i = 0; i < colors.length; i++) {
      out.writeString(" /C" + i + " [");
      // Colour channels are scaled from 0..255 to 0..1. For example, 128 becomes about 0.502.
      out.writeFloat(colors[i].getRed() / 255f);
      out.write(' ');
      out.writeFloat(colors[i].getGreen() / 255f);
      out.write(' ');
      out.writeFloat(colors[i].getBlue() / 255f);
      out.write(']');
      out.write('\n');
    }
  }

}
