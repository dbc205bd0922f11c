package com.inet.report.rows;

/**
 * Sort item that keeps a value together with the range of rows in which the value was found.
 *
 */
public class OriginalSortItem extends SortValue
{

  /**
   * Type that compares by value only.
   */
  public static final int TYPE_ASCENDING = 0;

  /**
   * Type that also merges neighbouring row ranges on equal values.
   */
  public static final int TYPE_DESCENDING = 1;

  /**
   * Represents the empty hash code as int.
   */
  private static int emptyHash = new OriginalSortItem( 0 ).hashCode();

  private Object value;

  private RowRange range;

  /**
   * the type. which type of order is expected for that sort values?
   */
  private final int type;

  /**
   * Constructor.<br>
   * The type can be <code>TYPE_ASCENDING</code> or <code>TYPE_DESCENDING</code>.
   * 
   * @param type the type
   * @throws IllegalArgumentException the type is neither <code>TYPE_ASCENDING</code> nor <code>TYPE_DESCENDING</code>.
   */
  public OriginalSortItem( int type )
  {
    if( !(type == TYPE_ASCENDING || type == TYPE_DESCENDING) )
    {
      throw new IllegalArgumentException( "Unknown original type." );
    }
    this.type = type;
  }

  /**
   * Set the value represented by this sort item.
   * 
   * @param value the value
   */
  public void setValue( Object value )
  {
    this.value = value;
  }

  @Override
  public Object getValue()
  {
    return value;
  }

  /**
   * Set the row in the original running total row source.
   * 
   * @param rowNumber the row number
   */
  public void setRowNumber( int rowNumber )
  {
    // Resets the range to this single row.
    range = new RowRange( rowNumber );
  }

  /**
   * Overlapping ranges compare equal; otherwise the earlier range sorts first. Example: [2,4]
   * against [5,5] gives -1.
   */
  private int compareRange( OriginalSortItem item )
  {
    if( range.start > item.range.end )
    {
      return 1;
    }
    else if( range.end < item.range.start )
    {
      return -1;
    }
    return 0;
  }

  /**
   * For TYPE_DESCENDING, equal values whose ranges are at most one row apart merge into one shared
   * RowRange object. The result is true only when a merge happened.
   */
  @Override
  public boolean equals(Object obj) {
    boolean changed = false;
    if (obj instanceof OriginalSortItem) {
      OriginalSortItem other = (OriginalSortItem) obj;
      switch (this.type) {
        case TYPE_ASCENDING:
          return ValueComparator.equal(getValue(), other.getValue());
        case TYPE_DESCENDING:
          if (ValueComparator.equal(getValue(), ((OriginalSortItem) obj).getValue())) {
            if (range.canExtendTo(other.range.start)) {
              range.extendTo(other.range.start);
              other.range = range;
              changed = true;
            }
            // Checked against the range as already extended by the start above.
            if (range.canExtendTo(other.range.end)) {
              range.extendTo(other.range.end);
              other.range = range;
              changed = true;
            }
          }
      }
    }
    return changed;
  }

  @Override
  public int hashCode()
  {
    if( value == null )
    {
      return emptyHash;
    }
    return value.hashCode();
  }

  @Override
  public String toString()
  {
    return "OriginalSort: " + value;
  }

  @Override
  public int compareWithOrder( Object obj, int order )
  {
    if( obj instanceof OriginalSortItem )
    {
      return compareRange( (OriginalSortItem)obj );
    }
    return -1;
  }

  /**
   * Create a new OriginalSortItem.
   * 
   * @param sortValue the order type; 5 creates a <code>TYPE_DESCENDING</code> item
   * @param value the value of the item
   * @param itemFoundAtRowIndex the row index, where the value was found.
   * @return a new OriginalSortItem based on the given value
   */
  public static OriginalSortItem create( int sortValue, Object value, int itemFoundAtRowIndex )
  {
    int type = TYPE_ASCENDING;
    // Any sort value other than 5 gives TYPE_ASCENDING.
    if( sortValue == 5 )
    {
      type = TYPE_DESCENDING;
    }
    OriginalSortItem orgItem = new OriginalSortItem( type );
    orgItem.setValue( value );
    // -1 because itemFoundAtRowIndex starts 1
    orgItem.setRowNumber( itemFoundAtRowIndex - 1 );
    return orgItem;
  }

  private static class RowRange
  {
    private int start;

    private int end;

    private RowRange( int start )
    {
      this.start = start;
      this.end = start;
    }

    /**
     * Grows the range by at most one row per call. Example: [3,3] extended to 4 becomes [3,4],
     * while extending it to 6 throws.
     */
    private void extendTo( int row )
    {
      if( start > row )
      {
        if( Math.abs( start - row ) > 1 )
        {
          throw new IllegalArgumentException( "The step is more than one" );
        }
        start = row;
      }
      if( end < row )
      {
        if( Math.abs( row - end ) > 1 )
        {
          throw new IllegalArgumentException( "The step is more than one" );
        }
        end = row;
      }
    }

    /**
     * True when the row lies inside the range or directly next to it.
     */
    private boolean canExtendTo( int row )
    {
      if( start > row )
      {
        return Math.abs( start - row ) <= 1;
      }
      if( end < row )
      {
        return Math.abs( row - end ) <= 1;
      }
      return true;
    }
  }
}
