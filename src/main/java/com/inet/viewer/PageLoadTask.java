/*
 * Loads a report into the scroll pane. It renders page 1 first, then resets the page view cache so
 * that only page 1 is in it, and marks the report ready. Next it renders the current page, renders
 * the visible pages and stops rendering for the rest. Last it queues a task that starts counting
 * pages in the background. Between steps it checks the stopped flag, the canceled flag and the
 * thread's interrupt flag, and returns early when any is set.
 */
package com.inet.viewer;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

class PageLoadTask
   implements Runnable
{
   
   final ReportScrollPane scrollPane;
   
   PageLoadTask( ReportScrollPane scrollPane )
   {
      this.scrollPane = scrollPane;
   }
   
   @Override
   public void run()
   {
      scrollPane.pendingPageViews.clear();
      // The visible views are captured before any content is cleared, so the later loop renders
      // the pages the user was looking at.
      final ArrayList<PageView> activePages = scrollPane.getVisiblePageViews();
      boolean firstPageVisible = scrollPane.findPageView( 1, activePages ) != null;
      // A first page view is a precondition; without one there is nothing to render, so the task
      // fails with an exception.
      if( scrollPane.firstPageView == null )
      {
         throw new IllegalStateException( "First Page is null." );
      }
      if( scrollPane.isLoadingCanceled() )
         return;
      
      PageView firstAccessablePage = scrollPane.firstPageView;
      firstAccessablePage.setRequired( true );
      firstAccessablePage.setContent( null );
      firstAccessablePage.startRendering( scrollPane.isRefreshing() );
      if( scrollPane.isRenderingStopped() || Thread.currentThread().isInterrupted() ||
          scrollPane.isLoadingCanceled() )
         return;
      
      // A current page below 1, for example 0 before anything was loaded, becomes 1 before the
      // CurrentPage event is fired.
      if( scrollPane.currentPage < 1 )
         scrollPane.currentPage = 1;
      
      synchronized( scrollPane.reportViewer.getHost() )
      {
         scrollPane.getReportViewer().firePropertyChange( "CurrentPage", -1, scrollPane.currentPage );
      }
      scrollPane.setTimestamp( 0 );
      
      // Every view except page 1 loses its content, and the cache is rebuilt to hold only page 1,
      // so stale pages from an earlier load are not reused.
      ArrayList<PageView> allPages = scrollPane.getAllPageViews();
      for( int i = 0; i < allPages.size(); i++ )
      {
         PageView pageView = (PageView)allPages.get( i );
         if( pageView != scrollPane.firstPageView )
         {
            pageView.setContent( null );
         }
      }
      scrollPane.pageViewCache.clear();
      scrollPane.getPageViewList().clear();
      Integer pageNo = new Integer( 1 );
      scrollPane.pageViewCache.put( pageNo, scrollPane.firstPageView );
      
      // load parts of the document information that are needed for show
      if( !firstPageVisible )
      {
         try
         {
            // Document information is read from page 1's data only when page 1 was not among the
            // visible views; a failure is logged and ends the task before the report is marked
            // ready.
            InfoReader infoReader = new InfoReader( scrollPane );
            infoReader.data = scrollPane.firstPageView.getPageData();
            infoReader.complete();
         }
         catch( Throwable t )
         {
            Log2.printStackTrace( t );
            return;
         }
      }
      // The old status is read before reportReady and the refreshing flag change, so the
      // LoadingStatus event carries both the old and the new value.
      final int lastStatus = scrollPane.getLoadingStatus();
      scrollPane.reportReady = true;
      scrollPane.setRefreshing( false );
      scrollPane.getReportViewer().firePropertyChange( "LoadingStatus", lastStatus, scrollPane.getLoadingStatus() );
      
      PageView reachedPage;
      if( scrollPane.currentPage > 1 )
      {
         // A visible view for the current page is reused; otherwise a new view is created and
         // cached under its page number.
         reachedPage = scrollPane.findPageView( scrollPane.currentPage, activePages );
         if( reachedPage == null )
         {
            pageNo = new Integer( scrollPane.currentPage );
            reachedPage = new PageView( scrollPane, scrollPane.document, scrollPane.currentPage );
            scrollPane.pageViewCache.put( pageNo, reachedPage );
         }
         if( scrollPane.isLoadingCanceled() )
            return;
         reachedPage.setRequired( true );
         reachedPage.startRendering( false );
         
         if( scrollPane.isRenderingStopped() || Thread.currentThread().isInterrupted() ||
             scrollPane.isLoadingCanceled() )
            return;
      }
      else
      {
         reachedPage = firstAccessablePage;
      }
      SwingUtilities.invokeLater( scrollPane.redrawTask );
      
      for( int i = 0; i < allPages.size(); i++ )
      {
         if( scrollPane.isRenderingStopped() )
            break;
         
         if( scrollPane.isLoadingCanceled() || Thread.currentThread().isInterrupted() )
            return;
         
         PageView pageView = (PageView)allPages.get( i );
         // Views outside 1 to totalPageCount, and the reached page itself, get stopRendering
         // instead of a second render.
         if( pageView.getPageNumber() < 1 || pageView.getPageNumber() > scrollPane.totalPageCount || pageView == reachedPage )
         {
            pageView.stopRendering( false );
            continue;
         }
         if( activePages.contains( pageView ) )
         {
            pageView.setRequired( true );
            pageView.startRendering( false );
            scrollPane.setRefreshing( false );
         }
         else
         {
            pageView.stopRendering( false );
         }
      }
      
      SwingUtilities.invokeLater( scrollPane.redrawTask );
      
      if( scrollPane.isRenderingStopped() || Thread.currentThread().isInterrupted() ||
          scrollPane.isLoadingCanceled() )
         return;
      
      // A finished queue no longer accepts work, so it is replaced by a new queue built for the
      // same component.
      if( scrollPane.renderQueue.isFinished() )
      {
         scrollPane.renderQueue = scrollPane.createRenderQueue( scrollPane.renderQueue.component2 );
      }
      scrollPane.renderQueue.enqueue( new Runnable()
      {
         
         final PageLoadTask task;
         
         public void run()
         {
            // pageCountKnown is reset, with a LoadingStatus event, before the page count loader
            // thread starts; queueWaiter is queued behind this task.
            if( task.scrollPane.pageCountKnown )
            {
               int oldStatus = task.scrollPane.getLoadingStatus();
               task.scrollPane.pageCountKnown = false;
               task.scrollPane.getReportViewer().firePropertyChange( "LoadingStatus", oldStatus,
                     task.scrollPane.getLoadingStatus() );
            }
            new Thread( task.scrollPane.pageCountLoader ).start();
            task.scrollPane.renderQueue.enqueue( task.scrollPane.queueWaiter );
         }
         
         {
            task = PageLoadTask.this;
         }
      } );
   }
}
