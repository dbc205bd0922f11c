package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.geom.Rectangle2D;

/**
 * Base class for form fields e.g. text, radio, list, check.
 */
@InternalApi
public abstract class ControlElement extends DrawableElementXY
{
  /**
   * The value 0 also serves as the "unknown state" test in isStateUndefined().
   */
  public static final int STATE_NOT_DEFINED = 0;

  /**
   * These are bit masks for testing a field's flag word with bitwise AND.
   */
  public static final int NO_TOGGLE_TO_OFF_PATTERN = 1 << 14;

  public static final int RADIO_PATTERN = 1 << 15;

  public static final int PUSH_BUTTON_PATTERN = 1 << 16;

  public static final int RADIOS_IN_UNISON_PATTERN = 1 << 25;

  private String fieldValue;

  private String fieldName;

  private ElementList objectList;

  private double width;

  private double height;

  /**
   * Depending on the formfield type, this value represents a selected or checked element. This
   * could also be an enum like CHECKED, UNCHECKED, UNDEFINED, NOT_AVAILABLE, etc
   */
  private int stateId = STATE_NOT_DEFINED;

  /**
   * When bounds is null, setX and setY are not called and width and height stay 0.
   */
  ControlElement( String fieldName, String fieldValue, int pageIndex, Rectangle2D bounds, ElementID elementID )
  {
    super( pageIndex, elementID );
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
    // The object list starts empty and uses the same page index as the control.
    this.objectList = new ElementList( pageIndex );
    if( bounds != null )
    {
      setX( bounds.getX() );
      setY( bounds.getY() );
      this.width = bounds.getWidth();
      this.height = bounds.getHeight();
    }
  }

  @Override
  public Rectangle2D getBounds()
  {
    // A new rectangle is built on each call, so callers can change it without affecting this
    // element.
    return new Rectangle2D.Double( getX(), getY(), width, height );
  }

  /**
   * The name of the form field.
   * 
   * @return the name
   */
  public String getFieldName()
  {
    return fieldName;
  }

  /**
   * Contains a list of the original objects of a form field. Simple input fields (texts) would not
   * have any objects in that list but others would have one or more objects e.g. <br>
   * <ul>
   * <li>a checkbox ist represented by one or two objects</li>
   * <li>a radio button can have one or more objects</li>
   * <li>...</li>
   * </ul>
   * 
   * @return a list of objects that describe the formfield
   */
  public final ElementList getObjectList()
  {
    return objectList;
  }

  /**
   * The value of a form field e.g. "Selection A" for a list control with the value "1".
   * 
   * @return the field value.
   */
  public String getFieldValue()
  {
    return fieldValue;
  }

  /**
   * Set fieldValue.
   * 
   * @param fieldValue to be set
   */
  void setFieldValue( String fieldValue )
  {
    this.fieldValue = fieldValue;
  }

  /**
   * @param stateid set state id
   */
  public void setStateID( int stateid )
  {
    this.stateId = stateid;
  }

  /**
   * Depending on the formfield type, this value represents a selected or checked element.
   * This could also be an enum like CHECKED, UNCHECKED, UNDEFINED, NOT_AVAILABLE, etc
   *
   * @return the integer value that represents the checked or selected state of this field
   */
  public int getStateID()
  {
    return stateId;
  }

  /**
   * Depending on the formfield type, this value represents a selected or checked element.
   * Certain field types have another possible state - unknown!
   * In that case, it is not possible to set a proper status of selection by means of state id.
   * Note that the state "not defined" especially means: The status of the corresponding field is unknown.
   * 
   * @return true if status of field selection is unknown, false otherwise
   */
  public boolean isStateUndefined()
  {
    return stateId == STATE_NOT_DEFINED;
  }

  /* (non-Javadoc)
   * @see com.inet.pdfc.model.DrawableElement#getLabel()
   */

  @Override
  public String getLabel()
  {
    Rectangle2D rect = getBounds();
    // The message key is built from the element type. Width and height are passed as absolute
    // truncated integers, so a width of -12.7 becomes "12".
    return Messages.getMsg( "ElementType." + getType(),
                             Integer.toString( (int)Math.abs( rect.getWidth() ) ),
                             Integer.toString( (int)Math.abs( rect.getHeight() ) ) );
  }

  /**
   * @return text string representation of this control element e.g. "Control(Text) = 'value'"
   */
  @Override
  public String toString()
  {
    String className = getClass().getSimpleName();
    // 7 is the length of "Control", so ControlText prints as "Control(Text)".
    if( className.startsWith( "Control" ) )
    {
      // remove control term 'Control' prefix from class name
      className = className.substring( 7 );
    }
    return "Control(" + className + ")" + (getFieldValue() != null ? (" = '" + getFieldValue() + "'") : "");
  }

}
