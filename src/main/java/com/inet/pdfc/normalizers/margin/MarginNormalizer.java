package com.inet.pdfc.normalizers.margin;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.normalizers.Normalizer2;
import com.inet.pdfc.results.Difference;
import com.inet.pdfc.results.IPageResult;
import com.sun.pdfview.PDFPage;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

/**
 * Pre- and Post-Normalizer that eliminates margins out of the box and reports them separately in a comparison result.
 * <p>
 * This normalizer works on a pair of pages. It can be used as both a pre- and a post-normalizer. It works in three steps:
 * <ol>
 *   <li>It computes the left upper corner of the region that fills out the page, for each page</li>
 *   <li>It moves the page content so that all pages have the same left upper corner</li>
 *   <li>It adds a difference if the magnitude of the displacement is larger than a given tolerance</li>
 * </ol>
 */
public class MarginNormalizer implements Normalizer2 {

  /**
   * These fields are set only by normalizePages, so normalizeResult must run after it on the same
   * instance.
   */
  private Point firstOffset;
  private Point lastOffset;
  private MarginAdjuster adjuster;
  private PDFPage first;

  public MarginNormalizer() {
  }

  @Override
  public void normalizePages( PDFPage page1, PDFPage page2, IConfiguration config ) {
    adjuster = new MarginAdjuster();
    first = page1;
    firstOffset = adjuster.findMargin( page1 );
    lastOffset = adjuster.findMargin( page2 );
    Logger.getRootLogger().debug( "detected margin difference: " + (lastOffset.x - firstOffset.x) + ", " + (lastOffset.y - firstOffset.y) + " from old to new page." );
    // Each page is shifted by its own offset, so both contents start at (0, 0).
    adjuster.shiftPage( page1, firstOffset );
    adjuster.shiftPage( page2, lastOffset );
  }

  @Override
  public void normalizeResult( IPageResult result, IConfiguration config ) {
    result.setPageOffsets( new Point[]{firstOffset, lastOffset} );

    final int tolerance = config.getInt( PDFCProperty.TOLERANCE_PAGE_LEFTCORNER );
    // Each difference rectangle is mapped back using the offset of the page it lies on.
    adjuster.shiftResult( result, firstOffset, lastOffset );
    // For example, offsets (20, 30) and (25, 30) with tolerance 3 differ by 5 in x, so a
    // difference is added. Equal deltas on both axes up to the tolerance add nothing.
    if( (Math.abs( firstOffset.x - lastOffset.x ) > tolerance) || (Math.abs( firstOffset.y - lastOffset.y ) > tolerance) ) {
      Rectangle targetRect = new Rectangle( -firstOffset.x, -firstOffset.y, firstOffset.x, firstOffset.y ); //remove left margin, left part of top margin
      if( first != null ) {
        // Covers the first page's size, anchored at the negated first offset.
        targetRect = new Rectangle( -firstOffset.x, -firstOffset.y, (int)first.getWidth() - 1, (int)first.getHeight() - 1 );
      }

      result.addDifference( new LeftCornerDifference(
          Messages.getMsg( "reportrunner.diff.leftcorner", firstOffset.x, firstOffset.y, lastOffset.x, lastOffset.y ), targetRect, 0 ) );
    }
  }

  /**
   * Difference reported for a displaced left upper corner of the page content.
   */
  public static class LeftCornerDifference extends Difference {
    /**
     * @param message the message
     * @param rect the area of the difference
     * @param page the page
     */
    public LeftCornerDifference( String message, Rectangle2D rect, int page ) {
      super( message, rect, page );
    }

  }

}
