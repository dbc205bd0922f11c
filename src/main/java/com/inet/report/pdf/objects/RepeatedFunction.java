package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * Function that repeats a given sub function.
 */
public class RepeatedFunction extends FunctionBase {

  private FunctionBase subFunction;
  private int count;

  /**
   * Creates a new instance.
   *
   * @param context the document context.
   * @param subFunction the sub function to repeat.
   * @param count the repetition count.
   */
  public RepeatedFunction(PdfDocumentContext context, FunctionBase subFunction, int count) {
    // The domain is symmetric around zero. For example, count 2 gives the domain [-2 2].
    super(context, 3, -count, count);
    this.count = count;
    this.subFunction = subFunction;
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
    // The bounds are the inner integers from -count+1 to count-1, which is 2*count-1 values. Count
    // 2 writes -1 0 1.
    for (int i = -count + 1; i < count; i++) {
      out.writeIntAsString(i);
      out.write(' ');
    }
    out.writeString("]\n");
    out.writeString("/Functions [");
    // One copy of the sub function is written per unit interval, 2*count in all. Count 2 writes
    // four references.
    for (int i = 0, num = count - (-count); i < num; i++) {
      subFunction.writeTo(out);
      out.write(' ');
    }
    out.writeString("]\n");
    out.writeString("/Encode [ ");
    // Each pass writes two encode pairs, 1 0 and then 0 1, so alternate intervals run the sub
    // function reversed. Count 2 yields four pairs for the four functions.
    for (int i = 0; i < count; i++) {
      out.writeString("1 0 0 1 ");
    }
    out.writeString("]\n");
  }

}
