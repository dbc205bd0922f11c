/*
 * Handles the mouse wheel over the report. Events that are already consumed are ignored, as is any
 * event before the page count is known. With Ctrl held, the wheel zooms one step. In view modes 1
 * and 2, a second wheel turn at the top or bottom edge within 800 ms turns one row of pages.
 * lastWheelTime holds the time of the first edge turn and is reset to zero when the scroll bar is
 * not at an edge.
 */
package com.inet.viewer;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

class WheelScrollListener implements MouseWheelListener
{
   private long lastWheelTime;
   
   final ReportScrollPane scrollPane;
   
   WheelScrollListener( ReportScrollPane scrollPane )
   {
      this.scrollPane = scrollPane;
      lastWheelTime = 0;
   }
   
   public void mouseWheelMoved( MouseWheelEvent e )
   {
      if( e.isConsumed() )
      {
         return;
      }
      if( !scrollPane.isPageCountKnown() )
      {
         return;
      }
      if( (e.getModifiers() & InputEvent.CTRL_MASK) > 0 )
      {
         // Negative units mean the wheel moved up; the result goes to zoomStep as its direction
         // flag.
         scrollPane.zoomStep( e.getUnitsToScroll() < 0 );
         e.consume();
      }
      else if( scrollPane.getViewMode() == 1 || scrollPane.getViewMode() == 2 )
      {
         boolean scrollDown = e.getUnitsToScroll() > 0;
         int currentPos = scrollPane.getVerticalScrollBar().getModel().getValue();
         int visible = scrollPane.getVerticalScrollBar().getModel().getExtent();
         int maximum = scrollPane.getVerticalScrollBar().getModel().getMaximum();
         int minimum = scrollPane.getVerticalScrollBar().getModel().getMinimum();
         long time = System.currentTimeMillis();
         // Example with 10 pages and 2 per row: from current page 8, 8 < 9 holds, so the page
         // moves to 10; from page 9 no later row exists.
         if( scrollDown && (currentPos + visible == maximum) && scrollPane.currentPage < scrollPane.totalPageCount - scrollPane.getPagesPerRow() + 1 )
         {
            // A first turn at the edge only records the time; a second turn within 800 ms flips
            // the page.
            if( time - lastWheelTime < 800 )
            {
               scrollPane.goToPage( scrollPane.currentPage + scrollPane.getPagesPerRow() );
               SwingUtilities.invokeLater( new Runnable()
               {
                  
                  final WheelScrollListener listener;
                  
                  /**
                   * {@inheritDoc}
                   */
                  @Override
                  public void run()
                  {
                     // The scroll to the canvas top is posted after goToPage so that it applies to
                     // the new page's layout.
                     listener.scrollPane.getCanvas().scrollRectToVisible( new Rectangle( 0, 0, 1, 1 ) );
                  }

                  {
                     listener = WheelScrollListener.this;
                  }
               } );
               e.consume();
            }
            else
            {
               lastWheelTime = time;
            }
         }
         else if( !scrollDown && currentPos == minimum && scrollPane.currentPage > scrollPane.getPagesPerRow() )
         {
            // With 2 per row, from page 3 the condition 3 > 2 holds and the page moves to page 1.
            if( time - lastWheelTime < 800 )
            {
               scrollPane.goToPage( scrollPane.currentPage - scrollPane.getPagesPerRow() );
               SwingUtilities.invokeLater( new Runnable()
               {
                  
                  final int maximumValue;
                  
                  final WheelScrollListener listener;
                  
                  /**
                   * {@inheritDoc}
                   */
                  @Override
                  public void run()
                  {
                     // The old scroll maximum is kept in a field, so the view lands at the bottom
                     // of the previous page.
                     listener.scrollPane.getCanvas().scrollRectToVisible( new Rectangle( 0, maximumValue, 1, 1 ) );
                  }

                  {
                     listener = WheelScrollListener.this;
                     maximumValue = maximum;
                  }
               } );
               e.consume();
            }
            else
            {
               lastWheelTime = time;
            }
         }
         else
         {
            // Any turn away from an edge clears the timer, so an edge flip always needs two turns
            // at the edge.
            lastWheelTime = 0L;
         }
      }
   }
}
