package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.HasBounds;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An optimized hit-area search tree.
 *
 * @param <T> the type of the searched elements
 */
@InternalApi
public class ElementSearch<T extends DrawableElement> {

  /**
   * Default margin added to every side of a search area, so a 10x10 query is searched as 11x11.
   */
  public static final double SEARCH_AREA_TOLERANCE = 0.5d;

  private int nodeSize;

  private boolean skipBogusElements;

  private Node<T> root;

  private List<T> pendingElements = new ArrayList<>();

  private double searchAreaTolerance = SEARCH_AREA_TOLERANCE;

  /**
   * Construct a new ElementSearch tree for the given page size.
   *
   * @param pageArea
   */
  public ElementSearch( Rectangle2D pageArea ) {
    // Default node capacity is 25 elements before a leaf splits.
    this( pageArea, 25 );
  }

  /**
   * Construct a new ElementSearch tree for the given page size.
   *
   * @param pageArea
   * @param nodeSize
   *          The maximum number of elements in a node before it is split
   */
  public ElementSearch( Rectangle2D pageArea, int nodeSize ) {
    this.nodeSize = nodeSize;
    // The root is padded by 0.25 on each side, the same amount padBounds adds to flat elements, so
    // elements on the page edge still fall inside it. A 612x792 page gives a root at -0.25,-0.25
    // sized 612.5x792.5. Depth 0 here makes the root depth 1.
    root = new Node<>( pageArea.getX() - 0.25d, pageArea.getY() - 0.25d, pageArea.getWidth() + 0.5d,
        pageArea.getHeight() + 0.5d, 0 );
  }

  /**
   * If used, the hit detection will not return bogus elements. this method may not be called after elements were added
   *
   * @return self
   */
  public ElementSearch<T> setSkipBogusElements() {
    // Checked only when queued elements are flushed into the tree. Elements flushed before this
    // call stay searchable.
    this.skipBogusElements = true;
    return this;
  }

  /**
   * Change the search-window
   *
   * @param searchAreaTolerance
   */
  public void setSearchAreaTolerance( double searchAreaTolerance ) {
    this.searchAreaTolerance = searchAreaTolerance;
  }

  /**
   * Only queues the element. The tree is built on the next search.
   */
  public void add( T element ) {
    pendingElements.add( element );
  }

  public ElementSearch<T> addAll( List<T> elements ) {
    pendingElements.addAll( elements );
    return this;
  }

  /**
   * Inserts queued elements in the order they were added, then starts a new queue.
   */
  private void flushPending() {
    if( pendingElements.isEmpty() ) {
      return;
    }
    for( T element : pendingElements ) {
      root.add( element );
    }
    pendingElements = new ArrayList<>();
  }

  private Rectangle2D getNormalizedBounds( HasBounds element ) {
    return padBounds( LocationUtils.getNormedBounds( element ) );
  }

  private Rectangle2D padBounds( Rectangle2D r ) {
    // Zero-width or zero-height bounds such as lines never intersect anything in Rectangle2D, so
    // they grow by 0.25 per side. A line at 0,100 sized 50x0 becomes -0.25,99.75 sized 50.5x0.5.
    if( r.getWidth() == 0d || r.getHeight() == 0d ) {
      return new Rectangle2D.Double( r.getX() - 0.25d, r.getY() - 0.25d, r.getWidth() + 0.5d, r.getHeight() + 0.5d );
    }
    return r;
  }

  /**
   * Test object selection by area
   *
   * @param area
   * @return the matching objects
   */
  public Collection<T> getElementsInArea( Rectangle2D area ) {
    return getElementsInArea( area, false );
  }

  /**
   * With contained false, elements hit by the area are returned. With true, only elements whose
   * padded bounds lie fully inside the widened area are returned.
   */
  public Collection<T> getElementsInArea( Rectangle2D area, boolean contained ) {
    //if elements were added via add() they may be not in our tree yet
    flushPending();
    // Area 100,100 sized 10x10 with tolerance 0.5 becomes 99.5,99.5 sized 11x11.
    double tolerance = searchAreaTolerance;
    Rectangle2D expandedArea = new Rectangle2D.Double( area.getX() - tolerance, area.getY() - tolerance,
        area.getWidth() + tolerance * 2, area.getHeight() + tolerance * 2 );
    // An element is stored in every leaf it touches. The set drops those duplicates and keeps
    // first-found order.
    LinkedHashSet<T> result = new LinkedHashSet<>();
    // Remembers misses so an element stored in several leaves is tested only once.
    Set<T> tested = new HashSet<>();
    root.collectIntersecting( expandedArea, result, tested, contained );
    return result;
  }

