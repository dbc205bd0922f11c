package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

import java.awt.geom.Rectangle2D;

/**
 * Represents a Text field.
 */
@InternalApi
public class ControlText extends ControlElement
{

  /**
   * Creates a new text field instance.
   * 
   * @see ControlElement#ControlElement(String, String, int, Rectangle2D, ElementID)
   * @param fieldName the name of the field
   * @param fieldValue the value of the field - the entered text
   * @param pageIndex on which this element is located
   * @param bounds of this field
   * @param elementID unique ID of this form field
   */
  public ControlText( String fieldName, String fieldValue, int pageIndex, Rectangle2D bounds,
                      ElementID elementID )
  {
    super( fieldName, fieldValue, pageIndex, bounds, elementID );
  }

  @Override
  public String getFieldValue()
  {
    String fieldValue = super.getFieldValue();
    // A missing value is built from the visible text elements in list order and cached through
    // setFieldValue. An empty result is cached as "" and is not rebuilt.
    if( fieldValue == null )
    {
      StringBuilder builder = new StringBuilder();
      ElementList objectList = getObjectList();
      if( objectList != null )
      {
        objectList.getListOfVisibleElements().stream().filter( e -> e instanceof TextElement ).forEach( e -> builder
                .append(
                         ((TextElement)e).getText() ) );
        fieldValue = builder.toString();
        setFieldValue( fieldValue );
      }
    }
    return fieldValue;
  }

  /**
   * A text field never has an undefined state.
   * 
   * @return always false
   */
  @Override
  public boolean isStateUndefined()
  {
    // Without this override the base test would report text fields as undefined, since they keep
    // the default state id of 0.
    return false;
  }

  @Override
  public int getCompareHash()
  {
    return 0x1267;
  }

  @Override
  public ElementType getType()
  {
    return ElementType.ControlText;
  }
}
