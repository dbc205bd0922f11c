package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;

import java.awt.Rectangle;

/**
 * Interface to get document position on the screen
 */
@InternalApi
public interface IViewInfoProvider {

  /**
   * Get the scale the document is shown
   * @return the scale the document is shown
   */
  double getViewScale();
  
  /**
   * Compute information about the page that is currently visible.
   * @param left painted just for the left pdf or the right pdf
   * @return the info about the current view position
   */
  ViewInfo computeCurrentViewPosition( boolean left );

  /**
   * Compute the document page for the current ViewInfo (rely on ViewInfo of the other side...)
   * @param left the flag for which side we compute the information
   * @return the rect with the current document position
   */
  Rectangle computeCurrentDocumentPosition( boolean left );

  /**
   * Get the gap between the pages. Can be negative to get an overlay.
   * @param scale the scale of the pdf
   * @param left the side of the pdf
   * @return the gap between two pages
   */
  int getPageGap( int scale, boolean left );

  /**
   * Update the rectangle
   * @param oldVal the rectangle to update
   * @param left the side of the pdf
   * @return the updated rect
   */
  Rectangle updateMarkerRect( Rectangle oldVal, boolean left );

  /**
   * Get the value to center the page
   * @param hPage the max page
   * @param left flag for pdf
   * @param horizontal if horizontal centered
   * @return the offset
   */
  int getCenterOffset( int hPage, boolean left, boolean horizontal );
  
  /**
   * Current view on a pdf.
   */
  @InternalApi
  public class ViewInfo extends Rectangle {
    /**
     * The inherited Rectangle x, y, width and height are document coordinates. yOffset is the only
     * link to the screen position.
     */
    private int yOffset;
    /**
     * fromPage and toPage are floats, so they can hold values between whole page numbers. The
     * documented range [1, numberOfPage] is not checked here.
     */
    private float fromPage;
    private float toPage;

    
    /**
     * @param x x Position in the document
     * @param y y Position in the document 
     * @param width width of the view
     * @param height height of the view
     * @param yOffset Position on the screen
     * @param fromPage this information is used to allow values that are skipped in values
     * @param toPage this information is used to allow values that are skipped in values
     */
    public ViewInfo( int x, int y, int width, int height, int yOffset, float fromPage, float toPage ) {
      // Rectangle's fields are public and mutable after construction. yOffset, fromPage and toPage
      // can only be set here.
      super( x, y, width, height );
      this.yOffset = yOffset;
      this.fromPage = fromPage;
      this.toPage = toPage;
    }

    /**
     * Offset from the document position to the screen position
     * @return the yOffset
     */
    public int getYOffset() {
      return yOffset;
    }

    /**
     * Get Page that is visible at the top position [1, numberOfPage]
     * @return the fromPage
     */
    public float getFromPage() {
      return fromPage;
    }

    /**
     * Get Page that is visible at the bottom position [1, numberOfPage]
     * @return the toPage
     */
    public float getToPage() {
      return toPage;
    }
  
  }
}
