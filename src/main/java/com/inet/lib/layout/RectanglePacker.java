/*
 * Finds a free position for a rectangle inside a fixed area, given rectangles already in use, and
 * keeps a margin of delta pixels around it. findPlacement pads the requested size on every side
 * and delegates to findFreeRect. That method starts from the whole area as one free rectangle and,
 * for each used rectangle, splitFreeRects replaces every free rectangle it overlaps with the left,
 * right, top and bottom pieces that still fit. The first free rectangle left gives the position.
 */
package com.inet.lib.layout;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that finds a position for a smaller rectangle in a bigger rectangle.
 */
public class RectanglePacker {

  /**
   * Area to pack into; setSize changes this object in place.
   */
  private Dimension size;

  /**
   * Margin kept around each placed rectangle, 5 by default.
   */
  private int delta;

  public RectanglePacker(int width, int height) {
    this( width, height, 5 );
  }

  public RectanglePacker(int width, int height, int delta) {
    size = new Dimension( width, height );
    this.delta = delta;
  }

  public void setSize( int width, int height ) {
    size.width = width;
    size.height = height;
  }

  public Point findPlacement( Rectangle[] used, Dimension rect ) {
    // Mutates the caller's Dimension: 20x10 with delta 5 becomes 30x20. A padded size equal to or
    // larger than the area in either direction returns null.
    rect.width = rect.width + 2 * delta;
    rect.height = rect.height + 2 * delta;
    if( rect.width >= size.width || rect.height >= size.height ) {
      return null;
    }
    if( used.length == 0 ) {
      return new Point( delta, delta );
    }
    Rectangle freeRect = findFreeRect( used, rect );
    if( freeRect != null ) {
      // The free rectangle includes the margin, so the position is offset by delta into it.
      return new Point( freeRect.x + delta, freeRect.y + delta );
    }
    return null;
  }

  private Rectangle findFreeRect( Rectangle[] holes, Dimension rect ) {
    List<Rectangle> list = new ArrayList<Rectangle>();
    list.add( new Rectangle( 0, 0, size.width, size.height ) );
    // Stops early once no free rectangle remains.
    for( int i = 0; i < holes.length && !list.isEmpty(); i++ ) {
      splitFreeRects( list, holes[i], rect );
    }
    if( list.isEmpty() ) {
      return null;
    }
    else {
      return list.get( 0 );
    }
  }

  private void splitFreeRects( List<Rectangle> freeRect, Rectangle usedRect, Dimension rect ) {
    Rectangle remain;
    // Walks backwards so that reinserting at the same index and appending pieces at the end never
    // shifts entries not yet visited; appended pieces are not rechecked against this used
    // rectangle.
    for( int x = freeRect.size() - 1; x >= 0; x-- ) {
      Rectangle free = freeRect.remove( x );
      if( !free.intersects( usedRect ) ) {
        freeRect.add( x, free );
        continue;
      }
      Rectangle intersection = free.intersection( usedRect );
      // left part
      remain = new Rectangle( free.x, free.y, intersection.x - free.x, free.height );
      if( fits( remain, rect ) ) {
        freeRect.add( remain );
      }
      // right part
      remain = new Rectangle( intersection.x + intersection.width, free.y, free.x + free.width - intersection.x - intersection.width, free.height );
      if( fits( remain, rect ) ) {
        freeRect.add( remain );
      }
      // top part
      remain = new Rectangle( free.x, free.y, free.width, intersection.y - free.y );
      if( fits( remain, rect ) ) {
        freeRect.add( remain );
      }
      // bottom part
      remain = new Rectangle( free.x, intersection.y + intersection.height, free.width, free.y + free.height - intersection.y - intersection.height );
      if( fits( remain, rect ) ) {
        freeRect.add( remain );
      }

    }
  }

  private boolean fits( Rectangle find, Dimension rect ) {
    return find.width >= rect.width && find.height >= rect.height;
  }
}
