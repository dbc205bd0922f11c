/*
 * Sorts one page's drawable elements in place into rows read top to bottom and left to right.
 * sortElements first orders by y and groups elements of identical y into a linked chain of
 * ElementLine objects. It then repeatedly merges the adjacent pair whose y distance, relative to
 * text size, is smallest, while that distance stays below slack. Elements of merged lines get
 * their y rewritten toward the line's averaged y, so the elements themselves change. Finally
 * READING_ORDER sorts the list, and FALLBACK_ORDER takes over if the JDK sort rejects it.
 */
package com.inet.pdfc.util;

import com.inet.pdfc.generator.model.forms.PaintedElement;
import com.inet.pdfc.generator.model.text.PdfWord;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PDFShape;
import inet.elements.PDFText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * ElementSorter sorts elements in natural reading order (top to bottom / left to right).
 */
public class ElementSorter {

  /**
   * precision for sorting. Values closer to each other than EPSILON are
   * treated to be in the same location.
   */
  private static final double EPSILON = 0.000005;

  /**
   * Plain ascending y. It is used before lines are built, so that elements with equal y end up
   * next to each other.
   */
  public static final Comparator<DrawableElement> Y_ORDER = new Comparator<DrawableElement>() {
    @Override
    public int compare( DrawableElement e1, DrawableElement e2 ) {
      return Double.compare( e1.getY(), e2.getY() );
    }
  };

  /**
   * Compares y, then x, each with EPSILON tolerance, then height, width and class name. For shapes
   * and painted elements, a missing stroke or fill comes first. The tolerance is not transitive: y
   * values 0, 0.000004 and 0.000008 make neighbours equal but the ends unequal. That is why
   * sortElements catches IllegalArgumentException.
   */
  public static final Comparator<DrawableElement> READING_ORDER = new Comparator<DrawableElement>() {
    @Override
    public int compare( DrawableElement e1, DrawableElement e2 ) {
      double e1x = e1.getX();
      double e1y = e1.getY();
      double e2x = e2.getX();
      double e2y = e2.getY();
      if( Math.abs( e1y - e2y ) > EPSILON ) {
        return Double.compare( e1y, e2y );
      }
      if( Math.abs( e1x - e2x ) > EPSILON ) {
        return Double.compare( e1x, e2x );
      }
      double h1 = e1.getBounds().getHeight();
      double h2 = e2.getBounds().getHeight();
      if( Math.abs( h1 - h2 ) > EPSILON ) {
        return Double.compare( h1, h2 );
      }
      int res = Double.compare( e1.getBounds().getWidth(), e2.getBounds().getWidth() );
      if( res != 0 ) {
        return res;
      }
      // Only elements of the same class get past this point, so the casts of e2 below always match
      // the type of e1.
      res = e1.getClass().getName().compareTo( e2.getClass().getName() );
      if( res != 0 ) {
        return res;
      }
      if( e1 instanceof PDFShape ) {
        PDFShape shape1 = (PDFShape)e1;
        PDFShape shape2 = (PDFShape)e2;
        if( (shape1.getStrokePaint() == null) != (shape2.getStrokePaint() == null) ) {
          return shape1.getStrokePaint() == null ? -1 : 1;
        }
        if( (shape1.getFillPaint() == null) != (shape2.getFillPaint() == null) ) {
          return shape1.getFillPaint() == null ? -1 : 1;
        }
      }
      if( e1 instanceof PaintedElement ) {
        PaintedElement pe1 = (PaintedElement)e1;
        PaintedElement pe2 = (PaintedElement)e2;
        if( (pe1.getStrokePaint() == null) != (pe2.getStrokePaint() == null) ) {
          return pe1.getStrokePaint() == null ? -1 : 1;
        }
        if( (pe1.getFillPaint() == null) != (pe2.getFillPaint() == null) ) {
          return pe1.getFillPaint() == null ? -1 : 1;
        }
      }
      // res is 0 here, so elements that agree in every checked property compare as equal.
      return res;
    }
  };

