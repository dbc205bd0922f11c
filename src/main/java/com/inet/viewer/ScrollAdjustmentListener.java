/*
 * Reacts to every scroll bar change of the report scroll pane. It starts the scroll idle timer,
 * and in vertical layout, outside a layout pass, it works out the page under the scroll position
 * and fires a CurrentPage change when that page or the view key changes. It then posts a task to
 * the event thread that keeps an active selection rectangle in step with vertical scrolling. Last
 * it runs the scroll pane's view state updater on every change.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ScrollAdjustmentListener implements AdjustmentListener
{
   private int pendingPage;
   private int lastPage;
   private int lastScrollKey;
   final ReportScrollPane scrollPane;

   ScrollAdjustmentListener( ReportScrollPane reportscrollpane )
   {
      scrollPane = reportscrollpane;
   }

   public void adjustmentValueChanged( AdjustmentEvent adjustmentevent )
   {
      if( !scrollPane.scrollIdleTimer.isRunning() )
      {
         scrollPane.scrollIdleTimer.addActionListener( scrollPane.scrollSettleListener );
         scrollPane.scrollIdleTimer.start();
      }
      if( pendingPage != 0 )
      {
         scrollPane.currentPage = pendingPage;
         pendingPage = 0;
      }
      if( scrollPane.isVerticalLayout() && !scrollPane.isLayoutInProgress() )
      {
         int x = scrollPane.getHorizontalScrollBar().getValue();
         int y = scrollPane.getVerticalScrollBar().getValue();
         int pageAtScroll = scrollPane.pageAtScroll( x, y );
         int scrollKey = scrollPane.pageAtViewPosition( x, y );
         long currentTimeMillis = System.currentTimeMillis();
         // lastScrollTime is refreshed only when the page under the scroll position changes, not
         // on every pixel of scrolling.
         if( lastPage != pageAtScroll )
         {
            scrollPane.lastScrollTime = currentTimeMillis;
            lastPage = pageAtScroll;
         }
         int j = scrollPane.currentPage;
         // Example with 2 pages per row, 10 pages and current page 9: 9 + 1 is not below 10, so a
         // change down to page 10 does not count by itself. A change up to a lower page does
         // count, and so does any change of the view key.
         if( lastScrollKey != scrollKey ||
             ((pageAtScroll != j) && ((j + (scrollPane.getPagesPerRow() - 1)) < scrollPane.totalPageCount || pageAtScroll < j)) )
         {
            // programmaticScroll is true only while the CurrentPage event is fired.
            scrollPane.programmaticScroll = true;

            int oldPage = scrollPane.currentPage;
            lastScrollKey = scrollKey;
            scrollPane.currentPage = pageAtScroll;

            scrollPane.getReportViewer().firePropertyChange( "CurrentPage", oldPage,
                  scrollPane.currentPage );
            scrollPane.programmaticScroll = false;
            scrollPane.refreshView();
         }
      }
      SwingUtilities.invokeLater( new Runnable()
      {
         final AdjustmentEvent adjustment;
         final ScrollAdjustmentListener listener;

         public void run()
         {
            // pendingRenderCount holds the vertical value from the previous adjustment. The
            // difference shifts the drag origin, and a synthetic drag to the selection's far
            // corner lets the selection follow the scroll.
            if( scrollPane.selectionRect.width != 0 || scrollPane.selectionRect.height != 0 )
            {
               int diffY = scrollPane.getVerticalScrollBar().getValue() - scrollPane.pendingRenderCount;
               MouseEvent mouseDraggedEvent = new MouseEvent( (Component)adjustment.getSource(), adjustment.getID(), 0L, InputEvent.BUTTON1_MASK,
                     (scrollPane.selectionRect.x + scrollPane.selectionRect.width - scrollPane.getCanvas().getX()),
                     (scrollPane.selectionRect.y + scrollPane.selectionRect.height - scrollPane.getCanvas().getY()), 1, false );

               scrollPane.setDragY( scrollPane.getDragY() - diffY );
               scrollPane.dragListener.mouseDragged( mouseDraggedEvent );
            }
            scrollPane.pendingRenderCount = scrollPane.getVerticalScrollBar().getValue();
         }
         {
            listener = ScrollAdjustmentListener.this;
            adjustment = adjustmentevent;
         }
      } );
      scrollPane.viewStateUpdater.run();
   }
}