  public List<T> getElementsInAreaAsList( Rectangle2D area, boolean sorted ) {
    List<T> result = new ArrayList<>( getElementsInArea( area ) );
    if( sorted ) {
      Collections.sort( result, ElementSorter.YX_COMPARATOR );
    }
    return result;
  }

  public List<T> getElementsInAreaAsList( double x, double y, double width, double height, boolean sorted ) {
    return getElementsInAreaAsList( x, y, width, height, sorted, false );
  }

  public List<T> getElementsInAreaAsList( double x, double y, double width, double height, boolean sorted,
      boolean contained ) {
    List<T> result = new ArrayList<>(
        getElementsInArea( new Rectangle2D.Double( x, y, width, height ), contained ) );
    if( sorted ) {
      Collections.sort( result, ElementSorter.YX_COMPARATOR );
    }
    return result;
  }

  /**
   * Remove the given element from the search tree (not expected to run as fast as adding or search)
   *
   * @param element
   */
  public void remove( T element ) {
    // A queued element is only taken out of the queue. Otherwise the tree lookup uses the
    // element's current bounds, so these must match the bounds it had when inserted.
    if( pendingElements.isEmpty() || !pendingElements.remove( element ) ) {
      root.remove( element );
    }
  }

  /**
   * Skip characters like white-space for performance reason. This does not affect other graphic elements in the
   * area of that characters, see {@link ElementSearch#getElementsInAreaAsList(double, double, double, double, boolean)}.
   * <p>
   * TextWords that consists of whitespaces are also recognized as bogus.
   *
   * @param element
   * @return true if this element is bogus and should not be considered to be hit
   */
  protected boolean isBogusElement( DrawableElement element ) {
    switch( element.getType() ) {
      case TextWord:
      case Text:
        return element.getLabel() == null || element.getLabel().trim().length() == 0;
      case Shape:
        ShapeElement shape = (ShapeElement)element;
        // Clip shapes always count as bogus.
        if( shape.getIsClip() ) {
          return true;
        }
        // A shape without stroke is only seen through its fill. A white fill, or a colour with
        // alpha below 5, makes it bogus. A null fill does not.
        if( (shape.getStroke() == null || shape.getStrokePaint() == null) ) {
          Paint paint = shape.getFillPaint();
          if( Color.WHITE.equals( paint )
              || (paint instanceof Color && ((Color)paint).getAlpha() < 5) ) {
            return true;
          }
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * the node of valid search elements that holds the children TreeNodes.
   */
  private class Node<E extends DrawableElement> extends Rectangle2D.Double {

    /**
     * Null-able elements of this node, if there are elements inside bounds of this node.
     */
    private List<E> elements = null;

    /**
     * Optimization: number of elements whose bounds cover this whole node
     */
    private int containedCount = 0;

    private int depth = 1;

    /**
     * Null-able children of this node, if this was split.
     */
    private List<Node<E>> children = null;

    public Node( double x, double y, double w, double h, int depth ) {
      super( x, y, w, h );
      // Depth is one more than the parent's, so the root has depth 1.
      this.depth = depth + 1;
    }

    /**
     * Find elements that intersects or contains the given Rectangle
     *
     * @param range
     * @param result
     * @param tested
     * @param contained
     */
    public void collectIntersecting( Rectangle2D range, Set<E> result, Set<E> tested, boolean contained ) {
      // Prunes whole subtrees outside the range.
      if( !intersects( range ) ) {
        return;
      }
      if( elements != null ) {
        for( DrawableElement elem : elements ) {
          // Skips elements already accepted or rejected in another leaf.
          if( !result.contains( elem ) && !tested.contains( elem ) ) {
            if( !contained && isHit( elem, getNormalizedBounds( elem ), range ) ) {
              result.add( (E)elem );
            } else if( contained && isContained( elem, getNormalizedBounds( elem ), range ) ) {
              result.add( (E)elem );
            } else {
              tested.add( (E)elem );
            }
          }
        }
      } else if( children != null ) {
        for( Node<E> child : children ) {
          child.collectIntersecting( range, result, tested, contained );
        }
      }
    }

    public void add( E element ) {
      if( skipBogusElements && isBogusElement( element ) ) {
        return;
      }
      insertElement( element, getNormalizedBounds( element ) );
    }

    public void remove( E element ) {
      removeElement( element, getNormalizedBounds( element ) );
    }

    /**
     * Returns true when this node holds no elements afterwards. A parent drops its children only
     * when all four report empty. A node the element does not hit just reports whether it is
     * empty.
     */
    private boolean removeElement( E element, Rectangle2D normedBounds ) {
      if( !overlaps( element, normedBounds ) ) {
        return children == null && (elements == null || elements.isEmpty());
      }
      if( children != null ) {
        boolean r = true;
        for( Node<E> c : children ) {
          r &= c.removeElement( element, normedBounds );
        }
        if( r ) {
          children = null;
        }
        return r;
      }
      if( elements != null ) {
        elements.remove( element );
        // Mirrors the count made at insertion, which relies on unchanged bounds.
        if( normedBounds.contains( this ) ) {
          containedCount--;
        }
        if( elements.isEmpty() ) {
          elements = null;
          return true;
        }
        return false;
      }
      return true;
    }

    /**
     * containedCount counts elements whose bounds cover this whole node. A split happens only
     * above nodeSize and only while some element does not cover the node. Elements that cover it
     * would be copied into all four children and gain nothing.
     */
    private void insertElement( E element, Rectangle2D normalizedBounds ) {
      if( children != null ) {
        addToChildren( element, normalizedBounds );
        return;
      }
      if( elements == null ) {
        elements = new ArrayList<>();
      }
      if( normalizedBounds.contains( this ) ) {
        containedCount++;
      }
      elements.add( element );
      //split if nessasary and do not split if there are larger elements then the treenode (not much space to split)
      if( elements.size() > nodeSize && containedCount < elements.size() ) {
        subdivide();
      }
    }

    /**
     * @param element
     * @param bounds
     *          may be null
     * @return true if the element hits this node
     */
    public boolean overlaps( DrawableElement element, Rectangle2D bounds ) {
      if( bounds == null ) {
        bounds = getNormalizedBounds( element );
      }
      return isHit( element, bounds, this );
    }

    private boolean isHit( DrawableElement e, Rectangle2D bounds, Rectangle2D range ) {
      if( !range.intersects( bounds ) ) {
        return false;
      }
      // After the bounding-box pass, a GeomShape is tested against its exact geometry.
      if( e instanceof GeomShape ) {
        return ((GeomShape)e).getShape().intersects( range );
      }
      return true;
    }

    /**
     * Compares the padded bounds box, not the exact shape.
     */
    private boolean isContained( DrawableElement e, Rectangle2D bounds, Rectangle2D range ) {
      return range.contains( bounds );
    }

    /**
     * Creates four children that fully divide this node into four quadrants. Without maximum depth an infinite loop can occur
     * e.g. with more then 25 overlapping charater and our default nodesize
     */
    public void subdivide() {
      // Depth-6 nodes never split, so leaves are at most 1/32 of the root per side. A 612.5 wide
      // root gives leaves about 19.1 wide.
      if( depth >= 6 ) {
        return; //no more then 6 layers
      }
      children = new ArrayList<>();
      double halfW = width / 2d;
      double halfH = height / 2d;
      children.add( new Node<E>( x, y, halfW, halfH, depth ) );
      children.add( new Node<E>( x + halfW, y, halfW, halfH, depth ) );
      children.add( new Node<E>( x, y + halfH, halfW, halfH, depth ) );
      children.add( new Node<E>( x + halfW, y + halfH, halfW, halfH, depth ) );
      // Each element is handed to every child it hits, possibly several.
      for( DrawableElement element : elements ) {
        addToChildren( (E)element, getNormalizedBounds( element ) );
      }
      elements = null;
    }

    /**
     * Adds the given element to all children hit by the given bounds
     * @param element
     * @param bounds
     */
    protected void addToChildren( E element, Rectangle2D bounds ) {
      // Uses the same hit test as searching, so a GeomShape goes only to children its geometry
      // touches.
      for( Node<E> child : children ) {
        if( child.overlaps( element, bounds ) ) {
          child.insertElement( element, bounds );
        }
      }
    }
  }
}
