package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

/**
 * Base class for PDF function objects.
 */
public abstract class FunctionBase extends PdfBlockObject {

  private int functionType;
  private float domainMin;
  private float domainMax;

  /**
   * Creates a new function with the specified parameters.
   *
   * @param context The PDF document context.
   * @param functionType The type of function.
   * @param domainMin The minimum value in the domain.
   * @param domainMax The maximum value in the domain.
   */
  protected FunctionBase(PdfDocumentContext context, int functionType, float domainMin, float domainMax) {
    // Functions are always indirect objects, so shadings and stitching functions refer to them by
    // object reference.
    super(context, PdfObject.WriteMode.INDIRECT);
    this.functionType = functionType;
    this.domainMin = domainMin;
    this.domainMax = domainMax;
  }

  /**
   * @return the domainMin
   */
  public float getDomainMin() {
    return domainMin;
  }

  /**
   * @return the domainMax
   */
  public float getDomainMax() {
    return domainMax;
  }

  /**
   * Writes the entries to the PDF object.
   *
   * @param out The output buffer.
   */
  @Override
  protected void writeEntries(OutputBuffer out) {
    // This writes the entries every function shares. Subclasses call this first and then append
    // their own keys after the Domain array.
    out.writeString("/FunctionType ");
    out.writeIntAsString(functionType);
    out.writeString(" /Domain [");
    out.writeFloat(domainMin);
    out.write(' ');
    out.writeFloat(domainMax);
    out.writeString("]\n");
  }

}
