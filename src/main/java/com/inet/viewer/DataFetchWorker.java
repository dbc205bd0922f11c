/*
 * Runs as a primary task for a report scroll pane, and its cancel path does the stopping. Cancel
 * first sets the stopped and refreshing flags, marks the task canceled and reports a
 * canceled-loading message to the viewer's event listener. It then stops the document, clears the
 * worker queue, interrupts the worker thread and refreshes the view. That stop work gets its own
 * thread when cancel is called on the event dispatch thread, and runs inline otherwise.
 */
package com.inet.viewer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.inet.viewer.messages.Messages;

/**
 * A worker task to load the data for displaying the document.
 */
public class DataFetchWorker extends TaskWorker
{
   
   private ReportScrollPane viewer;
   
   DataFetchWorker( ReportScrollPane viewer, JComponent component )
   {
      super( viewer.getReportViewer(), component, TYPE_PRIMARY );
      this.viewer = viewer;
   }
   
   @Override
   public String getName()
   {
      return "Worker - DataFetcher";
   }
   
   @Override
   public void cancel()
   {
      try
      {
         viewer.setRenderingStopped( true );
         viewer.setRefreshing( false );
         setStatus( STATUS_CANCELED );
         
         @SuppressWarnings("deprecation")
         ReportPanel contextComp = viewer.getReportViewer();
         contextComp.getDocumentManager().getViewerEventListener().onEvent( contextComp, Messages.getMsg( "error.loading.canceled" ), true );
         
         Runnable r = new Runnable()
         {
            
            public void run()
            {
               try
               {
                  viewer.getDocument().stop();
                  getQueue().clear();
                  if( thread != null && thread.isAlive() )
                  {
                     thread.interrupt();
                     // The reference is cleared after the interrupt, so a later cancel skips the
                     // interrupt because of the null check.
                     thread = null;
                  }
                  viewer.refreshView();
               }
               catch( ReportException e )
               {
                  Log2.debug( "progress canceled" );
               }
            }
         };
         // do not block the event dispatch thread while stopping
         if( SwingUtilities.isEventDispatchThread() )
         {
            new Thread( r, "Worker - Cancel Loading" ).start();
         }
         else
         {
            r.run();
         }
         // On the event dispatch thread, the superclass cancel runs right after the stop thread
         // starts, so it can run before the document has stopped.
         super.cancel();
      }
      catch( ReportException e )
      {
         Log2.debug( "progress canceled" );
      }
   }
}
