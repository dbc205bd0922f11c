package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * Utility classes for sorting elements
 */
@InternalApi
public class SorterUtils {

  /**
   * A simple DrawableElement with empty bounds at a point, used as start point to find
   * elements based on the xy coordinate
   */
  public static class PointElement extends DrawableElementXY {

    /**
     * Creates a new point at the given location
     *
     * @param x the x coordinate of the start point
     * @param y the y coordinate of the start point
     */
    public PointElement( double x, double y ) {
      // Document ID 0 and the dummy element ID are used, since the point only serves as a search
      // key.
      this( x, y, 0, ElementID.DUMMY );
    }

    /**
     * Creates a new point at the given location
     *
     * @param x         the x coordinate of the start point
     * @param y         the y coordinate of the start point
     * @param docID     the doc ID
     * @param elementID {@link ElementID} of the referencing element
     */
    public PointElement( double x, double y, int docID, ElementID elementID ) {
      super( docID, elementID );
      setX( x );
      setY( y );
    }

    @Override
    public Rectangle2D getBounds() {
      // The bounds have zero width and height, so the point has no extent beyond its coordinates.
      return new Rectangle2D.Double( getX(), getY(), 0, 0 );
    }

    @Override
    public int getCompareHash() {
      return 10;
    }

    @Override
    public ElementType getType() {
      return ElementType.Text;
    }

    @Override
    public String getLabel() {
      return null;
    }
  }

  /**
   * Find the index of the specified point in the list.
   *
   * @param x        the X coordinate of the start point
   * @param y        the Y coordinate of the start point
   * @param elems    list to search in
   * @param forward  use for forward search
   * @return the index in elems where we should start to search from
   */
  public static int findIndex( double x, double y, List<DrawableElement> elems, boolean forward ) {
    DrawableElement startElem = new PointElement( x, y );
    // elems must already be sorted by YX_COMPARATOR, otherwise the binary search result is
    // undefined.
    int index = Collections.binarySearch( elems, startElem, ElementSorter.YX_COMPARATOR );
    if( index < 0 ) {
      // A miss returns -(insertion point) - 1. Forward search yields the insertion point, and
      // backward search yields the element before it, clamped to 0. For example, -4 gives 3
      // forward and 2 backward. A forward result can equal elems.size().
      index = Math.max( 0, -(index + (forward ? 1 : 2)) );
    }
    return index;
  }
}