  /**
   * Orders by y, then by x, then the larger height first and then the larger width first.
   */
  public static final Comparator<DrawableElement> FALLBACK_ORDER = new Comparator<DrawableElement>() {
    // Uses exact Double.compare with no tolerance, so it gives a consistent order even where
    // READING_ORDER cannot.
    @Override
    public int compare( DrawableElement e1, DrawableElement e2 ) {
      double e1x = e1.getX();
      double e1y = e1.getY();
      double e2x = e2.getX();
      double e2y = e2.getY();
      if( Double.compare( e1y, e2y ) == 0 ) {
        if( Double.compare( e1x, e2x ) == 0 ) {
          double h1 = e1.getBounds().getHeight();
          double h2 = e2.getBounds().getHeight();
          if( h1 == h2 ) {
            return Double.compare( e2.getBounds().getWidth(), e1.getBounds().getWidth() );
          }
          return Double.compare( h2, h1 );
        } else {
          return Double.compare( e1x, e2x );
        }
      }

      return Double.compare( e1y, e2y );
    }
  };

  /**
   * A row of elements sharing one y, linked through next to the row below. gap is the y distance
   * to that row divided by a text size. Ordering by gap and then y lets a TreeSet hand out the
   * closest pair of rows first.
   */
  private static class ElementLine implements Comparable {
    private List<DrawableElement> elements;

    private double y;

    private double extent;

    private ElementLine next;

    private double gap;

    private boolean merged;

    private ElementLine( DrawableElement e ) {
      this.elements = new ArrayList<>();
      // Without a next row the gap is the largest value, so an unlinked line sorts last in the gap
      // order.
      gap = Integer.MAX_VALUE;
      elements.add( e );
      y = e.getY();
      extent = extentOf( e );
    }

    /**
     * Text size of a text element: its height, or its width when the slope magnitude exceeds 1,
     * i.e. the text runs steeper than 45 degrees. Every other element returns 1, which computeGap
     * checks for.
     */
    private double extentOf( DrawableElement e ) {
      if( e.getType() == ElementType.Text ) {
        if( Math.abs( ((PDFText)e).getTextSlope() ) > 1 ) {
          return Math.abs( e.getBounds().getWidth() );
        }
        return Math.abs( e.getBounds().getHeight() );
      } else if( e.getType() == ElementType.TextWord ) {
        if( Math.abs( ((PdfWord)e).getTextLayout().getSlope() ) > 1 ) {
          return Math.abs( e.getBounds().getWidth() ); // has rotation
        }
        return Math.abs( e.getBounds().getHeight() );
      }
      return 1;
    }

    public double getGap() {
      return gap;
    }

    public void addElement( DrawableElement e ) {
      extent = Math.max( extent, extentOf( e ) );
      elements.add( e );
    }

    public ElementLine getNext() {
      return next;
    }

    /**
     * Only merged lines move their elements. Text is set exactly to the line's y; other elements
     * go 0.05 above or below it, on the side they were on. 0.05 is far larger than EPSILON, so
     * READING_ORDER keeps them out of the text's row. With textOnly, non-text elements keep their
     * y.
     */
    public void snapToLine( boolean textOnly ) {
      if( merged ) {
        for( DrawableElement e : elements ) {
          if( !textOnly || e.getType() == ElementType.TextWord || e.getType() == ElementType.Text ) {
            if( e.getType() == ElementType.TextWord || e.getType() == ElementType.Text ) {
              e.setY( y );
            } else {
              e.setY( y + ( e.getY() < y ? -0.05 : 0.05 ) );
            }
          }
        }
      }
    }

    /**
     * Absorbs the next line and links to the one after it; e.g. 3 elements at y 100 and 1 at y 102
     * give (300 + 102) / 4 = 100.5. The gap is recomputed against the new successor, and merged
     * makes snapToLine take effect.
     */
    public void mergeWithNext() {
      if( next == null ) {
        return;
      }
      int ownSize = elements.size();
      int nextSize = next.elements.size();
      // the merged line lies at the y weighted by the element counts
      y = (y * ownSize + next.y * nextSize) / (ownSize + nextSize);

      elements.addAll( next.elements );
      extent = Math.max( extent, next.extent );
      next = next.next;
      this.gap = computeGap();

      merged = true;
    }

