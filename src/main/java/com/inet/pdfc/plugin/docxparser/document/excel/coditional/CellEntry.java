/*
 * Holds one cell's address and one value, a number, text or boolean, chosen by the constructor.
 * The shared VALUE_ORDER comparator sorts these entries so that rules can find minimums, maximums
 * and runs of equal values by position.
 */
package com.inet.pdfc.plugin.docxparser.document.excel.coditional;

import java.util.Comparator;

import org.apache.poi.ss.util.CellAddress;

/**
 * Cell entry for Conditional Formatting processing
 */
public class CellEntry
{

  private CellAddress address;

  private Double numberValue;

  private String textValue;

  private Boolean boolValue;

  protected CellEntry( CellAddress address, Double value )
  {
    this.address = address;
    numberValue = value;
  }

  protected CellEntry( CellAddress address, String value )
  {
    this.address = address;
    textValue = value;
  }

  protected CellEntry( CellAddress address, Boolean value )
  {
    this.address = address;
    boolValue = value;
  }

  /**
   * Type code used for ordering: 1 for number, 2 for text, 3 otherwise, so the difference of two
   * codes puts numbers first.
   */
  private int getValueType()
  {
    if( numberValue != null )
      return 1;
    if( textValue != null )
      return 2;
    return 3;
  }

  protected Double getNumberValue()
  {
    return numberValue;
  }

  protected boolean hasNumber()
  {
    return numberValue != null;
  }

  protected CellAddress getAddress()
  {
    return address;
  }

  /**
   * Numbers turn into their Double.toString form, so 5 becomes "5.0", and booleans into "true" or
   * "false".
   */
  public String getText()
  {
    if( textValue != null )
      return textValue;
    if( numberValue != null )
      return numberValue.toString();
    return boolValue.toString();
  }

  /**
   * Orders numbers first, then texts, then booleans; within a type by value.
   */
  public static final Comparator<CellEntry> VALUE_ORDER = new Comparator<CellEntry>()
  {
    public int compareCells( CellEntry b1, CellEntry b2 )
    {
      if( b1.getValueType() == b2.getValueType() )
      {
        if( b1.getValueType() == 1 )
          return b1.numberValue.compareTo(b2.numberValue);
        if( b1.getValueType() == 2 )
          return b1.textValue.compareTo( b2.textValue );
        return b1.boolValue.compareTo( b2.boolValue );
      }
      // Differing types never compare equal, so the number 1 and the text "1" are never treated as
      // duplicates.
      return b1.getValueType() - b2.getValueType();
    }

    @Override
    public int compare( CellEntry o1, CellEntry o2 )
    {
      return compareCells( o1, o2 );
    }
  };

}
