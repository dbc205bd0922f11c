package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.HasAdditionalBounds;
import com.inet.pdfc.model.ShapeElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A collection that organizes elements in a grid.
 */
@InternalApi
public class ElementCluster {

  public static final int DEFAULT_ELEMENTS_PER_NODE = 25;

  private int elementsPerNode = DEFAULT_ELEMENTS_PER_NODE;

  private List<DrawableElement> elements;

  private Rectangle2D bounds;

  private Cell[][] cells;

  private Map<DrawableElement, Rectangle2D> elementBounds;

  private boolean skipBogusElements;

  private boolean includeAdditionalBounds;

  /**
   * Creates a cluster of the elements
   * 
   * @param elements
   *          the element list to be clustered
   * @param skipBogusElements
   *          bogus elements will be skipped if this is enabled
   */
  public ElementCluster( List<DrawableElement> elements, boolean skipBogusElements ) {
    this( elements, skipBogusElements, false );
  }

  /**
   * Creates a cluster of the elements
   * 
   * @param elements
   *          the element list to be clustered
   * @param skipBogusElements
   *          bogus elements will be skipped if this is enabled
   * @param includeAdditionalBounds
   *          if true the additional bounds will be included.
   */
  public ElementCluster( List<DrawableElement> elements, boolean skipBogusElements, boolean includeAdditionalBounds ) {
    this.elements = elements;
    this.skipBogusElements = skipBogusElements;
    this.includeAdditionalBounds = includeAdditionalBounds;
  }

  /**
   * The grid is built lazily on the first query. A non-null bounds marks it as done.
   */
  private void buildGrid() {
    if( bounds != null ) {
      return;
    }

    // With no elements, cells stays null and queries return empty lists.
    if( elements.size() == 0 ) {
      // Nothing to add...
      elementBounds = new HashMap<DrawableElement, Rectangle2D>();
      bounds = new Rectangle2D.Double();
      return;
    }

    // Collectors.toMap throws IllegalStateException if the list contains the same element twice.
    elementBounds = elements.stream().collect( Collectors.toMap( Function.identity(), LocationUtils::getNormedBounds ) );

    // Calculate common bounds surrounding all elements
    bounds = elementBounds.get( elements.get( 0 ) ).getBounds2D();
    // The first bounds were copied via getBounds2D, so the in-place union never alters the stored
    // element bounds.
    elements.forEach( element -> Rectangle2D.union( elementBounds.get( element ), bounds, bounds ) );

    if( includeAdditionalBounds ) {
      for( DrawableElement element : elements ) {
        if( element instanceof HasAdditionalBounds && ((HasAdditionalBounds)element).hasAdditionalBounds() ) {
          ((HasAdditionalBounds)element).getAdditionalBounds().forEach( b -> Rectangle2D.union( b.getBounds(), bounds, bounds ) );
        }
      }
    }
    // If the width or height is zero, one cell holds everything, which avoids dividing by zero
    // below.
    if( bounds.getHeight() == 0 || bounds.getWidth() == 0 ) {
      cells = new Cell[1][1];
      cells[0][0] = new Cell( bounds );
      for( DrawableElement element : elements ) {
        if( skipBogusElements && isBogusElement( element ) ) {
          continue;
        }
        cells[0][0].add( element );
      }
      return;
    }

    // Build a grid with the same aspect ratio as the bounds
    // to keep the size of the rectangles roughly the same.
    double wDivh = bounds.getHeight() / bounds.getWidth();
    // Example: bounds 600 x 300 give wDivh 0.5. 100 elements at 25 per node give 4 cells, so width
    // is ceil(sqrt(8)) = 3 and height is ceil(1.41) = 2.
    int numGridCells = (int)Math.ceil( elements.size() / (double)elementsPerNode );
    int width = (int)Math.ceil( Math.sqrt( numGridCells / wDivh ) );
    int height = (int)Math.ceil( Math.sqrt( numGridCells / wDivh ) * wDivh );
    double xDelta = bounds.getWidth() / width;
    double yDelta = bounds.getHeight() / height;
    double xPos = bounds.getX();
    double yPos = bounds.getY();

    cells = new Cell[height][];

    // create the Grid cells
    for( int row = 0; row < height; row++ ) {

      cells[row] = new Cell[width];
      for( int col = 0; col < width; col++ ) {

        Rectangle2D.Double cellBounds = new Rectangle2D.Double( xPos + xDelta * col, yPos + yDelta * row, xDelta, yDelta );
        cells[row][col] = new Cell( cellBounds );
      }
    }

    // add the elements to the grid cells
    for( DrawableElement element : elements ) {
      if( skipBogusElements && isBogusElement( element ) ) {
        continue;
      }

      // An element goes into every cell its box spans, plus every cell of its additional bounds.
      // One element can therefore sit in many cells.
      addToCells( width, height, xDelta, yDelta, xPos, yPos, element, elementBounds.get( element ) );
      if( includeAdditionalBounds && element instanceof HasAdditionalBounds && ((HasAdditionalBounds)element).hasAdditionalBounds() ) {
        for( AdditionalBoundsInfo b : ((HasAdditionalBounds)element).getAdditionalBounds() ) {
          addToCells( width, height, xDelta, yDelta, xPos, yPos, element, b.getBounds() );
        }
      }
    }
  }

