package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;
import com.inet.report.font.FontKey;

/**
 * Empty PdfAnnotation for button elements
 * 
 */
public class WidgetAnnotation extends PdfAnnotation {
  /**
   * The style of the border of the widget
   */
  private Adornment borderStyle;

  /** Font identifier used to display text */
  private FontKey renderContext;

  /** Background color given as gray */
  private float backgroundGray = 1.0f;

  /** Border color given as gray */
  private float borderGray = 0.0f;

  /** Flag shows if appearance is shown for button */
  private boolean showAppearance = true;

  /**
   * Constructs a new PdfAnnotation field with the specified parent page and bounding rectangle.
   * 
   * @param pdfDocument
   *          the PdfDocument this annotation will belong to
   * @param x
   *          x coordinate of page to location.
   * @param y
   *          y coordinate of page to location.
   * @param w
   *          width
   * @param h
   *          height
   * @param po
   *          border color etc.
   * @param renderContext
   *          context
   * @param structParent
   *          id for tagging
   */
  public WidgetAnnotation( PdfDocumentContext pdfDocument, double x, double y, double w, double h, Adornment po, FontKey renderContext,
      int structParent ) {
    super( pdfDocument, PdfObject.WriteMode.DIRECT, x, y, w, h );
    this.renderContext = renderContext;
    this.borderStyle = po;
    // The flag value is the sum of both bits, so each must stay a separate power of two.
    setFlags( 132 ); // 128 locked + 4 print
  }

  /**
   * @see PdfAnnotation#writeEntries(OutputBuffer)
   */
  @Override
  public void writeEntries( OutputBuffer destination ) {
    super.writeEntries( destination );
    if( showAppearance ) {
      // Single-number colour arrays in /MK are gray values: the border defaults to black (0) and
      // the background to white (1).
      destination.writeText( "/Subtype/Widget/MK<</BC[" );
      destination.writeFloat( borderGray, 1, true );
      destination.writeText( "]/BG[" );
      destination.writeFloat( backgroundGray, 1, true );
      destination.writeText( "]>>\n" );
    } else {
      // An empty /MK gives the button no border or background colour of its own.
      destination.writeText( "/Subtype/Widget/MK<<>>" );
      destination.writeText( "\n" );
    }
  }

  /**
   * @return the borderStyle
   */
  public Adornment getBorderStyle() {
    return borderStyle;
  }

  /**
   * @return the renderContext
   */
  public FontKey getRenderContext() {
    return renderContext;
  }

  /**
   * Set if appearance should be shown
   * 
   * @param showApp
   *          flag true if should be shown
   */
  public void setShowAppearance( boolean showApp ) {
    // Read only when writing, so it must be set before writeEntries runs.
    showAppearance = showApp;
  }
}
