package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfPage;

/**
 * Provide a linkable reference from the structure tree to an object in the document. This includes images, link annotations
 * and form fields.
 */
public class ObjRef implements PdfWritable
{

  private byte[] objBytes;

  private PdfPage page;

  /**
   * A simple wrapper containing the objects needed to retrieve the correct reference in a pdf document.
   * 
   * @param objBytes the bytes used to store a reference to the object as an indirect pdf value.
   * @param page the page on which the object appears
   */
  protected ObjRef( byte[] objBytes, PdfPage page )
  {
    // The array is stored as given. Later changes to it show up in the output.
    this.objBytes = objBytes;
    this.page = page;
  }

  @Override
  public void writeTo( OutputBuffer out )
  {
    // An inline dictionary written inside the owning element's /K, not a separate object.
    out.writeString( "<</Type/OBJR" );
    // the page on which the elements in the structure appear
    out.writeString( "/Pg " );
    out.write( page.getCachedBytes() );
    // the annotation or object itself as an indirect object
    out.writeString( "/Obj " );
    // Written unchanged, so the bytes must already be in the form of an indirect reference to the
    // object.
    out.write( objBytes );
    out.writeString( ">>" );
  }

}