  private void addToCells( int width, int height, double xDelta, double yDelta, double xPos, double yPos, DrawableElement element,
                           Rectangle2D bounds ) {
    // Start indices truncate and end indices round up and are clamped, so every cell a box touches
    // is covered.
    int startCol = (int)((bounds.getX() - xPos) / xDelta);
    int startRow = (int)((bounds.getY() - yPos) / yDelta);
    int endCol = Math.min( (int)Math.ceil( (bounds.getX() + bounds.getWidth() - xPos) / xDelta ), width );
    int endRow = Math.min( (int)Math.ceil( (bounds.getY() + bounds.getHeight() - yPos) / yDelta ), height );
    for( int col = startCol; col < endCol; col++ ) {
      for( int row = startRow; row < endRow; row++ ) {
        cells[row][col].add( element );
      }
    }
  }

  /**
   * Bogus elements are clip shapes, unstroked shapes filled white or with alpha below 5, and text
   * with a blank label.
   */
  private boolean isBogusElement( DrawableElement e ) {
    switch( e.getType() ) {
      case Shape: {
        ShapeElement shape = (ShapeElement)e;
        if( shape.getIsClip() ) {
          return true;
        }
        if( shape.getStroke() == null || shape.getStrokePaint() == null ) {
          Paint paint = shape.getFillPaint();
          if( Color.WHITE.equals( paint ) || (paint instanceof Color && ((Color)paint).getAlpha() < 5) ) {
            return true;
          }
        }
      }
        break;
      case TextWord:
      case Text:
        // text without visible content
        if( e.getLabel() == null || e.getLabel().trim().length() == 0 ) {
          return true;
        }
        break;

    }
    return false;
  }