    /**
     * Sets the following line and computes the gap from the extents both lines have at this
     * moment.
     */
    private void linkTo( ElementLine line ) {
      this.next = line;
      gap = this.computeGap();
    }

    /**
     * Chooses the divisor as follows. If this line has extent 1, it uses the next line's extent;
     * if only the next has extent 1, it uses this one's, each floored at 0.1. Otherwise it uses
     * the extent of the line with more elements, or the mean on equal counts. Example: y 100,
     * extent 10, 4 elements against y 112, extent 12, 2 elements gives 12 / 10 = 1.2.
     */
    private double computeGap() {
      if( next == null ) {
        return Integer.MAX_VALUE;
      }
      double extent2;
      if( extent == 1 ) {
        extent2 = Math.max( .1, next.extent );
      } else {
        if( next.extent != 1 ) {
          if( elements.size() < next.elements.size() ) {
            extent2 = next.extent;
          } else if( elements.size() > next.elements.size() ) {
            extent2 = extent;
          } else {
            extent2 = (extent + next.extent) / 2;
          }
        } else {
          extent2 = Math.max( .1, extent );
        }
      }
      double result = Math.abs( (y - next.y) / extent2 );

      return result;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      for( DrawableElement e : elements ) {
        if( e.getType() == ElementType.Text || e.getType() == ElementType.TextWord ) {
          if( b.length() > 0 ) {
            b.append( ' ' );
          }
          b.append( e.getType() == ElementType.Text ? ((PDFText)e).getText() : ((PdfWord)e).getLabel() );
        }
      }
      if( b.length() == 0 ) {
        b.append( elements.get( 0 ).toString() );
      }
      return "Line @" + ((int)y) + " = " + b.toString();
    }

    /**
     * Ties in gap fall back to y, so lines with equal gaps remain distinct entries in the TreeSet.
     */
    public int compareByGap( ElementLine el2 ) {
      int i = Double.compare( gap, el2.gap );
      if( i == 0 ) {
        return Double.compare( this.y, el2.y );
      }
      return i;
    }

    @Override
    public int compareTo( Object arg0 ) {
      return compareByGap( (ElementLine)arg0 );
    }

  }

  /**
   * given a list, it will sort in place in "natural reading order" that is
   * from left to right within an horizontal "slice" of the page. This method
   * will sort only one page.
   *
   * @param elements list of drawable elements.
   */
  public static <T extends DrawableElement> void sortElements( List<T> elements, double slack, boolean textOnly ) {
    // Null, empty and single-element lists are returned unchanged.
    if( elements == null || elements.size() <= 1 ) {
      return;
    }

    /*
     * Rotated texts are not merged to Y columns, we cannot use Y order + Width
     * to create lines
     */

    Collections.sort( elements, Y_ORDER );

    // Each element is compared only with the y of the line before it, which must match exactly. A
    // new y starts a new line and links the previous one to it.
    List<ElementLine> lines = new ArrayList<>();
    ElementLine currentLine = new ElementLine( elements.get( 0 ) );
    double currentY = elements.get( 0 ).getY();
    for( int i = 1; i < elements.size(); i++ ) {
      DrawableElement element = elements.get( i );
      // Elements skipped here (non-text ones under textOnly, and rotated ones) join no line and
      // keep their y, but still take part in the final sort. The first element always starts a
      // line.
      if( !textOnly || element.getType() == ElementType.TextWord || element.getType() == ElementType.Text ) {
        if( Math.abs( element.getRotation() ) > 0.01 ) {
          continue;
        }
        if( element.getY() == currentY ) {
          currentLine.addElement( element );
        } else {
          ElementLine newLine = new ElementLine( element );
          currentY = element.getY();
          currentLine.linkTo( newLine );
          lines.add( currentLine );
          currentLine = newLine;
        }
      }
    }
    lines.add( currentLine );

    // Ordered by gap, so first() is the line closest to its successor.
    SortedSet<ElementLine> byGap = new TreeSet<>();
    byGap.addAll( lines );
    ElementLine first = byGap.first();
    boolean mergedAny = false;
    // Each round merges the closest pair until the smallest remaining gap reaches slack.
    while( first.getGap() < slack ) {
      byGap.remove( first.getNext() ); // in order to remove, the gap must be unchanged
      // first is also removed before merging, because the TreeSet finds entries through compareTo,
      // which reads gap and y. mergeWithNext changes both, so first is added back afterwards with
      // its new values.
      byGap.remove( first );
      first.mergeWithNext();
      byGap.add( first );
      first = byGap.first();
      mergedAny = true;
    }
    // Elements are moved only when at least one merge happened.
    if( mergedAny ) {
      for( ElementLine line : byGap ) {
        line.snapToLine( textOnly );
      }
    }
    // The JDK sort may throw IllegalArgumentException when it finds READING_ORDER contradicting
    // itself.
    try {
      Collections.sort( elements, READING_ORDER );
    } catch( IllegalArgumentException e ) {
      Logger.getLogger( "SORTER" ).error( e ); // Cannot do more, so we catch this exception
      // check if we are in debugging mode
      if( "true".equals( System.getProperty( "checkcomparator" ) ) ) {
        checkSortRules( elements );
        throw e;
      }
      // The comparator is not consistent, so we use the fallBackComparator
      Collections.sort( elements, FALLBACK_ORDER );
    }

  }

