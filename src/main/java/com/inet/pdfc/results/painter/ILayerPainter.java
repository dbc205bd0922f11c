package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;

/**
 * Interface of a layer that is under the pdf and overlaps the whole rendered pdf area.
 */
@InternalApi
public interface ILayerPainter {

  /**
   * Called at the start of the painting for every painter. Can be used to initialize the painting.
   * @param left true for left panel, false for right panel
   */
  void notifyPaintStart( boolean left);
  
  /**
   * Called at the end of the painting for every painter. Can be used to dispose the painting.
   * @param left true for left panel, false for right panel
   */
  void notifyPaintDone( boolean left );
  
  
  /**
   * Called for every painted Page during painting.
   * @param left true for left panel, false for right panel
   * @param scale page scale
   * @param page currently painted page
   */
  void notifyPaintPage( boolean left, double scale, int page );
  

  /**
   * Paint PDF layer contents, for every page that is going to be visible, regardless if it is
   * currently displayed on screen.
   * @param g2 Graphics2D to render the layers content. This is already cropped to the visible
   *            area of the screen.
   * @param left <code>true</code> if to left pdf should be rendered, else <code>false</code>
   * @param scale Magnification level
   * @param xLeft this is the windows pixel X at which the left pdf starts
   * @param xTopToBottom this is the windows pixel X at which the left pdf is both centered and of fixed width
   */
  void paintDocumentLayer( Graphics2D g2, boolean left, double scale, int xLeft, int xTopToBottom );

}