  /**
   * Gets the elements of given type in a specified rectangle.
   * 
   * @param requestArea
   *          the rectangle
   * @param textOnly
   *          if true only text elements are returned.
   * @return the element list
   */
  public List<DrawableElement> getElementsInArea( Rectangle2D requestArea, boolean textOnly ) {
    buildGrid();
    // cells is null only when there are no elements.
    if( cells == null || cells.length == 0 ) {
      return new ArrayList<DrawableElement>();
    }
    // The intersection's x and y are never below the grid origin, so the start indices are not
    // negative. A request outside the grid gives an end at or below the start, and the loops add
    // nothing.
    Rectangle2D rect = requestArea.createIntersection( bounds );
    double xDelta = bounds.getWidth() / cells[0].length;
    double yDelta = bounds.getHeight() / cells.length;
    double xPos = bounds.getX();
    double yPos = bounds.getY();
    int startCol = xDelta == 0 ? 0 : (int)((rect.getX() - xPos) / xDelta);
    int startRow = yDelta == 0 ? 0 : (int)((rect.getY() - yPos) / yDelta);
    int endCol = xDelta == 0 ? cells[0].length : Math.min( cells[0].length, (int)Math.ceil( (rect.getX() + rect.getWidth() - xPos) / xDelta ) );
    int endRow = yDelta == 0 ? cells.length : Math.min( cells.length, (int)Math.ceil( (rect.getY() + rect.getHeight() - yPos) / yDelta ) );
    // A set removes elements found in several cells; the result order is not defined.
    Set<DrawableElement> result = new HashSet<DrawableElement>();
    for( int col = startCol; col < endCol; col++ ) {
      for( int row = startRow; row < endRow; row++ ) {
        List<DrawableElement> elements = textOnly ? cells[row][col].textElements : cells[row][col].elements;
        if( elements != null ) {
          result.addAll( elements );
        }
      }
    }
    // Cell hits are coarse, so each candidate is tested against its exact bounds, and shapes also
    // against their geometry.
    return result.stream().filter( e -> {
      if( LocationUtils.intersects( elementBounds.get( e ), rect ) ) {
        if( e instanceof ShapeElement ) {
          return ((ShapeElement)e).getShape().intersects( rect );
        }
        return true;
      }
      // Elements that are reachable only through additional bounds pass if any of those bounds
      // intersect.
      if( e instanceof HasAdditionalBounds && ((HasAdditionalBounds)e).hasAdditionalBounds() ) {
        for( AdditionalBoundsInfo info : ((HasAdditionalBounds)e).getAdditionalBounds() ) {
          if( LocationUtils.intersects( info.getBounds(), rect ) ) {
            return true;
          }
        }
      }
      return false;

    } ).collect( Collectors.toList() );
  }

  /**
   * Gets the bounds of a specified element from the cluster
   * 
   * @param e
   *          the Element
   * @return the bounds
   */
  public Rectangle2D getBounds( DrawableElement e ) {
    buildGrid();
    // Elements outside the cluster get their bounds computed on demand and cached.
    Rectangle2D result = elementBounds.get( e );
    if( result == null ) {
      result = LocationUtils.getNormedBounds( e );
      elementBounds.put( e, result );
    }
    return result;
  }

  private static class Cell {

    private Rectangle2D bounds;

    private List<DrawableElement> textElements;

    private List<DrawableElement> elements;

    /**
     * Ctor
     * 
     * @param bounds
     *          of the cell
     */
    public Cell( Rectangle2D bounds ) {
      this.bounds = bounds;
    }

    /**
     * Adds the element to this cell
     * 
     * @param element
     *          that intersects the bounds
     */
    public void add( DrawableElement element ) {
      // Shapes are kept only when their actual geometry intersects the cell. Clip shapes and
      // shapes without geometry are never added.
      if( element instanceof ShapeElement ) {
        ShapeElement shapeElement = (ShapeElement)element;
        if( shapeElement.getIsClip() || shapeElement.getShape() == null ) {
          return;
        }
        if( shapeElement.getShape().intersects( bounds ) ) {
          if( elements == null ) {
            elements = new ArrayList<DrawableElement>();
          }

          elements.add( element );
        }
      } else {
        if( elements == null ) {
          elements = new ArrayList<DrawableElement>();
        }

        elements.add( element );
      }
      // Text elements are listed twice so that text-only queries can skip the other elements.
      if( element.getType() == ElementType.Text || element.getType() == ElementType.TextWord || element.getType() == ElementType.TextLine ) {
        if( textElements == null ) {
          textElements = new ArrayList<DrawableElement>();
        }
        textElements.add( element );
      }
    }
  }
}
