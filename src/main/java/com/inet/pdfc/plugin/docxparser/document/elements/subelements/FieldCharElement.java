package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFCheckBox;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFDDList;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFData;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

/**
 * Element to store Form-Data (Checkboxes and comboboxes) und other field char content.
 */
public class FieldCharElement implements ContentElement {

  /** Auswahl der Properties, die die STFldCharType.BEGIN mitgibt. */
  public enum FieldCharProperty {
    /** Flag, das der CHeckbox size auto auf gesetzt ist < Boolean */
    checkBoxAutoSize,
    /** Größe der Checkbox */
    checkBoxSize,
    /** Wert der CheckBox < Boolean */
    checkBoxValue,
    /** Ausgewählter Werte der DropDownlist < String */
    dropDownSelection
  }

  /**
   * Art des Feldes (einiges ist identisch zum FieldElement-Feld-Typen), natürlich können die Feldchar-Elemente mit jeden
   * FieldInstruction-Feld verwendet werden.
   */
  public enum FieldCharKind {
    /** Ein CheckBox-Element */
    checkBox,
    /** DDliste */
    dropDown,
    /** Ein nicht weiter verwertetes feld */
    none
  };

  /**
   * Stays none unless a BEGIN char carries check box or drop-down form data.
   */
  private FieldCharKind kind = FieldCharKind.none;

  private STFldCharType.Enum fldCharType;

  private RunStyle style;

  private Map<FieldCharProperty, Object> properties;

  /**
   * New
   * 
   * @param fieldChar
   * @param style
   */
  public FieldCharElement( CTFldChar fieldChar, RunStyle style ) {
    this.fldCharType = fieldChar.getFldCharType();
    this.style = style;

    // Only BEGIN chars keep form data. For SEPARATE and END, properties stays null and
    // getProperty() returns null.
    if( STFldCharType.BEGIN == fldCharType ) {
      //Wir speichern nur bei begin sachen ab 

      CTFFData formData = fieldChar.getFfData();
      if( formData != null ) {
        properties = new HashMap<FieldCharProperty, Object>();

        // Formulareigenschaften, wir unterstuetzen nur CheckBox und Ddlist
        List<CTFFCheckBox> checkBoxeList = formData.getCheckBoxList();
        // Only the first check box is read, and a check box takes precedence over a drop-down
        // list.
        if( checkBoxeList.size() > 0 ) {
          kind = FieldCharKind.checkBox;
          properties.put( FieldCharProperty.checkBoxValue,
                          DocxConversionUtils.getOnOff( checkBoxeList.get( 0 ).getChecked() ) );
          properties.put( FieldCharProperty.checkBoxAutoSize,
                          DocxConversionUtils.getOnOff( checkBoxeList.get( 0 ).getSizeAuto() ) );
          // An explicit size is stored only when auto size is not true.
          if( !Boolean.TRUE.equals( properties.get( FieldCharProperty.checkBoxAutoSize ) ) ) {
            properties.put( FieldCharProperty.checkBoxSize, checkBoxeList.get( 0 ).getSize().getVal() );
          }
        } else {
          List<CTFFDDList> ddList = formData.getDdListList();
          if( ddList.size() > 0 ) {
            kind = FieldCharKind.dropDown;
            CTFFDDList ddlist = ddList.get( 0 );
            // Without a stored result the first list entry (index 0) is the selection.
            int result = 0;
            if( ddlist.getResult() != null ) {
              result = ddlist.getResult().getVal().intValue();
            }

            // The selection is stored as the entry's text, which FieldElement shows for
            // FORMDROPDOWN.
            if( result >= 0 && result < ddlist.sizeOfListEntryArray() ) {
              properties.put( FieldCharProperty.dropDownSelection, ddlist.getListEntryArray( result ).getVal() );
            }
          }
        }
      }
    }
  }

  /**
   * Get a form property
   *
   * @param property to query
   * @return value of the property, if available, else null
   */
  public Object getProperty( FieldCharProperty property ) {
    if( properties != null ) {
      return properties.get( property );
    }
    return null;
  }

  @Override
  public RunStyle getStyle() {
    return style;
  }

  /**
   * Liefert den gespeicherten Character-Typ
   * 
   * @return result
   */
  public STFldCharType.Enum getFieldCharType() {
    return fldCharType;
  }

  /**
   * Liefert die oHauptart des FieldChar-Elements
   * 
   * @return result
   */
  protected FieldCharKind getKind() {
    return kind;
  }

  @Override
  public boolean isFloating() {
    return false;
  }

  @Override
  public ElementType getType() {
    // Has no element type of its own; null is returned.
    return null;
  }

  public ContentElement copy() {
    // copy() and clone() hand out this same instance rather than a new one.
    return this;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

}
