package com.inet.pdfc.model.controls;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a ControlList field.
 */
@InternalApi
public class ControlList extends ControlElement
{

  public static final int NO_DIFFS_FOUND = 0x0;

  public static final int SELECTED_ENTRIES_DIFFER = 0x1;

  public static final int NUMBERS_OF_ENTRIES_DIFFER = 0x2;

  /**
   * Numerically this equals SELECTED_ENTRIES_DIFFER | NUMBERS_OF_ENTRIES_DIFFER. compareWith
   * returns exactly one code, never a combination, so compare results with ==.
   */
  public static final int LIST_ENTRIES_DIFFER = 0x3;

  @InternalApi
  public static class Option
  {
    private String displayName;

    private String value;

    public Option( String displayName, String value )
    {
      this.displayName = displayName;
      this.value = value;
    }

    @Nonnull
    public String getExportValue()
    {
      // The display name takes precedence over the value.
      return displayName != null ? displayName : value;
    }
  }

  private List<Option> options;

  /**
   * Creates a new instance of {@code ControlList}
   * 
   * @see ControlElement#ControlElement(String, String, int, Rectangle2D, ElementID)
   * @param options form field options
   * @param selected offset of selected option
   * @param fieldName name of this form field
   * @param fieldValue of this form field. This is the identifier of the selected entry.
   * @param pageIndex on which this element is located
   * @param bounds of this form field
   * @param elementID unique ID of this form field
   */
  public ControlList( List<Option> options, int selected, String fieldName, String fieldValue, int pageIndex,
                      Rectangle2D bounds, ElementID elementID )
  {
    super( fieldName, fieldValue, pageIndex, bounds, elementID );
    this.options = options;
    // The selected offset is stored as the state id, so offset 0 makes isStateUndefined() return
    // true.
    setStateID( selected );
  }

  @Override
  public ElementType getType()
  {
    return ElementType.ControlList;
  }

  @Override
  public int getCompareHash()
  {
    // This is a fixed value for the type, so all control lists share the same compare hash.
    return 0x1269;
  }

  /**
   * Compares the selection state (field value) and the list entries with another control list.
   * 
   * @param other second control list
   * @return the kind of difference found, {@link #NO_DIFFS_FOUND} if none
   */
  public int compareWith( ControlList other )
  {
    // Checking selection state:
    String s1 = getFieldValue();
    String s2 = other.getFieldValue();
    // Checks run in order: selection, then entry count, then entries. The first difference found
    // is returned.
    if( s1 != null )
    {
      if( s2 == null || !s1.equals( s2 ) )
      {
        return SELECTED_ENTRIES_DIFFER;
      }
    }
    else if( s2 != null )
    {
      return SELECTED_ENTRIES_DIFFER;
    }
    // Checking list entries:
    int list1length = options != null ? options.size() : 0;
    if( (other.options != null ? other.options.size() : 0) != list1length )
    {
      return NUMBERS_OF_ENTRIES_DIFFER;
    }
    // Order is ignored and each entry only needs a match somewhere in the other list, so [A, A]
    // and [A, B] compare as equal.
    for( int i = 0; i < list1length; i++ )
    {
      s1 = options.get(i).getExportValue();
      int j = 0;
      for( ; j < list1length; j++ )
      {
        if( other.options.get(j).getExportValue().equals( s1 ) )
        {
          break;
        }
      }
      if( j == list1length )
      {
        // Element was not found in the other list
        return LIST_ENTRIES_DIFFER;
      }
    }
    return NO_DIFFS_FOUND;
  }
}
