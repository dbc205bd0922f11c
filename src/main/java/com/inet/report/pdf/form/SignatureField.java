package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.font3.PdfCanvas;
import com.inet.report.export.pdf.PdfPainter;
import com.inet.report.w.h.b.appearance.FieldAppearance;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.SignatureDictionary;
import com.inet.report.tagging.tree.StructTreeBuilder;
import com.inet.report.font.FontKey;

import java.awt.Rectangle;

/**
 * Description: Draw an signature field<br>
 */
public class SignatureField extends FieldWidget {

  /** SignatureDictionary of form for the value of field */
  private SignatureDictionary signatureValue;

  /** PdfPage of form for mapping widget to a page */
  private PdfPage signer;

  /** Empty state of signature widget */
  private CheckBoxAnnotation emptyState;

  /** Checked state if widget is signed */
  private CheckBoxAnnotation checkedState;

  /** signature handler. If set use as state when signed */
  private PdfCanvas signatureHandler;

  /**
   * Constructor of field
   * 
   * @param documentContext
   *          Current PDF document
   * @param signatureValue
   *          SignatureDictionary of form for the value of field
   * @param widget
   *          the widget of field
   * @param parent
   *          parent, can be <code>null</code>
   * @param signer
   *          PdfPage
   */
  public SignatureField( PdfDocumentContext documentContext, SignatureDictionary signatureValue, PdfAnnotation widget, FieldGroup parent, PdfPage signer ) {
    super( documentContext, null, FieldType.SIGNATURE, FieldType.SIGNATURE.getFieldName(), 0, parent );
    this.setAppearance( widget );
    this.signatureValue = signatureValue;
    this.signer = signer;
    // Without a current page builder the field is left out of the structure tree; otherwise its
    // element is opened and closed at once.
    StructTreeBuilder builderForPage = getDocument().getCurrentPage();
    if( builderForPage != null ) {
      builderForPage.addSignature( this );
      builderForPage.endElement();
    }
  }

  /**
   * @see FieldWidget#writeEntries(OutputBuffer)
   */
  @Override
  protected void writeEntries( OutputBuffer destination ) {
    super.writeEntries( destination );
    // The field name and type are written as fixed text here, not from getFieldName().
    destination.writeText( "/T(Signature#1) /FT /Sig" );
    destination.writeText( " /V " );
    // /V and /P are filled from the signature dictionary and page given to the constructor.
    signatureValue.writeStream( destination );
    destination.writeText( " /P " );
    signer.writeStream( destination );

    // /TU is written only when the field has a struct parent (-1 means none).
    if( getStructParent() != -1 ) {
      destination.writeText( "/TU(" + getFieldName() + ")" );
      destination.write( '\n' );
    }
  }

  /**
   * @see FieldWidget#draw(double, double, double, double, Adornment, FontKey)
   */
  @Override
  public void draw( double left, double top, double width, double height, Adornment borderStyle, FontKey renderContext ) {
    // Unlike the other fields, top is passed as given, not top minus height.
    PdfAnnotation widget = getDocument().getResourcePool().createAnnotation( left, top, width, height, borderStyle, renderContext );

    AppearanceStates states = getDocument().getResourcePool().createAppearanceStates( null, 1, "N" );

    // The names "n0" and "n2" must match the XObject names painted by the Off appearance below.
    emptyState = new CheckBoxAnnotation( getDocument(), "n0", width, height, borderStyle, renderContext ); //$NON-NLS-1$
    checkedState = new CheckBoxAnnotation( getDocument(), "n2", width, height, borderStyle, renderContext ); //$NON-NLS-1$

    // Empty the emptyState
    emptyState.setRenderer( new FieldAppearance() {
      @Override
      public void paint( PdfPainter canvas, Rectangle bounds, Adornment borderStyle, FormField field, FontKey renderContext ) {
        canvas.getCurrentLayer().writeComment( "EMPTY" ); //$NON-NLS-1$
      }

      @Override
      public void setState( boolean isActive ) {
      }
    } );

    // the checked state paints the signature handler if one is set
    checkedState.setRenderer( new FieldAppearance() {
      @Override
      public void paint( PdfPainter canvas, Rectangle bounds, Adornment borderStyle, FormField field, FontKey renderContext ) {
        // The handler is read when painting, so a handler set after draw is still used; with none,
        // the signed state paints nothing.
        if( signatureHandler != null ) {
          signatureHandler.appendTo( canvas.getCurrentLayer() );
        }
      }

      @Override
      public void setState( boolean isActive ) {
      }
    } );

    final CheckBoxAnnotation line1 = getDocument().getResourcePool().createCheckBoxAnnotation( "Off", width, height, borderStyle, renderContext );
    line1.setRenderer( new FieldAppearance() {

      @Override
      public void paint( PdfPainter canvas, Rectangle bounds, Adornment borderStyle, FormField field, FontKey renderContext ) {
        // Each state is drawn inside its own q/Q pair with an identity matrix, so graphics state
        // from one cannot leak into the other.
        canvas.getCurrentLayer().getContentBuffer().writeText( "q 1 0 0 1 0 0 cm " ); //$NON-NLS-1$
        //Use emptyState
        canvas.getCurrentLayer().paintXObject( "n0" ); //$NON-NLS-1$
        canvas.getCurrentLayer().getContentBuffer().writeText( "Q\nq 1 0 0 1 0 0 cm " ); //$NON-NLS-1$
        //Use checkedState
        canvas.getCurrentLayer().paintXObject( "n2" ); //$NON-NLS-1$
        canvas.getCurrentLayer().getContentBuffer().writeText( "Q\n" ); //$NON-NLS-1$
      }

      @Override
      public void setState( boolean isActive ) {
      }

    } );

    // The two states are added as children so the Off appearance can refer to them by name.
    line1.addChild( emptyState );
    line1.addChild( checkedState );
    states.addForm( line1 );
    widget.addAppearance( states );
    setAppearance( widget );
  }

  /**
   * Get Checked state
   * 
   * @return CheckBoxAnnotation
   */
  public CheckBoxAnnotation getCheckedState() {
    return checkedState;
  }

  /**
   * Set the signatureHandler
   * 
   * @param signatureHandler
   *          Byte stream for signature handler
   */
  public void setSignatureHandler( PdfCanvas signatureHandler ) {
    this.signatureHandler = signatureHandler;
  }
}
