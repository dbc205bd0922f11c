package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.w.h.b.appearance.BoxRenderer;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Draws a radio group field
 */
public class RadioGroupField extends FieldGroup {
  private static final int BORDER_WIDTH = 2;

  /**
   * Also the horizontal step: buttons sit one BUTTON_SIZE in from the left edge.
   */
  static final int BUTTON_SIZE = 12;//in points

  private static int count = 0;

  /**
   * The On and Off appearances are made once and shared by every button of the group.
   */
  private CheckBoxStates states = new CheckBoxStates();

  /**
   * constructor
   * 
   * @param documentContext
   * @param values
   * @param parent
   *          parent, can be <code>null</code>
   * @param fieldName
   */
  public RadioGroupField( PdfDocumentContext documentContext, String[] values, FieldGroup parent, String fieldName ) {
    super( documentContext, values, FieldType.RADIOBUTTONS, fieldName != null ? fieldName : ( FieldType.RADIOBUTTONS.getFieldName() + ( count++ ) ),
        FieldFlags.getFlagsFor( FieldType.RADIOBUTTONS ), parent );
  }

  @Override
  public void draw( double left, double top, double availableWidth, double availableHeight, Adornment borderStyle, FontKey renderContext ) {
    List<FormField> fields = getFields();
    // A null or empty field list draws nothing.
    int size = fields != null ? fields.size() : 0;
    if( size == 0 ) {
      return;
    }
    //the number of twips in the availableHeight
    int twips = (int)availableHeight * 20;
    //the number of lines that fit into the available height
    int fontItems = toFontUnits( twips, renderContext );
    if( fontItems < size ) {
      //drop the fields that do not fit into the available height
      fields.subList( fontItems, size ).clear();
      size = fontItems;
      if( fields.size() != size ) {
        throw new IllegalStateException( "--->size<---" );
      }
    }
    // Each kept row gets an equal share of the height.
    double itemHeight = availableHeight / size;

    double fieldWidth = BUTTON_SIZE;
    double fieldHeight = BUTTON_SIZE;
    for( int i = 0; i < size; i++ ) {
      // The button is centred in its row; with top 700, row height 20 and i = 1: 700 - 20 - 10 - 6
      // = 664.
      PdfAnnotation widget = getDocument().getResourcePool().createAnnotation( left + BUTTON_SIZE,
          ( top - ( i * itemHeight ) - ( itemHeight / 2 ) - ( fieldHeight / 2 ) ), fieldWidth, fieldHeight, borderStyle, renderContext );
      // The on-state of each button is named after its value, so getValues() must have at least as
      // many entries as the rows drawn.
      String name = getValues()[i];
      AppearanceStates states = getDocument().getResourcePool().createAppearanceStates( name, 2, "N" );
      CheckBoxAnnotation onAnnotationTemp = this.states.getOnState();
      if( onAnnotationTemp == null ) {
        onAnnotationTemp = getDocument().getResourcePool().createCheckBoxAnnotation( "On", fieldWidth, fieldHeight, borderStyle, renderContext );
        this.states.setOnState( onAnnotationTemp );
      }
      onAnnotationTemp.setRenderer( new BoxRenderer() );
      CheckBoxAnnotation offAnnotationTemp = this.states.getOffState();
      if( offAnnotationTemp == null ) {
        offAnnotationTemp = getDocument().getResourcePool().createCheckBoxAnnotation( "Off", fieldWidth, fieldHeight, borderStyle, renderContext );
        this.states.setOffState( offAnnotationTemp );
      }
      offAnnotationTemp.setRenderer( new BoxRenderer() );
      states.addForm( onAnnotationTemp );
      states.addForm( offAnnotationTemp );
      widget.addAppearance( states );
      // set bounds of annotation to the bounds of the item including its label
      widget.setBounds( new Rectangle2D.Double( left + BUTTON_SIZE * 3, top - ( i * itemHeight ), availableWidth - BUTTON_SIZE * 4, itemHeight ) );
      fields.get( i ).setAppearance( widget );
    }
  }

  @Override
  protected void writeEntries( OutputBuffer dest ) {
    super.writeEntries( dest );
  }

  @Override
  protected String getFieldsKey() {
    return "/Kids[";
  }

  @Override
  public boolean isToggle() {
    return true;
  }

  /**
   * @param twips
   *          in
   * @param renderContext
   * @return the value multiplied with the line height
   */
  public static final int scaleToFont( int twips, FontKey renderContext ) {
    // Inverse of toFontUnits: 2 lines at a 240-twip line height give 480.
    return twips * RadioGroupField.lineHeight( renderContext );
  }

  /**
   * @param twips
   *          in
   * @param renderContext
   * @return the value divided by the line height
   */
  private static final int toFontUnits( int twips, FontKey renderContext ) {
    // Integer division drops a partial line: 500 twips at 240 give 2.
    return twips / RadioGroupField.lineHeight( renderContext );
  }

  /**
   * @param renderContext
   * @return the lineheight, minimum of 240
   */
  private static int lineHeight( FontKey renderContext ) {
    BaseFont2 font2 = renderContext.getFont();
    // The floor of 240 twips keeps the line height at least 12 points even for small fonts.
    return Math.max( font2.getAscent() + font2.getDescent() + font2.getLeading(), 240 );
  }
}