  /**
   * Logs, at debug level, every pair or triple of elements that breaks antisymmetry, transitivity
   * or consistent equality of READING_ORDER. It loops over all triples, so it takes cubic time in
   * the list size.
   */
  private static <T extends DrawableElement> void checkSortRules( List<T> elements ) {
    // rule 1: compare(x, y) must be the negation of compare(y, x)
    for( int i = 0; i < elements.size(); i++ ) {
      for( int x = 0; x < elements.size(); x++ ) {
        DrawableElement e1 = elements.get( i );
        DrawableElement e2 = elements.get( x );
        if( ( READING_ORDER.compare( e1, e2 ) ) != -(READING_ORDER.compare( e2, e1 )) ) {
          Logger.getLogger( "SORTER" ).debug( "Rule#1 failed for " + e1 + " and " + e2 );
        }
      }
    }
    // rule 2: transitivity, if x > y and y > z hence x > z
    for( int i = 0; i < elements.size(); i++ ) {
      for( int x = 0; x < elements.size(); x++ ) {
        for( int y = 0; y < elements.size(); y++ ) {
          DrawableElement e1 = elements.get( i );
          DrawableElement e2 = elements.get( x );
          DrawableElement e3 = elements.get( y );
          int comp1 = (int)Math.signum( READING_ORDER.compare( e1, e2 ) );
          int comp2 = (int)Math.signum( READING_ORDER.compare( e2, e3 ) );
          int comp3 = (int)Math.signum( READING_ORDER.compare( e1, e3 ) );
          if( comp1 > 0 && comp2 > 0 ) {
            if( comp3 <= 0 ) {
              Logger.getLogger( "SORTER" ).debug( "Rule#2 failed for " + e1 + ", " + e2 + " and " + e3 );
            }
          }
        }
      }
    }
    // rule 3: if x == y then x and y compare the same to any z
    for( int i = 0; i < elements.size(); i++ ) {
      for( int x = 0; x < elements.size(); x++ ) {
        for( int y = 0; y < elements.size(); y++ ) {
          DrawableElement e1 = elements.get( i );
          DrawableElement e2 = elements.get( x );
          DrawableElement e3 = elements.get( y );
          int comp1 = (int)Math.signum( READING_ORDER.compare( e1, e2 ) );
          int comp2 = (int)Math.signum( READING_ORDER.compare( e2, e3 ) );
          int comp3 = (int)Math.signum( READING_ORDER.compare( e1, e3 ) );
          if( comp1 == 0 && comp2 != comp3 ) {
            Logger.getLogger( "SORTER" ).debug( "Rule#3 failed for " + e1 + ", " + e2 + " and " + e3 );
          }
        }
      }
    }
  }

}
