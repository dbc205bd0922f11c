/*
 * Keeps the report alive in the server cache on each action event by queuing a reset of the
 * document's server cache timeout on the scroll pane's render queue. If the reset throws a
 * ReportException, the failure is logged at debug level and the scroll pane's render timer is
 * stopped instead of retrying.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeepAliveListener
   implements ActionListener
{
   
   final ReportScrollPane scrollPane;
   
   KeepAliveListener( ReportScrollPane scrollPane )
   {
      this.scrollPane = scrollPane;
   }
   
   public void actionPerformed( ActionEvent e )
   {
      scrollPane.renderQueue.enqueue( new Runnable()
      {
         
         final KeepAliveListener listener;
         
         public void run()
         {
            try
            {
               listener.scrollPane.document.resetServerCacheTimeout();
            }
            catch( ReportException re )
            {
               Log2.debug( "Unsuccessful attempt at keeping the report alive in the server cache." );
               listener.scrollPane.renderTimer.stop();
            }
         }
         
         {
            listener = KeepAliveListener.this;
         }
      } );
   }
}
