package com.inet.pdfc.normalizers.margin;

import com.inet.pdfc.results.IDifference;
import com.inet.pdfc.results.IPageResult;
import com.inet.pdfc.results.LocationDifference;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.PDFShape;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Finds and eliminates out of box margins in PDF pages by shifting page content.
 *
 */
public class MarginAdjuster {

  /**
   * Finds the page's margin
   *
   * @param page the page
   * @return the point of the left upper corner of the page content
   */
  public Point findMargin( PDFPage page ) {
    // (0, 0) is returned for a null page, a null list or a page with no visible elements.
    final Point result = new Point( 0, 0 );
    //catch trivial cases
    if( (page != null) && (page.getAttachedList() != null) && (page.getAttachedList().getListOfVisibleElements().size() != 0) ) {
      ArrayList<DrawableElement> elements = page.getAttachedList().getListOfVisibleElements();
      // Starting at the page size means a page where every element is skipped reports (width,
      // height).
      int minX = (int)page.getWidth();
      int minY = (int)page.getHeight();
      int width = (int)page.getWidth();
      for( DrawableElement el : elements ) {
        // Clip shapes never affect the margin.
        if( !((el instanceof PDFShape) && ((PDFShape)el).getIsClip()) ) {
          double elX;
          // Elements starting right of the page width are ignored. There is no matching check for
          // y.
          if( (elX = el.getX()) > width ) {
            continue;
          }
          final double elY = el.getY();
          if( elX < 0 || elY < 0 ) {
            Logger.getRootLogger().debug( "found element with negative coordinates, ignoring for margin computation: " + elX + ", " + elY );
            continue;
          }
          // Truncation to int: 12.7 becomes 12.
          minX = (int)Math.min( minX, elX );
          minY = (int)Math.min( minY, elY );
        }
      }
      result.setLocation( minX, minY );
    }
    return result;
  }

  /**
   * Moves the elements of the given page by the given vector. The parameter is the offset that elements are shifted by, i.e. if
   * you give <code>new Point(-10, 20)</code> all elements are shifted by 10 in the x coordinate and by -20 in the y coordinate.
   *
   * @param page the page
   * @param vector the offset
   */
  public void shiftPage( PDFPage page, Point vector ) {
    if( (page != null) && (page.getAttachedList() != null) ) {
      for( DrawableElement ele : page.getAttachedList().getListOfVisibleElements() ) {
        // Subtracts the vector, so an offset of (20, 30) moves an element at (25, 40) to (5, 10).
        ele.setX( ele.getX() - vector.x );
        ele.setY( ele.getY() - vector.y );
      }

      for( IPDFClip clip : page.getAttachedList().getClips() ) {
        Rectangle2D clipRegion = clip.getBounds();
        if( clipRegion != null ) {
          // Clip bounds get the same offset, so they stay in the same coordinates as the shifted
          // elements.
          clipRegion.setRect( clipRegion.getX() - vector.x, clipRegion.getY() - vector.y, clipRegion.getWidth(),
              clipRegion.getHeight() );
        }
      }
    }
  }

  /**
   * Moves the difference rectangles of the result by the vector of the page they lie on.
   *
   * @see #shiftPage(PDFPage, Point)
   * @param result the result
   * @param firstVector the delta of the first page
   * @param secondVector the delta of the second page
   */
  public void shiftResult( IPageResult result, Point firstVector, Point secondVector ) {
    // Adds the vector, the reverse of shiftPage, so rectangles found on shifted pages map back to
    // unshifted coordinates. For example, 5 becomes 25 for an offset of 20.
    if( (result != null) && (result.getDifferences() != null) && (result.getDifferences().size() != 0) ) {
      for( IDifference difference : result.getDifferences() ) {
        Rectangle diffRect = difference.getDifferenceRect();
        if( diffRect != null ) {
          // The rectangle of a difference for the second document lies on the second page; that of a
          // LocationDifference on the first, its second outline on the second.
          Point vector = !(difference instanceof LocationDifference) && (difference.getDocumentTarget() == IDifference.Document.second
              || difference.getDocumentTarget() == IDifference.Document.secondNoPrint) ? secondVector : firstVector;
          diffRect.x += vector.x;
          diffRect.y += vector.y;
        }
        if( difference instanceof LocationDifference ) {
          // Of the second outline, only a LocationDifference's is moved.
          Rectangle outline = ((LocationDifference)difference).getSecondOutline();
          if( outline != null ) {
            outline.x += secondVector.x;
            outline.y += secondVector.y;
          }
        }
      }
    }
  }
}
