package com.inet.report.rows;

import java.util.ArrayList;

/**
 * Sort value of group item.
 */
public class GroupSortItem extends SortValue
{

  /**
   * Represents the empty hash code as int.
   */
  private static int emptyHash = new GroupSortItem().hashCode();

  private Object value;

  private Object parent;

  // chain of parent items, outermost first
  private ArrayList<Object> parents;

  /**
   * @return value of group
   */
  @Override
  public Object getValue()
  {
    return value;
  }

  /**
   * @param value of group
   */
  public void setValue( Object value )
  {
    this.value = value;
  }

  /**
   * @return parent of value
   */
  public Object getParent()
  {
    return parent;
  }

  /**
   * Sets parent of value
   * 
   * @param value parent object
   */
  public void setParent( Object value )
  {
    parent = value;
  }

  /**
   * Returns whether has significant parents.
   * 
   * @return <code>true</code> if has parents, <code>false</code> otherwise
   */
  public boolean hasParents()
  {
    // Only true after linkParents found a matching parent item for this one.
    return parents != null;
  }

  /**
   * Orders items by their ancestor chains, outermost first, then by their own values. When one
   * chain is a prefix of the other, this item's value is compared with the other's next ancestor.
   * A tie puts the shallower item first. Example: A against a child B whose parents are [A] yields
   * -1.
   */
  private int compareWithLevel( GroupSortItem item, int level )
  {
    if( !hasParents() && !item.hasParents() )
    {
      return ValueComparator.compareValues( value, item.getValue(), level );
    }
    if( hasParents() && item.hasParents() )
    {
      int min = Math.min( parents.size(), item.parents.size() );
      int compare;
      for( int i = 0; i < min; i++ )
      {
        compare = ValueComparator.compareValues( ((GroupSortItem)parents.get( i )).getValue(), ((GroupSortItem)item.parents.get( i )).getValue(), level );
        if( compare != 0 )
        {
          return compare;
        }
      }
      if( parents.size() < item.parents.size() )
      {
        compare = ValueComparator.compareValues( value, ((GroupSortItem)item.parents.get( min )).getValue(), level );
        if( compare == 0 )
        {
          return -1;
        }
        return compare;
      }
      if( parents.size() > item.parents.size() )
      {
        compare = ValueComparator.compareValues( ((GroupSortItem)parents.get( min )).getValue(), item.getValue(), level );
        if( compare == 0 )
        {
          return 1;
        }
        return compare;
      }
      return ValueComparator.compareValues( value, item.getValue(), level );
    }
    if( hasParents() && !item.hasParents() )
    {
      // Only this item has ancestors, so its outermost ancestor is compared with the other's
      // value. A tie sorts this item after it.
      int compare = ValueComparator.compareValues( ((GroupSortItem)parents.get( 0 )).getValue(), item.getValue(), level );
      if( compare == 0 )
      {
        return 1;
      }
      return compare;
    }
    int compare = ValueComparator.compareValues( value, ((GroupSortItem)item.parents.get( 0 )).getValue(), level );
    if( compare == 0 )
    {
      return -1;
    }
    return compare;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof GroupSortItem )
    {
      // Equality and hashCode use the value only; parents are ignored.
      return ValueComparator.equal( getValue(), ((GroupSortItem)obj).getValue() );
    }
    return false;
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

  /**
   * Declares items as parents or children depended of where they located in the array row
   *
   * Modified values of each {@link GroupSortItem#parents} and its parent objects
   * @param items array of values
   */
  public static void linkParents( ArrayList<Object> items )
  {
    // First pass: for each item, the first other item whose unwrapped value equals its parent
    // becomes its parent object. Items without a match keep parents null.
    for( int i = 0; i < items.size(); i++ )
    {
      GroupSortItem item = (GroupSortItem)items.get( i );
      Object parentObj = item.getParent();

      for( int j = 0; j < items.size(); j++ )
      {
        if( j != i )
        {
          Object tempObj = ((GroupSortItem)items.get( j )).getValue();
          // Values may be nested SortValues, so unwrap until a plain value remains.
          while( tempObj instanceof SortValue )
          {
            tempObj = ((SortValue)tempObj).getValue();
          }
          if( ValueComparator.equal( tempObj, parentObj ) )
          {
            // create parents list if only needed
            item.parents = new ArrayList<Object>();
            item.setParent( items.get( j ) );
            break;
          }
        }
      }
    }

    // Second pass: walks the parent links and inserts each ancestor at index 0, so the list ends
    // outermost first. The walk stops at an item without parents or when it returns to the item
    // itself or to an ancestor already listed.
    for( int i = 0; i < items.size(); i++ )
    {
      GroupSortItem item = (GroupSortItem)items.get( i );
      if( item.hasParents() )
      {
        GroupSortItem parent = item;
        do
        {
          parent = (GroupSortItem)parent.getParent();
          if( parent == item || containsSame( item.parents, parent ) )
          {
            break;
          }
          item.parents.add( 0, parent );
        }
        while( parent.hasParents() );
      }
    }
  }

  private static boolean containsSame( ArrayList<Object> list, Object obj )
  {
    for( Object o : list )
    {
      if( o == obj )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns count of parents of current item
   * 
   * @return count of parents
   */
  public final int getParentCount()
  {
    return parents != null ? parents.size() : 0;
  }

  @Override
  public int compareWithOrder( Object obj, int order )
  {
    if( obj instanceof GroupSortItem )
    {
      return compareWithLevel( (GroupSortItem)obj, order );
    }
    // Any other type always sorts this item first.
    return -1;
  }

}
