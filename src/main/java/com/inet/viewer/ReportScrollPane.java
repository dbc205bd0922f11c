package com.inet.viewer;

import com.inet.report.config2.ViewOption;
import com.inet.report.config2.ViewOptionMap;
import com.inet.viewer.messages.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Scroll pane that lays out the PageViews of one ReportDocument in rows, tracks the current page,
 * applies zoom and view modes, handles panning and text selection with the mouse, and feeds page
 * render tasks to a DataFetchWorker. Most state is read and written on the Swing thread. The
 * render queue, the page count loader and getRenderDataWhenReady may run elsewhere, so they
 * coordinate through renderLock, queueWaiter and the synchronized page cache.
 */
public class ReportScrollPane extends JScrollPane implements PropertyNotifier {

  private static final Color selectionBorderColor = new Color(0f, 0f, 0.2f, 0.4f);

  private static final Color selectionFillColor = new Color(0f, 0f, 0.2f, 0.2f);

  /**
   * parent viewer
   */
  final ReportPanel reportViewer;

  /**
   * True only while the user is being prompted in applyPromptValues.
   */
  private boolean applyingPrompts;

  private final Color backgroundColor;

  /**
   * Cache of the cursors for the different modes.
   */
  private static Cursor[] cursorCache = new Cursor[4];

  /**
   * A list of visible {@link PageView PageViews} while a layout is in progress.
   */
  ArrayList pendingPageViews = new ArrayList<>();

  /**
   * Cache of the created {@link PageView PageViews} by page number.
   */
  Map pageViewCache = new WeakHashMap<>();

  /**
   * The highlighted areas of the pages by page number.
   */
  private Map<Integer, Area> highlightAreas = new HashMap<>();

  /**
   * The render data of the report.
   */
  private ExportInfo renderData;

  /**
   * The current displayed page.
   */
  int currentPage;

  /**
   * The report document shown in this viewer.
   */
  ReportDocument document;

  /**
   * The total page count of the report.
   */
  int totalPageCount = Integer.MAX_VALUE;

  /**
   * Delay of renderTimer, 300000 ms or five minutes.
   */
  private static int scrollTimeoutMillis = 300000;

  /**
   * Number of pages that are visible in the viewer.
   */
  private int visiblePageCount = 1;

  /**
   * The current page viewing mode.
   */
  private int viewMode = 1;

  /**
   * 1 pans the view, 2 selects text, 3 draws a rectangle.
   */
  private int mode = 1;

  /**
   * Fallback base page size and initial display size. The initial pageHeight of 1059 matches its
   * height.
   */
  static final Dimension DEFAULT_PAGE_SIZE = new Dimension( 819, 1059 );

  private int dragStartX;

  private int dragStartY;

  /**
   * The stored prompt values.
   */
  private HashMap promptValues = null;

  private boolean textSelectionMode;

  /**
   * Remembers that control is held.
   */
  private boolean wheelScrollingDisabled;

  /**
   * Collection of {@link PageView PageViews} currently viewable to the end user.  Set as the instance in the center
   * of the JScrollPane.
   */
  private JPanel pageContainer = new JPanel() {
	/**
	 * Paint the selection (if any).
	 * 
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	@Override
    public void paint( Graphics g ) {
      // The selection is painted after the children so it covers the page views.
      super.paint( g );
      paintSelection( g );
    }
  };

  /**
   * The component scrolling the {@link PageView PageViews} around.
   */
  private JPanel canvas = new JPanel();

  /**
   * The selected area in the viewer.
   */
  Rectangle selectionRect = new Rectangle();

  /**
   * If a selection should be highlighted.
   */
  boolean selectionHighlighted = false;

  /**
   * MouseAdapter which listens for dragging of the viewport with the mouse.
   */
  MouseMotionAdapter dragListener = new MouseMotionAdapter() {
    @Override
    public void mouseDragged( MouseEvent e ) {
      // Only the left button drags.
      if( !SwingUtilities.isLeftMouseButton( e ) ) {
        return;
      }
      // The canvas location is added so the coordinates stay in viewport space while the canvas
      // scrolls under the mouse.
      int x = e.getX() + getCanvas().getLocation().x;
      int y = e.getY() + getCanvas().getLocation().y;

      // Panning moves by the change since the last event. The anchor is then reset so each event
      // adds only its own step.
      if( getMode() == 1 ) {
        dragViewport( e, getDragX(), getDragY() );
        setDragX( x );
        setDragY( y );
        ReportScrollPane.this.repaint();
      } else if( getMode() == 3 ) {
        // The rectangle may have a negative size. paintSelection normalizes it.
        int leftX = getDragX();
        int topY = getDragY();
        int width = x - getDragX();
        int height = y - getDragY();
        selectionRect = new Rectangle( leftX, topY, width, height );
        getCanvas().repaint();
      } else if( getMode() == 2 ) {
        int leftX = getDragX();
        int topY = getDragY();
        int width = x - getDragX();
        int height = y - getDragY();
        selectionRect = new Rectangle( leftX, topY, width, height );
        if( width < 0 ) {
          leftX += width;
          width *= -1;
        }
        if( height < 0 ) {
          topY += height;
          height *= -1;
        } else if( height == 0 ) {
          // An Area built from a rectangle of zero height is empty, so a purely horizontal drag
          // would select nothing. The height is raised to one pixel to keep it selecting.
          height = 1;
        }
        Rectangle viewRect = new Rectangle( leftX, topY, width, height );
        // visiblePageCount must be current before it bounds the loop below.
        updateVisiblePageCount();
        ArrayList allPages = getVisiblePageViews();
        // Only the pages from the one at the current scroll position up to visiblePageCount pages
        // later are examined. Selections on pages outside this range are left as they are.
        int start = pageAtViewPosition( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
        for( int pageNo = start; pageNo < start + visiblePageCount; pageNo++ ) {
          // The cache uses weak keys, so a page that is laid out can be missing from it. The views
          // currently in the page container are searched as a fallback.
          PageView pv = (PageView)pageViewCache.get( new Integer( pageNo ) );

          if( pv == null ) {
            for( int index = 0; index < allPages.size(); index++ ) {
              Object temp = allPages.get( index );
              if( ( (PageView)temp ).getPageNumber() == pageNo ) {
                pv = (PageView)temp;
                break;
              }
            }
          }

          // Pages without text content are skipped before their highlight is reset, so they keep
          // whatever highlight they had.
          if( pv == null || pv.getTextContent() == null ) {
            continue;
          }

          // Each examined page loses its previous highlight and selected runs before the
          // intersection test. A page that the drag no longer touches therefore ends up with an
          // empty selection.
          resetHighlight( pageNo );
          pv.getSelectedRuns().clear();

          // Page bounds in viewport coordinates: the page position inside its row panel, plus the
          // row panel position, minus the scroll offset. This is the same space as viewRect.
          int pvLeft = pv.getX() + pv.getParent().getX();
          pvLeft -= getHorizontalScrollBar().getModel().getValue();
          int pvTop = pv.getY() + pv.getParent().getY();
          pvTop -= getVerticalScrollBar().getModel().getValue();
          Rectangle pageView = new Rectangle( pvLeft, pvTop, pv.getWidth(), pv.getHeight() );
          if( !pageView.intersects( viewRect ) ) {
            continue;
          }

          Vector newRuns = pv.getTextContent().runs;
          for( int j = 0; j < newRuns.size(); j++ ) {
            TextRun run = (TextRun)newRuns.get( j );
            // A page's text content can hold runs with another runIndex. Only the runs whose
            // runIndex equals this page are considered.
            if( run.runIndex != pageNo ) {
              continue;
            }
            // Page origin multiplied by the factor 15 that is used throughout for run geometry.
            int offsetX = 15 * ( pv.getX() + pv.getParent().getX() );
            int offsetY = 15 * ( pv.getY() + pv.getParent().getY() );
            Rectangle runBoundaries = new Rectangle();

            TextRun origRun = run;
            // The copy of the run transform has its rotation removed, so getScaleX and getScaleY
            // return the plain scale of the run rather than values mixed with the rotation.
            AffineTransform lineAt = (AffineTransform)run.getTransform().clone();
            lineAt.concatenate( AffineTransform.getRotateInstance( -AffineUtil.getRotationAngle( lineAt ) ) );

            double scaleX = lineAt.getScaleX();
            double scaleY = lineAt.getScaleY();
            double scaleX_fullScale = scaleX * 15.0;
            double scaleY_fullScale = scaleY * 15.0;
            // Outline of the whole run, used only to test whether the dragged rectangle touches
            // the run at all.
            Area highlightShape = new Area( run.getLogicalHighlightShape( 0, origRun.text.length() ) );
            // charStart is used as an angle in degrees and converted to radians, for example 90 to
            // π/2 and 180 to π.
            double rotationAngle = ( (float)origRun.charStart / 180F ) * 3.141592653589793D;

            // Create a transform to transform the run coordinates for translation
            AffineTransform toZero = AffineTransform.getTranslateInstance( run.x * getZoomFactor(), run.y * getZoomFactor() );
            // The run outline is scaled by 15 times the zoom and then moved to the run position
            // times the zoom. Example: at zoom 2, a run at x 100 maps an outline point at x 1 to 1
            // * 30 + 200 = 230.
            toZero.scale( 15f * getZoomFactor(), 15f * getZoomFactor() );
            highlightShape.transform( toZero );

            Rectangle highlightRect = highlightShape.getBounds();

            // Transform so allows selection of text with visible
            // baseline (rotated 90 or 180 degrees)

            if( origRun.charStart != 0 ) {
              // Rotate the shape
              AffineTransform rotationTransform = AffineTransform.getRotateInstance( -rotationAngle, run.x * getZoomFactor()
                  + ( origRun.charStart == 180 ? ( highlightRect.width / 2 ) : 0 ), run.y * getZoomFactor() );

              // Rotated runs are turned back by their charStart angle around the run origin. For
              // 180 degrees the pivot is moved by half the outline width so the mirrored run stays
              // over its own area.
              highlightShape.transform( rotationTransform );
            }
            Rectangle highlightRectMirror = highlightShape.getBounds();

            // find offsets into text line

            int hStart = 0;
            int hEnd = 0;

            // The dragged rectangle is mapped into the same space as the run outline. A point p
            // becomes 15 * (p - canvas location - page origin). Example: p.x 300, canvas x -100,
            // page origin 50 gives 15 * (300 + 100 - 50) = 5250.
            Area selectedArea = new Area( viewRect );

            double d2nConversion = 15.0;

            AffineTransform d2nMap = AffineTransform.getScaleInstance( d2nConversion, d2nConversion );
            double btx = 0;
            double bty = 0;
            btx -= getCanvas().getX();
            bty -= getCanvas().getY();
            btx -= offsetX / d2nConversion;
            bty -= offsetY / d2nConversion;
            d2nMap.translate( btx, bty );

            selectedArea.transform( d2nMap );

            Rectangle tv = selectedArea.getBounds();

            // get current view overlap
            Area tvUse = new Area( tv );
            tvUse.intersect( highlightShape );

            // Runs that the dragged rectangle does not overlap are skipped.
            if( tvUse.isEmpty() ) {
              continue;
            }

            try {
              // unrotate screen coords for run
              {
                // The overlap is turned back by the run's own rotation and by its charStart angle,
                // so that hitTest works in the unrotated layout space of the run.
                double rotationAngleValue = -AffineUtil.getRotationAngle( run.getTransform() ) + ( ( (float)origRun.charStart / 180F ) * 3.141592653589793D );
                AffineTransform t2n = AffineTransform.getRotateInstance( rotationAngleValue, run.x * getZoomFactor() + ( origRun.charStart == 180 ? ( highlightRectMirror.width / 2 ) : 0 ), run.y * getZoomFactor()

                );
                tvUse = new Area( t2n.createTransformedShape( tvUse ) );
              }
              Rectangle2D.Double t = new Rectangle2D.Double();
              t.setRect( tvUse.getBounds2D() );

              // offset to get relative position in run view
              t.x -= run.x * getZoomFactor();
              // The overlap is now relative to the run origin, as hitTest expects.
              t.y -= run.y * getZoomFactor();

              // Dividing by 15 times the run scale, and then by the zoom, turns view units into
              // text layout units. The two corners of the overlap give the first and last
              // character offsets.
              hStart = origRun.hitTest( (float)( ( t.x / scaleX_fullScale ) / getZoomFactor() ), (float)( ( t.y / scaleY_fullScale ) / getZoomFactor() ) );

              hEnd = origRun.hitTest( (float)( ( ( t.x + t.width ) / scaleX_fullScale ) / getZoomFactor() ), (float)( ( ( t.y + t.height ) / scaleY_fullScale ) / getZoomFactor() ) );

              // The outline of only the hit character range gets the same scale, translation and
              // rotation as the full run outline, so the painted highlight lines up with the text.
              Area debugShape = new Area( origRun.getLogicalHighlightShape( hStart, hEnd ) );

              AffineTransform debugTransform = AffineTransform.getTranslateInstance( run.x * getZoomFactor(), run.y * getZoomFactor() );
              debugTransform.scale( 15f * getZoomFactor(), 15f * getZoomFactor() );
              debugShape.transform( debugTransform );

              if( origRun.charStart != 0 ) {
                // Rotate the shape
                AffineTransform rotationTransform = AffineTransform.getRotateInstance( -rotationAngle, run.x * getZoomFactor()
                    + ( origRun.charStart == 180 ? ( highlightRectMirror.width / 2 ) : 0 ), run.y * getZoomFactor() );

                debugShape.transform( rotationTransform );
              }

              int temp = 0;
              // A drag toward the start of the line yields hStart greater than hEnd. They are
              // swapped so the substring below is valid.
              if( hStart > hEnd ) {
                temp = hStart;
                hStart = hEnd;
                hEnd = temp;
              }

              // The selected part becomes its own TextRun with the original layout, a copy of the
              // transform and the original position. getSelectedText later orders these runs by
              // that position.
              TextRun newRun = new TextRun( run.getTextLayout(), (AffineTransform)run.getTransform().clone(), run.x, run.y, run.runIndex, run.text.substring( hStart, hEnd ), origRun.charStart, origRun.getLayoutMode() );
              pv.getSelectedRuns().add( newRun );
              addHighlight( debugShape, pageNo );

            } catch( RuntimeException ex ) {
              // A failing run is logged and skipped, so the other runs and pages are still
              // selected.
              Log2.printStackTrace( ex );
            } catch( Exception ex ) {
              Log2.error( "Text Selection: indexes: " + hStart + "    " + hEnd );
            }
          }
        }
        // The canvas is repainted once, after all pages have been processed.
        getCanvas().repaint();
      }

    }
  };

  /**
   * MouseAdapter which actually listens for Selection events and performs them based on the mouse button, clicks, and
   * location.
   */
  private MouseListener mouseHandler = new SelectionMouseAdapter( this );

  /**
   * Standard zoom values used for the {@link #zoomStep(boolean)} method and the Zoom Combo Box.
   */
  private static final int[] ZOOM_LEVELS = new int[] { 12800, 6400, 3200, 1600, 800, 400, 200, 150, 100, 75, 50, 25, 10, 5, 2, 1 };

  /**
   * MouseAdapter which listens for the MouseWheel.
   */
  private MouseWheelListener wheelHandler = new WheelScrollListener( this );

  int pendingRenderCount = 0;

  /**
   * Flag that indicates that the page count has been set in {@link #pageCountLoader}.
   */
  boolean pageCountKnown;

  /**
   * Runnable that is run when the report is first loaded to get the total page count.
   */
  Runnable pageCountLoader = new Runnable() {
    // Loads the total page count. A count below 1 means rendering is not finished, and
    // Integer.MAX_VALUE is used as the unknown value. A one-page report is switched to mode 1. A
    // prompt-required error applies the prompts and reads the count once more.
    public void run() {
      try {
        int old = totalPageCount;
        try {
          // If rendering was stopped during the call, the result is discarded. The finally block
          // still marks the count as known.
          totalPageCount = document.getPageCount();
          if( isRenderingStopped() ) {
            return;
          }

          if( totalPageCount < 1 ) {
            // report is not finished rendering yet
            totalPageCount = Integer.MAX_VALUE;
          }

          // if only one page, then change layout mode to single page
          if( totalPageCount == 1 && getViewMode() != 1 ) {
            setViewMode( 1 );
          }

          getReportViewer().firePropertyChange( "TotalPageCount", old, totalPageCount );
        } catch( ReportException pe ) {
          if( !pe.isPromptRequired() ) {
            // Errors other than prompt requests go to the outer handler.
            throw pe;
          }
          Parameter[] prompts = pe.getPrompts();
          if( prompts != null ) {
            applyPromptValues( prompts );

            // Canceling the prompt makes applyPromptValues throw. The outer handler catches it,
            // and handleError returns early because rendering was stopped.
            if( isRenderingStopped() ) {
              return;
            }
            totalPageCount = document.getPageCount();
            getReportViewer().firePropertyChange( "TotalPageCount", old, totalPageCount );
          }
        }

        // The refresh runs on the Swing thread.
        SwingUtilities.invokeLater( pageRefreshTask );
        getReportViewer().setPageLimitExceeded( document.isPageLimitExceeded() );

        getReportViewer().firePropertyChange( "TotalPageCount", old, totalPageCount );
      } catch( ReportException e ) {
        // Messages about interruption or stopped rendering count as cancellation and are only
        // logged at debug level.
        if( e.getMessage().indexOf( "interrupted" ) != -1 || e.getMessage().indexOf( "Rendering was stopped" ) != -1 ) {
          Log2.debug( "GetPageCount interrupted" );
        } else {
          Log2.error( e.getMessage() );
          if( !isLoadingCanceled() ) {
            handleError( e );
          }
        }
      } catch( Exception e ) {
        Log2.error( e.getMessage() );
      } finally {
        // The status is read before pageCountKnown is set, so the event carries both the old and
        // the new status. This also happens on failure.
        int oldLoadingStatus = getLoadingStatus();
        pageCountKnown = true;
        getReportViewer().firePropertyChange( "LoadingStatus", oldLoadingStatus, getLoadingStatus() );
      }
    }
  };

  /**
   * If the reporting loading is being canceled by request from another class/object/whatever.
   */
  private boolean loadingCanceled;

  /**
   * Flag that indicates that no more renders should be performed soon.
   */
  private boolean renderingStopped;

  /**
   * Flag that indicates that the report is being refreshed.
   */
  private boolean refreshing;

  /**
   * Runnable command for callback of the PageViews painting Swing Thread for refreshing the view.
   */
  private final Runnable pageRefreshTask = new Runnable() {
    public void run() {
      refreshView();
    }
  };

  /**
   * Rendering thread callback which redraws the pages.
   */
  final Runnable redrawTask = new Runnable() {
    public void run() {
      redrawPages( false );
    }
  };

  /**
   * Runnable command for callback of the PageViews painting Swing Thread for flipping the page.
   */
  private Runnable currentPageUpdater = new Runnable() {
    public void run() {
      int old = currentPage;
      currentPage = pageAtScroll( getHorizontalScrollBar().getValue(), getVerticalScrollBar().getValue() );
      if( currentPage != old ) {
        getReportViewer().firePropertyChange( "CurrentPage", old, currentPage );
      }
    }
  };

  /**
   * Flag that indicates that the report is ready to be drawn.
   */
  boolean reportReady;

  /**
   * The {@link PageView} for the first page.
   */
  PageView firstPageView;

  /**
   * Task that loads the page count of the report.
   */
  private final Runnable pageTask = new PageLoadTask( this );

  /**
   * Dummy command used to keep the rendering thread from dying
   */
  final Runnable queueWaiter = new Runnable() {
    // Keeps the render worker busy while the page count is unknown. It re-enqueues itself, waiting
    // up to one second when the queue is empty. setRenderingStopped notifies this object to end
    // the wait. An interrupt ends the loop.
    public void run() {
      if( !pageCountKnown ) {
        try {
          if( renderQueue.getQueue().size() == 0 ) {
            synchronized( this ) {
              wait( 1000 );
            }
          }
          // see if the rendering thread was stopped, if not, continue
          if( !renderingStopped ) {
            renderQueue.enqueue( queueWaiter );
          }
        } catch( InterruptedException ie ) {
        }
      }
    }
  };

  /**
   * false if scrolling occurred because of real user action
   */
  boolean programmaticScroll;

  /**
   * A layout effort is in progress. Set in {@link #redrawPages(boolean)}, reset in {@link #applyLayoutChanges()}.
   */
  private boolean layoutInProgress = false;

  /**
   * Worker that executes the data fetching tasks.
   */
  DataFetchWorker renderQueue;

  /**
   * Worker that executes the painting tasks.
   */
  private TaskWorker paintWorker;

  /**
   * Flag that the view is currently being updated.
   */
  private boolean viewUpdating;

  /**
   * Flag that indicates redrawing is in progress.
   */
  private boolean redrawing = false;

  /**
   * Number of pages to show per row in multi column mode.
   */
  private int pagesPerRow = 2;

  /**
   * The height of a PageView.
   */
  private int pageHeight = 1059;

  /**
   * Cached value of the overall content height for the entire document.
   */
  private int maxContentHeight = Integer.MAX_VALUE;

  /**
   * The gap between the pages.
   */
  private double pageGap = 8.0;

  /**
   * Current zoom factor.
   */
  private float zoomFactor = 1.0f;

  /**
   * The target bounds where the view port will be put.
   */
  private Rectangle scrollTarget = null;

  /**
   * The page size used on the server side to render the report without zooming.
   */
  private Dimension basePageSize = DEFAULT_PAGE_SIZE;

  /**
   * The page size after zooming on the server side.
   */
  private Dimension scaledPageSize = null;

  /**
   * The page size on the client side ({@link #scaledPageSize} + border).
   */
  private Dimension displayPageSize = basePageSize;

  /**
   * Flag that is set while a zoom factor change is notified.
   */
  private boolean zoomNotifying;

  /**
   * Object lock utilized by {@link #setZoomFactor(float)} to keep multiple threads from doing multiple zooms at the
   * same time.
   */
  private Object zoomLock = new Object();

  /**
   * The current automatic zoom type.
   */
  private int autoZoomType;

  /**
   * Flag that indicates an autozooming operation is in progress.
   */
  private boolean autoZooming = false;

  /**
   * Runnable used to update the viewer toolbars to activate/deactivate items.
   */
  Runnable viewStateUpdater = new Runnable() {
    public void run() {
      int oldPageCount = 0;
      boolean newState = atEndOfReport;
      boolean oldState = newState;
      newState = updateEndOfReportState();
      if( oldState != newState ) {
        getReportViewer().firePropertyChange( "ViewIsAtEndOfReport", oldState, newState );
        atEndOfReport = newState;
      }
    }
  };

  /**
   * The first item in the selection that was made
   */
  private int selectionStart = -2;

  /**
   * The last item in the selection that was made
   */
  private int selectionEnd = -2;

  /**
   * The x coord of the first item in the selection that was made
   */
  private float selectionX = -2;

  /**
   * The y coord of the first item in the selection that was made
   */
  private float selectionY = -2;

  /**
   * The current selected tree node used in identifying re-selections in the tree
   */
  private GroupTreeNode currentSelection;

  /**
   * ComponentAdapter which listens for changes in component size so it can perform the appropriate zoom
   * level change.
   */
  private ComponentAdapter resizeListener = new ComponentAdapter() {
    @Override
    public void componentResized( ComponentEvent e ) {
      // A resize applies auto zoom again. An unknown type is ignored here.
      try {
        setAutoZoomType( autoZoomType );
      } catch( ReportException re ) {
        // ok to ignore
      }
      refreshView();
    }
  };

  /**
   * The last time (in milliseconds) when the scroll was changed. Used by the {@link #scrollSettleListener}.
   */
  long lastScrollTime;

  /**
   * Timer listener to check if the scroll is idle.
   */
  ActionListener scrollSettleListener = new ActionListener() {
    public void actionPerformed( ActionEvent evt ) {
      // Refreshes once after 150 ms without scrolling. The listener then removes itself.
      if( (System.currentTimeMillis() - lastScrollTime) > 150 ) {
        SwingUtilities.invokeLater( pageRefreshTask ); // refreshPages
        scrollIdleTimer.stop();
        scrollIdleTimer.removeActionListener( this );
      }
    }
  };

  /**
   * Timer listener used to keep task loop alive.
   */
  private ActionListener timerListener = new KeepAliveListener( this );

  /**
   * AdjustmentListener that updates the current page whenever the JViewPort horizontal view position is changed.
   */
  private AdjustmentListener horizontalScrollListener = new AdjustmentListener() {
    public void adjustmentValueChanged( final AdjustmentEvent e ) {
      // Only for user scrolls in multi-column modes. The flag around the event keeps the
      // listeners' own scrolling from re-entering.
      if( getPagesPerRow() > 1 && !isLayoutInProgress() && !programmaticScroll ) {
        int hVal = getHorizontalScrollBar().getValue();
        int vVal = getVerticalScrollBar().getValue();
        int newPage = pageAtScroll( hVal, vVal );

        programmaticScroll = true;

        int tempCurrentPage = currentPage;
        currentPage = newPage;
        getReportViewer().firePropertyChange( "CurrentPage", tempCurrentPage, currentPage );
        programmaticScroll = false;
        refreshView();
      }

    }
  };

  /**
   * Flag that indicates that the view is at the end of the report.
   */
  private boolean atEndOfReport;

  /**
   * Timer which runs the {@link #scrollSettleListener} callback used to stop scrolling.
   */
  final Timer scrollIdleTimer = new Timer( 150, null );

  /**
   * Timer that keeps the render thread alive.
   */
  final Timer renderTimer = new Timer( scrollTimeoutMillis, null );

  /**
   * AdjustmentListener for the vertical scroll bar.
   */
  private AdjustmentListener verticalScrollListener = new ScrollAdjustmentListener( this );

  /**
   * The KeyStroke to use with the copy action.
   */
  private static final KeyStroke copyKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_C, Log2.getMenuShortcutKeyMask() );

  /**
   * The AbstractAction to the call @see{@link #copySelection()}
   */
  private AbstractAction copyAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      copySelection();
    }
  };

  /**
   * The KeyStroke to use with the zoom out action.
   */
  private static final KeyStroke zoomOutKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, Log2.getMenuShortcutKeyMask() );

  private static final KeyStroke zoomOutMinusKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, Log2.getMenuShortcutKeyMask() );

  /**
   * The AbstractAction to the call @see{@link #zoomStep(boolean)}
   */
  private AbstractAction zoomOutAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      try {
        zoomStep( false );
      } catch( ReportException re ) {
        Log2.debug( re.toString() + " - zoomOut Keystroke" );
      }
    }
  };

  /**
   * The KeyStroke to use with the zoom in numpad action.
   */
  private static final KeyStroke zoomInNumpadKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ADD, Log2.getMenuShortcutKeyMask() );

  /**
   * The KeyStroke to use with the zoom in plus key action.
   */
  private static final KeyStroke zoomInPlusKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, Log2.getMenuShortcutKeyMask() );

  /**
   * The AbstractAction to the call @see{@link #zoomStep(boolean)}
   */
  private AbstractAction zoomInAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      try {
        zoomStep( true );
      } catch( ReportException re ) {
        Log2.debug( re.toString() + " - zoomIn Keystroke" );
      }
    }
  };

  /**
   * The KeyStroke to use with the first page action.
   */
  private static final KeyStroke firstPageKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_HOME, Log2.getMenuShortcutKeyMask() );

  /**
   * The AbstractAction to the call @see{@link #goToPage(int)}
   */
  private AbstractAction firstPageAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      goToPage( 1 );
    }
  };

  /**
   * The KeyStroke to use with the last page action.
   */
  private static final KeyStroke lastPageKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_END, Log2.getMenuShortcutKeyMask() );

  /**
   * The AbstractAction to the call @see{@link #goToLastPage()}
   */
  private AbstractAction lastPageAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      goToLastPage();
    }
  };

  /**
   * The KeyStroke to use with the page down action.
   */
  private static final KeyStroke pageDownKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 );

  /**
   * The AbstractAction to scroll one block down or to go to the next page.
   */
  private AbstractAction pageDownAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      // The bindings also fire when focus is elsewhere in the window, so only the host's current
      // viewer reacts.
      if( getReportViewer().getHost().getCurrentViewer() == getReportViewer() ) {
        JScrollBar vScrollBar = getVerticalScrollBar();

        // In page modes, at the bottom of the page the view moves to the next page and to its top.
        // Otherwise it scrolls one block.
        if( !isVerticalLayout() && currentPage != totalPageCount && vScrollBar.getModel().getValue() + vScrollBar.getModel().getExtent() == vScrollBar.getModel()
            .getMaximum() ) {
          nextPage();
          vScrollBar.getModel().setValue( 0 );
        } else {
          vScrollBar.getModel().setValue( vScrollBar.getModel().getValue() + vScrollBar.getBlockIncrement( 1 ) );
        }

      }
    }
  };

  /**
   * The KeyStroke to use with the page up action.
   */
  private static final KeyStroke pageUpKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 );

  /**
   * The AbstractAction to scroll one block up or to go to the previous page.
   */
  private AbstractAction pageUpAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      if( getReportViewer().getHost().getCurrentViewer() == getReportViewer() ) {
        JScrollBar vScrollBar = getVerticalScrollBar();

        // In page modes, at the top of the page the view moves to the previous page and to its
        // bottom.
        if( !isVerticalLayout() && currentPage != 1 && vScrollBar.getModel().getValue() == 0 ) {
          previousPage();
          vScrollBar.getModel().setValue( vScrollBar.getModel().getMaximum() - vScrollBar.getModel().getExtent() );
        } else {
          vScrollBar.getModel().setValue( vScrollBar.getModel().getValue() - vScrollBar.getBlockIncrement( -1 ) );
        }

      }
    }
  };

  /**
   * The KeyStroke to use with the down action.
   */
  private static final KeyStroke downKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );

  /**
   * The AbstractAction to scroll down.
   */
  private AbstractAction downAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      if( getReportViewer().getHost().getCurrentViewer() == getReportViewer() ) {
        JScrollBar vScrollBar = getVerticalScrollBar();
        vScrollBar.getModel().setValue( vScrollBar.getModel().getValue() + vScrollBar.getUnitIncrement() );
      }
    }
  };

  /**
   * The KeyStroke to use with the up action.
   */
  private static final KeyStroke upKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );

  /**
   * The AbstractAction to scroll up.
   */
  private AbstractAction upAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      if( getReportViewer().getHost().getCurrentViewer() == getReportViewer() ) {
        JScrollBar vScrollBar = getVerticalScrollBar();
        vScrollBar.getModel().setValue( vScrollBar.getModel().getValue() - vScrollBar.getUnitIncrement( -1 ) );
      }
    }
  };

  /**
   * The KeyStroke to use with the right action.
   */
  private static final KeyStroke rightKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 );

  /**
   * The AbstractAction to scroll right.
   */
  private AbstractAction rightAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      if( getReportViewer().getHost().getCurrentViewer() == getReportViewer() ) {
        JScrollBar hScrollBar = getHorizontalScrollBar();
        hScrollBar.getModel().setValue( hScrollBar.getModel().getValue() + hScrollBar.getUnitIncrement() );
      }
    }
  };

  /**
   * The KeyStroke to use with the left action.
   */
  private static final KeyStroke leftKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 );

  /**
   * The AbstractAction to scroll left.
   */
  private AbstractAction leftAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      if( getReportViewer().getHost().getCurrentViewer() == getReportViewer() ) {
        JScrollBar hScrollBar = getHorizontalScrollBar();
        hScrollBar.getModel().setValue( hScrollBar.getModel().getValue() - hScrollBar.getUnitIncrement( -1 ) );
      }
    }
  };

  /**
   * The KeyStroke to use with the ctrld action.
   */
  private static final KeyStroke ctrlPressedKeyStroke = KeyStroke.getKeyStroke( "control pressed CONTROL" );

  /**
   * The AbstractAction that disables the wheel scrolling while control is pressed.
   */
  private AbstractAction ctrlPressedAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      // The flag stops setTextSelectionMode from turning wheel scrolling back on while control is
      // held.
      setWheelScrollingEnabled( false );
      wheelScrollingDisabled = true;
    }
  };

  /**
   * The KeyStroke to use with the ctrl_up action.
   */
  private static final KeyStroke ctrlReleasedKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_CONTROL, 0, true );

  /**
   * The AbstractAction that enables the wheel scrolling when control is released.
   */
  private AbstractAction ctrlReleasedAction = new AbstractAction() {
    public void actionPerformed( ActionEvent e ) {
      setWheelScrollingEnabled( true );
      wheelScrollingDisabled = false;
    }
  };

  /**
   * True if copying is allowed for this viewer
   */
  private boolean copyEnabled;

  /**
   * True if hyperlinks are enabled for this viewer.
   */
  private boolean hyperlinksEnabled;

  /**
   * Lock object for retrieving {@link #renderData}. Set when render data is set.
   */
  private final Object renderLock = new Object();

  /**
   * Default background color which can be overridden by {@link ReportScrollPane#backgroundColor}.
   */
  private static final Color DEFAULT_BACKGROUND = Color.LIGHT_GRAY;

  /**
   * The selected text is painted with a semi transparent color.
   */
  private static final Color selectionHighlightColor = new Color( 0f, 0f, 0f, 0.6f );

  private ArrayList pageViewList = new ArrayList();

  private long timestamp;

  /**
   * If highlighting of search text is enabled.
   */
  private boolean highlightingEnabled = true;

  /**
   * ImageFilter used to turn the orientation portions of the cursors transparent.
   */
  private static ImageFilter cursorFilter = new RGBImageFilter() {
    // Reports a 32x32 image, so the cursor image has a fixed size whatever the icon size.
    @Override
    public void setDimensions( int w, int h ) {
      super.setDimensions( 32, 32 );
    }

    // Pixels in the top-left 17x17 area are kept. Elsewhere rgb & 0xFF clears the alpha byte,
    // making the pixel fully transparent. Example: 0xFF336699 becomes 0x00000099.
    @Override
    public int filterRGB( int x, int y, int rgb ) {
      // only show bitmap in upper-left 16x16 section
      return ( x <= 16 && y <= 16 ) ? rgb : rgb & 0xFF;
    }
  };

  /**
   * The viewer host's viewer options.
   */
  private final ViewOptionMap settings;

  /**
   * Listener for viewer errors.
   */
  private final ViewerListener errorHandler;

  /**
   * @param reportPanel
   * @param settings
   * @param errorHandler
   */
  ReportScrollPane( ReportPanel reportPanel, ViewOptionMap settings, ViewerListener errorHandler ) {
    super();
    // Mode cursors set on the pane do not show over the scroll bars.
    getHorizontalScrollBar().setCursor( Cursor.getDefaultCursor() );
    getVerticalScrollBar().setCursor( Cursor.getDefaultCursor() );
    this.reportViewer = reportPanel;
    this.settings = settings;
    this.errorHandler = errorHandler;

    // The UIManager key Viewer.scrollPaneBackground overrides the default light gray.
    Color background = UIManager.getColor( "Viewer.scrollPaneBackground" );
    if( background != null ) {
      backgroundColor = background;
    } else {
      backgroundColor = DEFAULT_BACKGROUND;
    }

    // redrawPages returns early until reportReady is set, so the deferred redraw that setViewMode
    // schedules does nothing here.
    applySettings();

    setViewportView( getCanvas() );
    setMinimumSize( new Dimension( 30, 30 ) );
  }

  private void applySettings() {
    if( settings == null ) {
      return;
    }
    // View modes: double page 2, single continuous 4, double continuous 8, others 1.
    // isVerticalLayout checks for 4 and 8, isMultiColumn for 2 and 8.
    ViewOption option = settings.getOption( ViewOption.viewModeKey );
    if( option == ViewOption.doublePage ) {
      setViewMode( 2 );
    } else if( option == ViewOption.singlePageContinuous ) {
      setViewMode( 4 );
    } else if( option == ViewOption.doublePageContinuous ) {
      setViewMode( 8 );
    } else {
      setViewMode( 1 );
    }
    // Auto zoom types: page width 1, page height 2, whole page 3, none 0.
    option = settings.getOption( ViewOption.zoomKey );
    if( option == ViewOption.pageWidth ) {
      setAutoZoomType( 1 );
    } else if( option == ViewOption.pageHeight ) {
      setAutoZoomType( 2 );
    } else if( option == ViewOption.wholePage ) {
      setAutoZoomType( 3 );
    } else {
      setAutoZoomType( 0 );
    }
  }

  /**
   * Zoom one standard zoom level in or out.
   */
  void zoomStep( boolean zoomIn ) {
    // ZOOM_LEVELS is in descending percent, so the loop stops at the first level at or below the
    // current zoom. The last index is always accepted. Example: at 120%, the loop stops at 100.
    // Zoom in then gives 150, and zoom out stays at 100 because 120 is not an exact match. At
    // exactly 100%, zoom out gives 75.
    for( int i = 0; i < ZOOM_LEVELS.length; i++ ) {
      if( i < ZOOM_LEVELS.length - 1 && zoomFactor * 100 < ZOOM_LEVELS[i] ) {
        continue;
      }

      // The float comparison uses a tolerance of 0.0001 so that factors such as 0.75 still count
      // as exact levels.
      i = zoomIn ? i - 1 : Math.abs( zoomFactor * 100 - ZOOM_LEVELS[i] ) < 0.0001f ? i + 1 : i;
      // Clamping keeps the index inside the table at 12800 and 1, which match the range 0.01 to
      // 128 that setZoomFactor enforces.
      i = i < 0 ? 0 : i >= ZOOM_LEVELS.length ? ZOOM_LEVELS.length - 1 : i;
      setZoomFactor( ZOOM_LEVELS[i] / 100f );
      return;
    }
  }

  /**
   * Draw the selected rectangle
   */
  private void paintSelection( Graphics g ) {
    // Negative sizes from dragging up or left are normalized. The rectangle is kept in viewport
    // coordinates, and subtracting the canvas location moves it into canvas coordinates.
    int x = selectionRect.x;
    int y = selectionRect.y;
    int width = selectionRect.width;
    int height = selectionRect.height;
    if( width < 0 ) {
      x += width;
      width *= -1;
    }
    if( height < 0 ) {
      y += height;
      height *= -1;
    }
    if( selectionHighlighted ) {
      g.setColor( selectionHighlightColor );
    } else {
      // Mode 3 draws only an outline. Other modes fill and then draw the border.
      if( getMode() == 3 ) {
        g.setColor( selectionBorderColor );
        g.drawRect( x - getCanvas().getX(), y - getCanvas().getY(), width, height );
        return;
      } else {
        g.setColor( selectionFillColor );
      }
    }
    g.fillRect( x - getCanvas().getX(), y - getCanvas().getY(), width, height );
    g.setColor( selectionBorderColor );
    g.drawRect( x - getCanvas().getX(), y - getCanvas().getY(), width, height );
  }

  /**
   * Attach to the given {@link ReportDocument}.
   */
  void attachDocument( ReportDocument docHandler ) {
    // The cache is wrapped before any worker exists, so every later access goes through the
    // synchronized view. Underneath it is still weakly keyed, so entries can disappear once their
    // Integer keys are unreferenced.
    pageViewCache = Collections.synchronizedMap( pageViewCache );
    setRequestFocusEnabled( true );
    // Keys are bound in both maps so they work whether focus is in the viewer or elsewhere in the
    // window. Copy is bound only for the ancestor map.
    InputMap when_in_focused_window = getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
    InputMap when_ancestor_of_focused_component = getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

    when_in_focused_window.put( zoomInNumpadKeyStroke, "zoomIn" );
    when_in_focused_window.put( zoomInPlusKeyStroke, "zoomIn" );

    when_ancestor_of_focused_component.put( zoomInNumpadKeyStroke, "zoomIn" );
    when_ancestor_of_focused_component.put( zoomInPlusKeyStroke, "zoomIn" );

    getActionMap().put( "zoomIn", zoomInAction );

    when_in_focused_window.put( zoomOutKeyStroke, "zoomOut" );
    when_in_focused_window.put( zoomOutMinusKeyStroke, "zoomOut" );

    when_ancestor_of_focused_component.put( zoomOutKeyStroke, "zoomOut" );
    when_ancestor_of_focused_component.put( zoomOutMinusKeyStroke, "zoomOut" );

    getActionMap().put( "zoomOut", zoomOutAction );

    when_in_focused_window.put( lastPageKeyStroke, "goToEnd" );

    when_ancestor_of_focused_component.put( lastPageKeyStroke, "goToEnd" );

    getActionMap().put( "goToEnd", lastPageAction );

    when_in_focused_window.put( firstPageKeyStroke, "goToFirst" );

    when_ancestor_of_focused_component.put( firstPageKeyStroke, "goToFirst" );

    getActionMap().put( "goToFirst", firstPageAction );

    when_in_focused_window.put( pageDownKeyStroke, "pageDown" );

    when_ancestor_of_focused_component.put( pageDownKeyStroke, "pageDown" );

    getActionMap().put( "pageDown", pageDownAction );

    when_in_focused_window.put( pageUpKeyStroke, "pageUp" );

    when_ancestor_of_focused_component.put( pageUpKeyStroke, "pageUp" );

    getActionMap().put( "pageUp", pageUpAction );

    when_in_focused_window.put( downKeyStroke, "down" );

    when_ancestor_of_focused_component.put( downKeyStroke, "down" );

    getActionMap().put( "down", downAction );

    when_in_focused_window.put( upKeyStroke, "up" );

    when_ancestor_of_focused_component.put( upKeyStroke, "up" );

    getActionMap().put( "up", upAction );

    when_in_focused_window.put( rightKeyStroke, "right" );

    when_ancestor_of_focused_component.put( rightKeyStroke, "right" );

    getActionMap().put( "right", rightAction );

    when_in_focused_window.put( leftKeyStroke, "left" );

    when_ancestor_of_focused_component.put( leftKeyStroke, "left" );

    getActionMap().put( "left", leftAction );

    when_in_focused_window.put( ctrlPressedKeyStroke, "ctrld" );

    when_ancestor_of_focused_component.put( ctrlPressedKeyStroke, "ctrld" );

    getActionMap().put( "ctrld", ctrlPressedAction );

    when_in_focused_window.put( ctrlReleasedKeyStroke, "ctrl_up" );

    when_ancestor_of_focused_component.put( ctrlReleasedKeyStroke, "ctrl_up" );

    getActionMap().put( "ctrl_up", ctrlReleasedAction );

    when_ancestor_of_focused_component.put( copyKeyStroke, "copy" );

    getActionMap().put( "copy", copyAction );

    // register report document
    this.document = docHandler;

    // register painter worker
    setPaintWorker( createPaintWorker( getReportViewer(), getReportViewer() ) );

    // create a DataFetchWorker to execute render tasks
    renderQueue = createRenderQueue( getReportViewer() );

    // A cancel flag left over from an earlier load is cleared before loading again.
    if( docHandler instanceof RemoteReportData ) {
      ( (RemoteReportData)docHandler ).clearCancel();
    }

    // create the first page view
    firstPageView = new PageView( this, docHandler, 1 );

    // reload needs renderQueue, so the queue must be created first.
    reload();

    // create page container and the JScrollPane JViewport
    pageContainer.setBackground( backgroundColor );
    pageContainer.setLayout( new javax.swing.BoxLayout( pageContainer, 3 ) );
    getCanvas().setLayout( new BorderLayout() );
    getCanvas().add( pageContainer, BorderLayout.CENTER );

    // 11 is also the step that setTextSelectionMode restores.
    getVerticalScrollBar().setUnitIncrement( 11 );
    getHorizontalScrollBar().setUnitIncrement( 11 );

    // start the timer needed to keep the rendering thread alive
    renderTimer.addActionListener( timerListener );
    // Restarted by refresh and register if stopped.
    renderTimer.start();
  }

  /**
   * Find which page is under the current scroll point.
   *
   * @return page number that was scrolled to on the current layout
   */
  int pageAtScroll( int scrollX, int scrollY ) {
    // slideX is the horizontal center of the viewport. It picks the column in multi-column modes.
    int newPage;
    double slideX;

    slideX = scrollX + viewport.getWidth() / 2;

    if( isVerticalLayout() ) {
      int firstVisible = pageAtViewPosition( scrollX, scrollY );
      int rowCount = getVisibleRowCount();
      int maxVisible = 0;
      int largestRow = 0;
      int topRow = firstVisible;

      // In continuous layout, the row with the most visible pixels wins. A row that is fully
      // visible is taken at once.
      for( int visible, i = 0; i < rowCount; i++ ) {
        int top = rowOffsetOf( topRow );

        int visibleTop = Math.max( top, scrollY );
        visible = Math.min( top + pageHeight + (int)( pageGap / 2 ), scrollY + viewport.getHeight() ) - visibleTop;

        // this row is fully visible, so just scroll directly to the top of this row
        if( visible == pageHeight ) {
          largestRow = i;
          break;
        }

        // compare visibility of this row with max row visibility
        if( visible > maxVisible ) {
          maxVisible = visible;
          largestRow = i;
        }

        topRow += getPagesPerRow();
      }

      // find out which may be the most relevant first page (in the row)
      newPage = ( rowOfPage( firstVisible ) + largestRow + 1 ) * getPagesPerRow() - ( getPagesPerRow() - 1 );

      // newPage above is the first page of the chosen row: (row + 1) * ppr - (ppr - 1). Example
      // with 2 per row and row 3: 4 * 2 - 1 = 7. Inside the row, the column is the viewport center
      // divided by page width plus half a gap.
      if( getPagesPerRow() > 1 && scrollX > 0 ) {
        // determine if there are sub-rows in this row
        int row = (int)( slideX / ( getDisplayPageSize().width + (int)( pageGap / 2 ) ) );
        newPage += Math.min( row, getPagesPerRow() - 1 );
      }

      // keep page in valid bounds
      if( newPage > totalPageCount && totalPageCount != -1 ) {
        newPage = totalPageCount;
      }
    } else {
      newPage = currentPage;

      if( getPagesPerRow() > 1 ) {
        // two page mode
        newPage -= ( currentPage - 1 ) % getPagesPerRow();

        if( getHorizontalScrollBar().isVisible() ) {
          newPage = (int)( newPage + slideX / ( getDisplayPageSize().width + (int)( pageGap / 2 ) ) );
        }
      }
    }

    // keep page in valid bounds
    if( newPage < 1 ) {
      newPage = 1;
    }
    if( newPage > totalPageCount ) {
      newPage = totalPageCount;
    }

    return newPage;
  }

  /**
   * Return the row of a page.
   */
  private int rowOfPage( int page ) {
    int ppr = getPagesPerRow();

    if( ppr == 1 ) {
      return page - 1;
    }
    return ( page - 1 ) / ppr;
  }

  /**
   * Calculate the page number at the given in view position. If this ScrollPane is not in vertical layout, then the
   * current page is used as base.
   *
   * @param x view x position
   * @param y view y position
   * @return page which is visible at the given view position.
   */
  int pageAtViewPosition( int x, int y ) {
    int newPage;

    // Row pitch is page height plus gap. Example with pageHeight 1059, gap 8 and y 2200: 2200 /
    // 1067 = 2, so page 3 with one column, or page 5 with two. With two columns, x 900 and width
    // 822 gives 900 / 826 = 1, so page 6.
    if( isVerticalLayout() ) {
      // on which row is this page?
      newPage = ( y / ( pageHeight + (int)pageGap ) + 1 ) * getPagesPerRow() - ( getPagesPerRow() - 1 );

      if( getPagesPerRow() > 1 && x > 0 ) {
        // determine if there are sub-rows in this row
        int row = x / ( getDisplayPageSize().width + (int)( pageGap / 2 ) );
        newPage += Math.min( row, getPagesPerRow() - 1 );
      }

      // keep in valid bounds
      if( newPage > totalPageCount && totalPageCount != -1 ) {
        newPage = totalPageCount;
      }
    } else {
      newPage = currentPage;
      if( getPagesPerRow() > 1 ) {
        // two page mode
        newPage = newPage - ( currentPage - 1 ) % getPagesPerRow() + x / ( getDisplayPageSize().width + (int)( pageGap / 2 ) );
      }
    }

    if( newPage < 1 ) {
      newPage = 1;
    }
    if( newPage > totalPageCount ) {
      newPage = totalPageCount;
    }

    return newPage;
  }

  /**
   * Copies any selected text to the clipboard.
   */
  void copySelection() {
    // An empty selection copies nothing. When copying is disabled, the attempt is reported to the
    // error handler.
    if( copyEnabled ) {
      String output = getSelectedText();
      if( output.length() > 0 ) {
        StringSelection ss = new StringSelection( output );
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, null );
      }
    } else {
      Log2.debug( "Tried to copy to clipboard, but copying to clipboard is disabled for this report" );
      ReportPanel viewer = getReportViewer();
      errorHandler.onEvent(
          viewer,
          "Tried to copy to clipboard, but copying to clipboard is disabled for this report",
          true );
    }
  }

  /**
   * Retrieve any text highlighted in the viewer as one string
   *
   * @return selected text as one String
   */
  private String getSelectedText() {
    // Each page's runs are sorted top to bottom and then left to right. Runs count as one line
    // when their y values differ by no more than half the ascent. A TextRun.EMPTY marker separates
    // pages.
    Vector orderedSelectedRuns = new Vector();
    StringBuffer output = new StringBuffer();
    int lastY = -1, lastEndX = -1, lastSpaceWidth = 0;

    updateVisiblePageCount();
    ArrayList pages = getAllPageViews();
    Collections.sort( pages );

    for( int i = 0; i < pages.size(); i++ ) {
      PageView page = (PageView)pages.get( i );

      if( page == null || page.getSelectedRuns().size() == 0 ) {
        continue;
      }

      TextRun nextRun;
      Vector pageRuns = new Vector();

      for( int j = 0; j < page.getSelectedRuns().size(); j++ ) {
        nextRun = (TextRun)page.getSelectedRuns().get( j );

        int insertLoc = 0;
        while( insertLoc < pageRuns.size() ) {
          TextRun prevRun = (TextRun)pageRuns.get( insertLoc );

          // the runs are not on the same line (basically)
          if( nextRun.y < prevRun.y - ( prevRun.getAscent() / 2f ) ) {
            // nextRun lies above prevRun's line, so it goes first.
            break;
          }

          // the runs are on the same line, but the start x coord is less than the prev run
          if( !( nextRun.y > prevRun.y + ( prevRun.getAscent() / 2f ) ) && nextRun.x < prevRun.x ) {
            // Same line and further left, so it goes first.
            break;
          }

          insertLoc++;
        }

        pageRuns.add( insertLoc, nextRun );
      }

      if( pageRuns.size() > 0 ) {
        orderedSelectedRuns.addAll( pageRuns );

        if( i < pages.size() - 1 ) {
          orderedSelectedRuns.add( TextRun.EMPTY );
        }
      }
    }

    for( int i = 0; i < orderedSelectedRuns.size(); i++ ) {
      TextRun run = (TextRun)orderedSelectedRuns.get( i );

      // After a page break both lastY and lastEndX are reset, so the next run starts without a
      // space or an extra newline.
      if( run == TextRun.EMPTY ) {
        output.append( "\n" );
        lastY = -1;
        lastEndX = 0;
        lastSpaceWidth = 0;
        continue;
      }

      int spaceWidth = (int)( run.getTransform().getScaleX() * 15.0 );

      // A run more than half an ascent below the last one starts a new line. Otherwise a space is
      // added when the horizontal gap is large enough.
      if( lastY < run.y - ( run.getAscent() / 2f ) && lastY >= 0 ) {
        output.append( "\n" );
      } else if( lastY >= 0 && ( lastEndX < 0 || lastEndX + lastSpaceWidth + ( 3 * spaceWidth ) < run.x ) ) {
        output.append( " " );
      }

      lastY = run.y;
      lastEndX = run.x;
      lastSpaceWidth = (int)run.getTextLayout().getBounds().getWidth() * spaceWidth;

      output.append( run.text );
    }

    return output.toString();
  }

  /**
   * Removes the text selections of all pages.
   */
  void clearSelections() {
    ArrayList pages = getAllPageViews();

    for( int i = 0; i < pages.size(); i++ ) {
      PageView page = (PageView)pages.get( i );

      resetHighlight( page.getPageNumber() );
      page.getSelectedRuns().clear();
    }
  }

  /**
   * Notifies listeners to the viewer host that an error occurred.
   */
  public void handleError( Throwable error ) {
    // No errors are reported after rendering was stopped, for example by a canceled prompt.
    if( isRenderingStopped() ) {
      return;
    }

    int oldstatus = getLoadingStatus();
    // Setting loadingCanceled also wakes threads blocked in getRenderDataWhenReady.
    setLoadingCanceled( true );
    ReportPanel viewer = getReportViewer();
    viewer.firePropertyChange( "LoadingStatus", oldstatus, getLoadingStatus() );
    setRefreshing( false );
    errorHandler.onEvent( viewer, error.getMessage(), true );
    viewer.handleError( error );
  }

  /**
   * Return the ReportDocument object being used by this document
   *
   * @return the ReportDocument
   */
  public ReportDocument getDocument() {
    return document;
  }

  /**
   * Refresh the viewer.
   */
  public void refresh() {
    setRefreshing( true );

    if( !renderTimer.isRunning() ) {
      renderTimer.start();
    }

    reload();
  }

  /**
   * Reload the document if the given timestamp is newer.
   *
   * @param timestamp of last edit
   *
   * @return true if the document needed to be reloaded.
   */
  boolean reloadIfNewer( long timestamp ) {
    // A timestamp of 0 means none was ever set, and no reload happens.
    if( getTimestamp() < timestamp && getTimestamp() != 0 ) {
      setTimestamp( timestamp );
      reload();
      return true;
    }
    return false;
  }

  /**
   * Cancels any currently pending renders.
   */
  public void cancel() {
    if( renderQueue.isFinished() ) {
      return;
    }

    renderQueue.cancel();
  }

  /**
   * Reload the document
   */
  public void reload() {
    // The page count is unknown again until pageTask has finished.
    totalPageCount = Integer.MAX_VALUE;
    setLoadingCanceled( false );
    clearSelections();

    // A finished worker cannot take new tasks, so it is replaced.
    if( renderQueue.isFinished() ) {
      // re-create it
      renderQueue = createRenderQueue( renderQueue.component2 );
    }
    setRenderingStopped( false );

    getReportViewer().getNavigator().refreshTree();

    applySelection( (GroupTreeNode)null );

    // enqueue loading of page counts
    if( !renderQueue.getQueue().contains( pageTask ) && renderQueue.thread != pageTask ) {
      // The page count load is enqueued at most once. Pending page renders are dropped first, and
      // the status is reported as loading (1).
      cancelPendingRenders();

      int status = getLoadingStatus();
      getReportViewer().firePropertyChange( "LoadingStatus", status, 1 );

      renderQueue.enqueue( pageTask );
    }
  }

  /**
   * Show the tree document if the toolbar is shown and visible.
   *
   * @param initTree if the tree document should be set
   */
  void pushDocument( boolean initTree ) {
    if( initTree && reportViewer.isShowToolbar() && reportViewer.isToolbarVisible() ) {
      getReportViewer().setTreeDocument( document );
    }
  }

  /**
   * Highlight all occurrences of the given text.
   */
  public void setFindText( String findText ) {
    if( findText != null ) {
      getReportViewer().getNavigator().setFilter( findText );
    } else {
      getReportViewer().getNavigator().clearFilter();
    }
  }

  /**
   * Method is called when the previous page button is pressed on a current report. Moves the view up to the previous
   * available page
   */
  public void previousPage() {
    // are we in vertical layout?
    if( isMultiColumn() && viewport.getWidth() < displayPageSize.width * getPagesPerRow() ) {
      // When a full row is wider than the viewport, paging moves by single pages.
      goToPage( currentPage - 1 );
      return;
    } else if( isVerticalLayout() && !programmaticScroll ) {
      // Scrolls to the previous row. Example with 2 per row on page 5: row 2 becomes row 1, at
      // offset 1 * (pageHeight + gap).
      int targetCurPageRow = -1 + (int)( ( currentPage - 1 ) / getPagesPerRow() );

      getVerticalScrollBar().setValue( targetCurPageRow * ( pageHeight + (int)pageGap ) );
    } else {
      int oldCurrentPage = currentPage;
      // Single-page modes step back one row's worth of pages, never below 1.
      for( int i = 0; i < getPagesPerRow(); i++ ) {
        if( currentPage > 1 ) {
          currentPage--;
        }
      }

      getReportViewer().firePropertyChange( "CurrentPage", oldCurrentPage, currentPage );
      if( !isLayoutInProgress() ) {
        SwingUtilities.invokeLater( pageRefreshTask );
      }
    }
  }

  /**
   * Method is called when the next page button is pressed on a current report. Moves the view down one available page
   */
  public void nextPage() {
    int ppr = getPagesPerRow();

    // are we in vertical layout?
    if( isMultiColumn() && viewport.getWidth() < displayPageSize.width * getPagesPerRow() ) {
      goToPage( currentPage + 1 );
      return;
    } else if( isVerticalLayout() && !programmaticScroll ) {
      int targetCurPageRow = 1 + (int)( ( currentPage - 1 ) / getPagesPerRow() );

      getVerticalScrollBar().setValue( targetCurPageRow * ( pageHeight + (int)pageGap ) );
    } else {
      int oldCurrentPage = currentPage;
      // The view advances only if the next row's first page exists. Example with 2 per row, page 3
      // and 4 pages: 3 + 2 = 5 > 4, so nothing changes.
      if( currentPage - ( currentPage - 1 ) % ppr + ppr <= totalPageCount ) {
        for( int i = 0; i < ppr; i++ ) {
          if( currentPage != totalPageCount ) {
            if( currentPage + 1 <= totalPageCount ) {
              currentPage++;
            }
          }
        }
      }

      getReportViewer().firePropertyChange( "CurrentPage", oldCurrentPage, currentPage );

      if( !isLayoutInProgress() ) {
        SwingUtilities.invokeLater( pageRefreshTask );
      }
    }
  }

  /**
   * Return the current displayed page
   *
   * @return current page
   */
  public int getCurrentPage() {
    return currentPage;
  }

  /**
   * Return the total number of pages in the document.
   *
   * @return the count
   */
  public int getTotalPageCount() {
    return totalPageCount;
  }

  /**
   * Sets the page viewing mode.
   *
   * @param mode new mode.
   */
  public void setViewMode( int mode ) {
    // affirm that this actually changes the view
    if( viewMode == mode || ( totalPageCount == 1 && mode != 1 ) ) {
      return;
    }

    final Rectangle visRect = getCanvas().getVisibleRect();
    if( isVerticalLayout() ) {
      visRect.translate( 0, -getCurrentRowOffset() );
    }
    // The vertical position inside the current row is saved as a fraction of the page height and
    // restored after the layout changes. Example: 530 into a row of 1059 gives 0.5.
    float relativeY = visRect.y / (float)pageHeight;

    boolean oldMultiColumn = isMultiColumn();
    int oldViewMode = viewMode;

    viewMode = mode;
    int translatedMode = mode;

    int oldPage = getCurrentPage();

    // set autozoom mode, then update visible page
    setAutoZoomType( getAutoZoomType() );
    // Auto zoom is applied again first, because the number of pages per row changes the width fit.
    showPage( oldPage, false );

    getReportViewer().firePropertyChange( "ViewMode", oldViewMode, translatedMode );

    if( isMultiColumn() != oldMultiColumn && totalPageCount != Integer.MAX_VALUE ) {

      updateMaxHeight();

      // Switching into a multi-column mode while on an even page moves the view to the right-hand
      // column.
      if( isMultiColumn() && currentPage % 2 == 0 ) {
        visRect.x = scaledPageSize.width + (int)pageGap;
        if( getHorizontalScrollBar().isVisible() ) {
          visRect.x += getHorizontalScrollBar().getValue();
        }
      }
    }

    // programmaticScroll and the layout flags keep scroll listeners and setZoomFactor from
    // interfering until the deferred block below has finished.
    programmaticScroll = true;
    showPage( currentPage, false );
    setLayoutInProgress( true );
    setViewUpdating( true );

    if( isVerticalLayout() ) {
      visRect.y = (int)( relativeY * pageHeight ) + getCurrentRowOffset();
    }

    // Deferred to the Swing thread so the redraw and scroll use the new mode after pending events.
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        setScrollTarget( visRect );
        redrawPages( true );
        getCanvas().scrollRectToVisible( visRect );

        Point newViewPos = clampViewPosition( visRect );
        getViewport().setViewPosition( newViewPos );

        programmaticScroll = false;
        setLayoutInProgress( false );
        setViewUpdating( false );

        repaint();
      }
    } );

  }

  /**
   * Updates {@link #visiblePageCount} based on the current view layout, visible space, and number of pages per row.
   */
  private void updateVisiblePageCount() {
    // Rows that fit entirely, plus two more for rows cut off at the top and bottom. Example:
    // viewport 800 and row 1067 gives 0 + 2 rows.
    if( isVerticalLayout() ) {
      visiblePageCount = ( getViewport().getHeight() / ( pageHeight + (int)pageGap ) ) * getPagesPerRow();
      visiblePageCount += 2 * getPagesPerRow();
    } else {
      visiblePageCount = getPagesPerRow();
    }
  }

  /**
   * Stores the pages in the cache if they are not already cached. The renderQueue is utilized to add tasks to load
   * each page view after it has been created.
   *
   * @param range number of pages to load.
   * @param firstPage the first page in ascending order.
   */
  private void preloadPages( int range, int firstPage ) {
    for( int i = 0; i < range; i++ ) {
      // When memory use is above Log2.memoryLimit and the cache holds one view, preloading stops
      // after the first page.
      if( i > 0 && ( Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() ) > Log2.memoryLimit && pageViewCache.size() == 1 ) {
        return;
      }

      int nextPage = firstPage + i;

      if( nextPage > totalPageCount ) {
        return;
      }

      if( !pageViewCache.containsKey( new Integer( nextPage ) ) ) {
        PageView pageView = new PageView( this, document, nextPage );
        Integer key = new Integer( nextPage );
        pageViewCache.put( key, pageView );

        // Render tasks are only queued while rendering is not stopped, and never for page numbers
        // below 1.
        if( !isRenderingStopped() ) {
          if( renderQueue.isFinished() ) {
            // re-create it
            renderQueue = createRenderQueue( renderQueue.component2 );
          }

          if( pageView.getPageNumber() > 0 ) {
            renderQueue.enqueue( new DelayedHideTask( this, pageView ) );
          }
        }
      }
    }
  }

  /**
   * Returns the cached {@link PageView} of the current page. If it is not cached, a temporary one is created and
   * loaded.
   *
   * @return the PageView of the current page.
   */
  PageView getCurrentPageView() {
    // Pages below 1 are read as page 1.
    int page = currentPage <= 0 ? 1 : currentPage;

    PageView pageView = (PageView)pageViewCache.get( new Integer( page ) );

    if( pageView == null ) {
      // While the page count load is queued or running, the current page view is polled once per
      // second. This blocks the calling thread.
      if( isLoadingPages() ) {
        // wait until we get it or until the page data is updated
        try {
          Object obj = new Object();
          while( isLoadingPages() && pageView == null ) {
            synchronized( obj ) {
              obj.wait( 1000 );
            }
            pageView = (PageView)pageViewCache.get( new Integer( page ) );
          }

          if( pageView != null ) {
            return pageView;
          }
        } catch( InterruptedException ie ) {
        }
      }

      // Otherwise a view that is not cached is created and loaded synchronously.
      pageView = new PageView( this, document, page );
      Log2.debug( "Couldn't find current page view...creating and loading temporary page view for page #" + page );

      pageView.load( false );
    }

    return pageView;
  }

  /**
   * Refresh the pages. The pages are only loaded if the scrolling was not done programmatically.
   */
  void refreshView() {
    redrawPages( !programmaticScroll );
  }

  /**
   * Rebuilds the entire view. Delegates to {@link #layoutRow(javax.swing.JPanel, int, boolean)} for step by step layout
   * of each row based on the current values for {@link #pageContainer} and {@link #pendingPageViews}.
   *
   * @param loadPages If the pages should be retrieved from the server while this redraw.
   * @see #refreshView()
   * @see #redrawTask
   */
  void redrawPages( boolean loadPages ) {
    // Only one redraw runs at a time, and none before reportReady. The flag is set under the lock
    // and cleared in applyLayoutChanges.
    synchronized( this ) {
      if( redrawing || !reportReady ) {
        return;
      }
      redrawing = true;
    }
    // A current page beyond a page count that shrank is moved back to the last page first.
    if( currentPage > totalPageCount ) {
      goToPage( totalPageCount );
    }
    int lastCurrentPage = currentPage;
    // get the page number
    int targetX = 0;
    int targetY = 0;
    // A pending scroll target wins over the scroll bars and is clamped to their range.
    if( getScrollTarget() != null ) {
      if( getHorizontalScrollBar().isVisible() ) {
        targetX = Math.min( getScrollTarget().x, getHorizontalScrollBar().getMaximum() - getHorizontalScrollBar().getVisibleAmount() );
      }
      // The vertical part of the target is only used when all rows together are taller than the
      // visible area.
      if( getPageRowCount() * ( displayPageSize.height + (int)pageGap ) > getVisibleRect().getHeight() ) {
        targetY = Math.min( getScrollTarget().y, getVerticalScrollBar().getMaximum() - getVerticalScrollBar().getVisibleAmount() );
      }
    } else {
      targetX = getHorizontalScrollBar().getValue();
      targetY = getVerticalScrollBar().getValue();
    }
    // currentPage is temporarily set to the first page of the row at the target, because layoutRow
    // builds rows from it. It is restored after layout.
    currentPage = pageAtViewPosition( targetX, targetY );
    // get the first page shown in the viewer
    currentPage -= ( currentPage - 1 ) % getPagesPerRow();

    // reset all previous renders to this page
    cancelPendingRenders();

    // cache current visible pages
    ArrayList currentPageViews = getVisiblePageViews();

    // remove all pages
    setPageListLocked( true );
    // The laid out views were saved in pendingPageViews first, so layoutRow reuses them instead of
    // creating new views. pageListLocked marks the moment the container is empty.
    pageContainer.removeAll();
    setPageListLocked( false );

    int visRowCap = getVisibleRowCount();
    int i = 0;

    // scroll canvas to correct offset position
    if( isVerticalLayout() ) {
      // In continuous layout a rigid area as tall as the rows above the current one puts the laid
      // out rows at their document position. i accumulates the content height that has been built.
      int pageOffset = getCurrentRowOffset();

      if( pageOffset > 0 ) {
        i += pageOffset;
        pageContainer.add( Box.createRigidArea( new Dimension( 0, pageOffset ) ) );
      }
    }

    pageContainer.add( Box.createVerticalGlue() );

    // layout pages that are cached
    pendingPageViews = currentPageViews;

    // Rows are added while the first page of the row exists, up to the number of visible rows.
    for( int q = 0; q < visRowCap && currentPage + ( q * getPagesPerRow() ) <= totalPageCount; q++ ) {
      i += pageHeight; // adds to the height

      // layout the current row
      JPanel row = new JPanel();
      row.setLayout( new javax.swing.BoxLayout( row, 2 ) );
      row.setBackground( backgroundColor );
      layoutRow( row, q, loadPages && !isRenderingStopped() );
      pageContainer.add( row );

      // add pagegap if necessary
      if( q < visRowCap - 1 && ( currentPage + q * getPagesPerRow() ) < totalPageCount ) {
        // The gap is added between rows but not after the last page.
        i += (int)pageGap;
        pageContainer.add( Box.createRigidArea( new Dimension( 0, (int)pageGap ) ) );
      }
    }

    pageContainer.add( Box.createVerticalGlue() );

    // fill the height of the screen with a gray area if necessary
    if( isVerticalLayout() ) {
      updateMaxHeight();

      // A filler pads the container to the full document height so the scroll bar covers every
      // row. Example: maxContentHeight 10000 with 3200 laid out gives 6800. min keeps the filler
      // from going negative.
      pageContainer.add( Box.createRigidArea( new Dimension( 0, maxContentHeight - Math.min( maxContentHeight, i ) ) ) );
    }

    // The page the user was on is restored. currentPageUpdater recomputes it from the scroll
    // position after layout.
    currentPage = lastCurrentPage;

    // update all variables for new layout setup and positions
    applyLayoutChanges();
    pendingPageViews.clear();
  }

  /**
   * Removes all existing tasks connected to this viewer which are waiting in the render queue.
   */
  private void cancelPendingRenders() {
    renderQueue.removeInstancesOf( DelayedHideTask.class );
  }

  private boolean isPageInRow( int pos, int row ) {
    return currentPage + pos + ( row * getPagesPerRow() ) <= totalPageCount && pos < getPagesPerRow();
  }

  /**
   * Lays out one row containing pictures for the pages in this JPanel using the appropriate number
   * of pages per row.
   *
   * @param row the row number (zero based) which is being laid out
   */
  private void layoutRow( JPanel panel, int row, boolean load ) {
    // add a little flare room
    panel.add( Box.createHorizontalGlue() );

    // add the first page up to the page cap
    if( totalPageCount == Integer.MAX_VALUE ) {
      // While the page count is unknown (Integer.MAX_VALUE), only the current page is shown, and
      // the loop below does not run.
      PageView pageView = findPageView( currentPage, pendingPageViews );

      if( pageView == null ) {
        pageView = (PageView)pageViewCache.get( new Integer( currentPage ) );
      }

      if( pageView == null ) {
        if( load ) {
          // load the pages we are actually showing
          preloadPages( 1, currentPage );
          pageView = (PageView)pageViewCache.get( new Integer( currentPage ) );

          if( pageView == null ) {
            // create an uncached pageview if necessary
            pageView = createUncachedPageView( currentPage );
          }
        } else {
          // don't ever add this page to the cache
          pageView = new PageView( this, document, currentPage );
        }
      }

      // add the page view to the panel
      panel.add( pageView );
      pageView.invalidate();
      pageView.updateView( true );
    }

    // add the rest of the pages
    for( int pos = 0; totalPageCount != Integer.MAX_VALUE && isPageInRow( pos, row ); pos++ ) {
      // calculate the current page number
      PageView pageView;
      // Page numbers run left to right: currentPage + row * pagesPerRow + pos. Example with 2 per
      // row, currentPage 3 and row 1: pages 5 and 6.
      int nextPage = currentPage + pos + ( row * getPagesPerRow() );

      // fetch the pageview object
      pageView = findPageView( nextPage, pendingPageViews );
      Integer key = new Integer( nextPage );

      if( pageView == null ) {
        pageView = (PageView)pageViewCache.get( key );
      }

      if( pageView == null ) {
        if( load ) {
          // load these pages if necessary during preload
          if( pos < getPagesPerRow() ) {
            preloadPages( 2, nextPage );
          }

          // get whatever has been preloaded
          pageView = (PageView)pageViewCache.get( new Integer( nextPage ) );

          if( pageView == null ) {
            // create an uncached pageview if necessary
            pageView = createUncachedPageView( nextPage );
          }
        } else {
          // don't ever add this page to the cache
          pageView = new PageView( this, document, nextPage );
        }
      } else {
        // re-add to cache if not already there
        if( !pageViewCache.containsKey( key ) ) {
          pageViewCache.put( key, pageView );
        }

        // A reused view that has no page data yet gets a render task when loading is allowed.
        if( pageView.getPageData() == null && load ) {
          // enqueue the render to get the image
          if( renderQueue.isFinished() ) {
            renderQueue = createRenderQueue( renderQueue.component2 );
          }

          if( pageView.getPageNumber() > 0 ) {
            renderQueue.enqueue( new DelayedHideTask( this, pageView ) );
          }
        }
      }

      // add it to the current panel
      if( pos < getPagesPerRow() ) {
        panel.add( pageView );
        pageView.invalidate();
        pageView.updateView( true );

        // A last page that does not fill its row is followed by a gap and a blank page-sized area
        // so the row keeps its full width.
        if( nextPage == totalPageCount && pos < getPagesPerRow() - 1 ) {
          // add page gap + a blank page
          panel.add( Box.createRigidArea( new Dimension( (int)pageGap, 0 ) ) );
          panel.add( Box.createRigidArea( getDisplayPageSize() ) );
        } else if( pos < getPagesPerRow() - 1 ) {
          // add page gap
          panel.add( Box.createRigidArea( new Dimension( (int)pageGap, 0 ) ) );
        }
      }
    }

    // final flare room
    panel.add( Box.createHorizontalGlue() );
  }

  /**
   * An uncached (temporary) pageview was needed. A load task is enqueued for it.
   *
   * @param pageNo page to render.
   * @return the new PageView instance.
   */
  private PageView createUncachedPageView( int pageNo ) {
    Log2.error( "Problem with cache, tried to add " + pageNo + " and didn't cache it!" );

    PageView pageView = new PageView( this, document, pageNo );

    if( renderQueue.isFinished() ) {
      renderQueue = createRenderQueue( renderQueue.component2 );
    }

    renderQueue.enqueue( new DelayedHideTask( this, pageView ) );

    return pageView;
  }

  /**
   * Find the pageView with a given pageNumber. Used to reuse in the layout of the PageViews
   *
   * @param pageNumber page to looking for
   * @param places look in these places
   * @return the found page or null
   */
  PageView findPageView( int pageNumber, ArrayList places ) {
    for( Iterator iter = places.iterator(); iter.hasNext(); ) {
      PageView pageView = (PageView)iter.next();
      if( pageView.getPageNumber() == pageNumber ) {
        return pageView;
      }
    }

    return null;
  }

  /**
   * Return the Y value offset for the current layout page
   *
   * @return offset
   */
  int getCurrentRowOffset() {
    return rowOffsetOf( currentPage );
  }

  /**
   * Return the Y value offset for a given page.
   *
   * @param page the page
   * @return offset
   */
  int rowOffsetOf( int page ) {
    // Example with 2 per row, pageHeight 1059 and gap 8: page 5 is in row 2 at offset 2 * 1067 =
    // 2134.
    return ( ( page - 1 ) / getPagesPerRow() ) * ( pageHeight + (int)pageGap );
  }

  /**
   * Update {@link #maxContentHeight} using the total {@link #totalPageCount page count}, {@link #pagesPerRow rows},
   * {@link #pageHeight height}, and {@link #pageGap page gap}.
   */
  private void updateMaxHeight() {
    // No gap follows the last row. Example: 3 rows of 1059 with gap 8 gives 3 * 1067 - 8 = 3193.
    maxContentHeight = getPageRowCount() * ( pageHeight + (int)pageGap ) - (int)pageGap;
  }

  /**
   * Applies the page size and zoom factor to all {@link PageView PageViews} as well as the current
   * {@link #scrollTarget}.
   */
  private void applyLayoutChanges() {
    // update size on all page views
    ArrayList pageViews = getAllPageViews();

    // Sizes are only applied once the scaled size is known. The zoom goes only to views that are
    // laid out.
    for( int base = 0; base < pageViews.size(); base++ ) {
      PageView pageView = (PageView)pageViews.get( base );
      if( getScaledPageSize() != null ) {
        pageView.setSize( getDisplayPageSize() );
        pageView.setMinimumSize( getDisplayPageSize() );
        pageView.setMaximumSize( getDisplayPageSize() );
        pageView.setPreferredSize( getDisplayPageSize() );
      }

      if( getVisiblePageViews().contains( pageView ) ) {
        pageView.setZoomFactor( zoomFactor );
      }
    }

    // scroll the active component into view rather than using current scroll
    // positions
    if( getScrollTarget() != null ) {
      // The scroll target is used once and then cleared.
      getCanvas().scrollRectToVisible( getScrollTarget() );
      Point newViewPos = clampViewPosition( getScrollTarget() );
      getViewport().setViewPosition( newViewPos.getLocation() );

      setScrollTarget( (Rectangle)null );
      pageContainer.revalidate();

      canvas.invalidate();
      setLayoutInProgress( false );
      repaint();
    } else {
      canvas.invalidate();
      getCanvas().revalidate();
      setLayoutInProgress( false );
      repaint();
    }

    // This ends the guard that redrawPages set.
    redrawing = false;

    // refresh the selection and the toolbar item states
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        updateVisiblePages();
      }
    } );

    // These run after the layout settles, on the Swing thread.
    SwingUtilities.invokeLater( currentPageUpdater );
    SwingUtilities.invokeLater( viewStateUpdater );
  }

  /**
   * Calculate the legal view position for the given view rectangle.
   *
   * @param view in pixel
   * @return legal view position
   */
  private Point clampViewPosition( Rectangle view ) {
    // Example: canvas width 1000, viewport 400 and x 800 gives x 600.
    Point newViewPos = view.getLocation();
    newViewPos.x = Math.max( 0, newViewPos.x );
    newViewPos.y = Math.max( 0, newViewPos.y );

    Dimension canvasSize = getCanvas().getSize();

    int maxX = newViewPos.x + getViewport().getWidth();
    int maxY = newViewPos.y + getViewport().getHeight();

    if( maxX > canvasSize.width ) {
      // out of screen in x, adjust to the right side
      newViewPos.x = canvasSize.width - getViewport().getWidth();
    }
    if( maxY > canvasSize.height ) {
      // out of screen in y, adjust to the bottom
      newViewPos.y = canvasSize.height - getViewport().getHeight();
    }

    return newViewPos;
  }

  /**
   * Returns true if the pages are laid out continuously.
   */
  boolean isVerticalLayout() {
    return viewMode == 8 || viewMode == 4;
  }

  /**
   * Returns true if more than one page is shown per row.
   */
  boolean isMultiColumn() {
    return viewMode == 8 || viewMode == 2;
  }

  /**
   * Method to return the the number of pages the viewer is currently set to show
   *
   * @return the number of pages per row the viewer is currently displaying
   */
  int getPagesPerRow() {
    if( isMultiColumn() ) {
      return pagesPerRow;
    }
    return 1;
  }

  /**
   * Get the zoom factor for the current report
   *
   * @return the zoom factor for the current report, a float representation of the zoom percentage.
   */
  float getZoomFactor() {
    return zoomFactor;
  }

  /**
   * Sets the current zoom factor for the viewer, changing pages and performing any extra background work
   *
   * @param zoom new zoom factor to use
   */
  void setZoomFactor( float zoom ) {
    // force allowable range
    if( zoom < 0.01f ) {
      // The zoom factor is limited to 0.01 to 128, the same range as ZOOM_LEVELS from 1% to
      // 12800%.
      zoom = 0.01f;
    } else if( zoom > 128f ) {
      zoom = 128f;
    }

    // only handle the zooming if the value is changed
    if( zoomNotifying || zoom == zoomFactor ) {
      // zoomNotifying stops a ZoomFactor listener that calls back into this method from starting a
      // second zoom inside the first.
      return;
    }

    float oldZoomFactor;

    // If a view update, layout or redraw is running, the request is dropped, not queued.
    synchronized( zoomLock ) {
      if( this.isViewUpdating() || this.isLayoutInProgress() || redrawing ) {
        return;
      }

      // A manual zoom ends any automatic zoom. setAutoZoomType sets autoZooming around its own
      // call so that it keeps its type.
      if( !autoZooming ) {
        setAutoZoomType( 0 );
      }

      // lock other threads out
      setViewUpdating( true );
      // These flags block other zooms and scroll listeners until the deferred refresh.
      // layoutInProgress is cleared again in applyLayoutChanges.
      setLayoutInProgress( true );

      // cache current max height of all pages
      int oldMaxHeight = maxContentHeight;
      // The old content height is kept to tell whether the canvas was shorter than the viewport
      // before the zoom.
      if( isVerticalLayout() ) {
        if( totalPageCount != Integer.MAX_VALUE && pageHeight != Integer.MAX_VALUE ) {
          updateMaxHeight();
        }
      } else {
        maxContentHeight = pageHeight;
      }

      getPaintWorker().keepLatest();

      int i;
      PageView pageView;
      ArrayList pageViews = getAllPageViews();

      // adjust size of all pages on this viewer
      AffineTransform zoomTransform = AffineTransform.getScaleInstance( zoom / zoomFactor, zoom / zoomFactor );
      // Highlights are scaled by the ratio of new to old zoom. Example: going from 1.0 to 1.5
      // scales every highlight by 1.5.
      for( i = 0; i < pageViews.size(); i++ ) {
        pageView = (PageView)pageViews.get( i );

        // refresh all highlights
        transformHighlight( zoomTransform, pageView.getPageNumber() );

        pageView.updateView( false );
      }
      Rectangle visRect = (Rectangle)getCanvas().getVisibleRect().clone();

      PageView targetPage = findFirstPageView();
      double targetX = visRect.getCenterX();
      boolean extraColumn = targetPage != null && targetPage.getX() > 0;

      // calculate the target y
      double targetY = visRect.getCenterY();

      // if the canvas is smaller than the viewport, we're offsetting the
      // targetScrolledY
      if( oldMaxHeight < visRect.height ) {
        // When the content was shorter than the viewport, the rows sit lower than the top of the
        // canvas. The first row's y is subtracted so the center is measured from the content.
        targetY -= getFirstPanelY();
      }
      // The viewport center is stored in page units, meaning page height plus gap once past the
      // first row. This keeps the same relative spot after the page size changes. Example: center
      // 1600 with a pitch of 1067 gives 1.5 pages.
      targetY = targetY / ( getDisplayPageSize().height + ( isVerticalLayout() && currentPage > getPagesPerRow() ? (int)pageGap : 0 ) );

      // set the factor and fire off an event (notification)
      oldZoomFactor = zoomFactor;

      // The page gap grows with the zoom, 8 pixels at 100%.
      pageGap = 8.0 * zoom;
      zoomFactor = zoom;

      zoomNotifying = true;
      try {
        // Listeners see the new zoom before the page sizes below are updated.
        getReportViewer().firePropertyChange( "ZoomFactor", oldZoomFactor, zoomFactor );
      } finally {
        zoomNotifying = false;
      }

      // update all the page sizes and other changes
      if( getBasePageSize() != null ) {
        // Sizes smaller than one pixel are raised to 1. The display size adds 3 pixels of border
        // to the scaled size, the same amount that setPageSize and showPage add.
        int sz = (int)( getBasePageSize().getWidth() * zoomFactor );
        sz = sz == 0 ? 1 : sz;
        int szh = (int)( getBasePageSize().getHeight() * zoomFactor );
        szh = szh == 0 ? 1 : szh;
        setScaledPageSize( new Dimension( sz, szh ) );
        setDisplayPageSize( new Dimension( getScaledPageSize().width + 1 + 2, getScaledPageSize().height + 1 + 2 ) );
      }

      if( getDisplayPageSize() != null ) {
        pageHeight = getDisplayPageSize().height;
      }

      pageHeight = pageHeight == 0 ? 1 : pageHeight;

      // quickfix for horizontal scrollbar
      if( getHorizontalScrollBar().isVisible() ) {
        // If one row fits the visible width after the zoom, the horizontal scroll bar goes away,
        // and its height is added to the usable height.
        if( getDisplayPageSize().width * getPagesPerRow() + ( getPagesPerRow() > 1 ? (int)pageGap : 0 ) < visRect.width ) {
          visRect.height += getHorizontalScrollBar().getHeight();
        }
      }

      // determine target x in the new page layout
      if( !extraColumn ) {
        // When the first page starts at x 0, the center x scales with the zoom. A page placed
        // further right means the row is centered in the canvas, so the target becomes the middle
        // of the row.
        targetX = targetX * ( zoom / oldZoomFactor );
      } else {
        targetX = (int)( ( getDisplayPageSize().width * getPagesPerRow() ) / 2f );
      }

      // determine target y in the new page layout
      targetY = targetY * ( getDisplayPageSize().height + ( isVerticalLayout() && currentPage > getPagesPerRow() ? (int)pageGap : 0 ) );

      // calculate the final scrolledX and scrolledY
      Point2D.Double targetPoint = new Point2D.Double( targetX, targetY );

      // set one whole part of this view as the scroll target
      visRect.x = (int)( targetPoint.x - visRect.width / 2.0 );
      // The viewport is centered on the target point and becomes the scroll target that
      // applyLayoutChanges scrolls to.
      visRect.y = (int)( targetPoint.y - visRect.height / 2.0 );

      setScrollTarget( visRect );

      programmaticScroll = true;

      // this should catch the current page - popped out because of view position skew from view change
      if( isVerticalLayout() && getScrollTarget() != null ) {
        // In continuous layout the scroll target can land on another page than before, so the
        // current page is taken from the target.
        int newTargetPage = pageAtScroll( getScrollTarget().x, getScrollTarget().y );
        showPage( newTargetPage, false );
      }

      setViewUpdating( false );
      programmaticScroll = false;

      SwingUtilities.invokeLater( pageRefreshTask );
    }
  }

  /**
   * @return the constant indicating which type of zoom is currently applied
   */
  public int getAutoZoomType() {
    return autoZoomType;
  }

  /**
   * Affirm that the zoom factor is properly adjusted for any resize changes.
   *
   * @param type the type constant to apply
   */
  void setAutoZoomType( int type ) {
    // autoZooming keeps setZoomFactor from resetting the type it was called for.
    autoZoomType = type;

    boolean vertVis = getVerticalScrollBar().isVisible();
    boolean horizVis = getHorizontalScrollBar().isVisible();

    float fact = 0;

    switch( type ) {
    case 0:
      // no automatic zoom
      break;
    case 1:
      fact = computeWidthZoom( vertVis );
      autoZooming = true;
      setZoomFactor( fact );
      autoZooming = false;
      break;
    case 2:
      fact = computeHeightZoom( horizVis );
      autoZooming = true;
      setZoomFactor( fact );
      autoZooming = false;
      break;
    case 3:

      // The smaller of the width and height factors makes the whole page fit.
      fact = computeWidthZoom( vertVis );
      float fact2 = computeHeightZoom( horizVis );
      fact = Math.min( fact2, fact );
      autoZooming = true;
      setZoomFactor( fact );
      autoZooming = false;
      break;
    default:
      throw new ReportException( Messages.getMsg( "error.automatic_zoom_type_unknown" ) + " " + type );
    }
  }

  private float computeWidthZoom( boolean vertVis ) {
    float size = getCanvas().getVisibleRect().width;
    // When the vertical scroll bar is hidden, its width is held back for when it appears.
    if( !vertVis ) {
      size -= getVerticalScrollBar().getWidth();
    }

    float baseSize = getBasePageSize() != null ? (float)getBasePageSize().width : (float)DEFAULT_PAGE_SIZE.width;
    // 15 pixels of margin per page. Example: 1000 / (819 + 15) = 1.199, or 0.6 with two pages per
    // row. A factor of 0 becomes 1.
    float fact = size / ( baseSize + 15 ) / getPagesPerRow();

    // check for possible divide by 0 error
    if( fact == 0 ) {
      fact = 1;
    }
    return fact;
  }

  private float computeHeightZoom( boolean horizVis ) {
    float size = getCanvas().getVisibleRect().height;
    // Same as computeWidthZoom but for height: the horizontal bar's height is held back when it is
    // hidden.
    if( !horizVis ) {
      size -= getHorizontalScrollBar().getHeight();
    }

    float baseSize = getBasePageSize() != null ? (float)getBasePageSize().height : (float)DEFAULT_PAGE_SIZE.height;
    float fact = size / ( baseSize + 15 );

    // check for possible divide by 0 error
    if( fact == 0 ) {
      fact = 1;
    }
    return fact;
  }

  /**
   * Remove all properties beginning with "prompt" if the property has a format like promptPARAMETER_NO.
   */
  private void removePromptProperties() {
    // remove all prompt parameter property (not for the parameter variables)
    Properties documentProperties = document.getProperties();
    Enumeration properties = documentProperties.keys();
    while( properties.hasMoreElements() ) {
      String propertyKey = (String)properties.nextElement();
      // Only keys of the form prompt followed by a number are removed, such as prompt0 or
      // prompt12. promptonrefresh fails to parse and is kept.
      if( propertyKey.startsWith( "prompt" ) ) {

        try {
          Integer.parseInt( propertyKey.substring( "prompt".length() ) );
          documentProperties.remove( propertyKey );
        } catch( NumberFormatException e ) {
          // ignore, we should keep this property
        }
      }
    }
  }

  /**
   * Retrieve the stored prompt parameter values from the report document.
   *
   * @param docHandler document
   * @return HashMap of prompt values
   */
  HashMap buildPromptValues( ReportDocument docHandler ) {
    Properties props = docHandler.getProperties();
    for( Iterator iterator = props.keySet().iterator(); iterator.hasNext(); ) {
      String key = (String)iterator.next();

      // Expects promptValues to be created already, as applyPromptValues does. Keys are stored in
      // lowercase without the prompt prefix.
      if( key.startsWith( "prompt" ) && !key.equals( "promptonrefresh" ) ) {
        String promptNumber = key.substring( "prompt".length() );
        Object object = promptValues.get( promptNumber.toLowerCase() );
        // A stored ParamValue whose value string ends the property value is kept rather than
        // replaced by the string.
        if( object != null && object instanceof ParamValue ) {
          String value = (String)props.get( key );
          if( value != null && value.endsWith( ( (ParamValue)object ).getValueString() ) ) {
            continue;
          }
        }
        String promptKey = key.substring( "prompt".length() ).toLowerCase();
        promptValues.put( promptKey, props.get( key ) );
      }
    }
    return promptValues;
  }

  /**
   * Apply new prompt values and refresh the viewer.
   *
   * @param newPromptValueList list of new prompts
   */
  void applyPromptValues( Parameter[] newPromptValueList ) {
    // The store is seeded once from the host, then the document properties are merged in.
    if( promptValues == null ) {
      promptValues = new HashMap();
      promptValues.putAll( getReportViewer().getHost().getParameterValues() );
    }
    buildPromptValues( document );
    // copy user selected prompt values to the report parameter
    for( int i = 0; i < newPromptValueList.length; i++ ) {
      if( newPromptValueList[i].usesDefault ) {
        continue;
      }
      String name = newPromptValueList[i].getName();
      if( name == null ) {
        continue;
      }
      Object prompt = promptValues.get( name.toLowerCase() );
      // Lookup by lowercase name, with the parameter index as fallback.
      if( prompt == null ) {
        prompt = promptValues.get( String.valueOf( i ) );
      }
      if( prompt != null ) {
        if( prompt instanceof ParamValue ) {
          // Stored values are used only when their type matches. Strings are parsed, and
          // unparsable ones are ignored.
          if( newPromptValueList[i].type == ( (ParamValue)prompt ).getType() ) {
            newPromptValueList[i].currentValue = (ParamValue)prompt;
          }
        } else if( prompt instanceof String ) {
          String fromProperty = (String)prompt;
          ParamValue parsed = newPromptValueList[i].parsePromptValue( fromProperty );
          if( parsed != null ) {
            newPromptValueList[i].currentValue = parsed;
          }
        }
      }
    }

    // prompt user

    applyingPrompts = true;
    try {
      // Cancel stops rendering and the document, clears the queue and throws, so no new prompt
      // values are written.
      if( !errorHandler.promptUser( newPromptValueList, document ) ) {
        // cancel;
        errorHandler.onEvent( getReportViewer(), Messages.getMsg( "error.loading.canceled" ), true );
        setRenderingStopped( true );
        setRefreshing( false );
        document.stop();
        if( renderQueue != null ) {
          renderQueue.getQueue().clear();
        }
        throw new ReportException( Messages.getMsg( "error.loading.canceled" ) );
      }
    } finally {
      applyingPrompts = false;
    }

    // remove all prompt parameter property
    removePromptProperties();

    // refresh document
    PromptDialog.writePromptProperties( document, newPromptValueList );
    // The old numbered prompt properties were removed before the new ones were written, so no
    // stale index survives.
    getReportViewer().getHost().storeParameterValues( newPromptValueList );

    this.storePromptValues( newPromptValueList );
  }

  /**
   * Store values in case the viewer needs to re-apply them.
   *
   * @param newPromptValues The value array to store.
   */
  void storePromptValues( Parameter[] newPromptValues ) {
    // Names are lowercased to match the lookups in applyPromptValues.
    synchronized( promptValues ) {
      for( int i = 0; i < newPromptValues.length; i++ ) {
        String name = newPromptValues[i].getName();
        if( name != null ) {
          promptValues.put( name.toLowerCase(), newPromptValues[i].getCurrentValue() );
        }
      }
    }
  }

  /**
   * Sets the method that the user has chosen to currently use the view
   *
   * @param mode the mode to apply.
   */
  void setMode( int mode ) {
    this.mode = mode;
  }

  /**
   * Gets the current usage type of the viewer
   *
   * @return the current viewer mode
   */
  int getMode() {
    return mode;
  }

  /**
   * Sets the current page's dimensions to render.
   *
   * @param pageSize dimensions of the page to use.
   */
  void setPageSize( Dimension pageSize ) {
    // Only a real size change resizes the views. The display size adds the same 3 pixel border as
    // setZoomFactor.
    boolean change = !pageSize.equals( getBasePageSize() );
    if( change ) {
      setBasePageSize( pageSize );
      int w = (int)( pageSize.width * zoomFactor );
      int h = (int)( pageSize.height * zoomFactor );
      w = w < 1 ? 1 : w;
      h = h < 1 ? 1 : h;
      setScaledPageSize( new Dimension( w, h ) );
      setDisplayPageSize( new Dimension( w + 3, h + 3 ) );
      pageHeight = getDisplayPageSize().height;

      ArrayList pageViews = getAllPageViews();
      for( int base = 0; base < pageViews.size(); base++ ) {
        PageView pageView = (PageView)pageViews.get( base );
        pageView.setPreferredSize( getDisplayPageSize() );
        pageView.setMaximumSize( getDisplayPageSize() );
        pageView.setMinimumSize( getDisplayPageSize() );
        pageView.setSize( getDisplayPageSize() );
        // Images rendered at the old size are released.
        pageView.releaseImage();
      }
    }
  }

  /**
   * Called by the dragListener to move the viewport around with the mouse.
   *
   * @param event triggered by mouse drag.
   */
  void dragViewport( MouseEvent event, int x, int y ) {
    // scroll the view port and scrollbars appropriately
    JScrollBar hScrollBar = getHorizontalScrollBar();
    // Each target scroll value is kept between 0 and the maximum minus the visible amount.
    JScrollBar vScrollBar = getVerticalScrollBar();
    setCursor( getCursorForMode() );

    // note: add in the location of the canvas in order to get into correct co-ordinate space
    int curX = event.getX() + getCanvas().getLocation().x;
    int curY = event.getY() + getCanvas().getLocation().y;

    // find the diff
    int diffX = curX - x;
    int diffY = curY - y;

    // find our new location, with bounds
    int goX = -1;
    int goY = -1;
    if( hScrollBar.isVisible() ) {
      goX = Math.min( Math.max( hScrollBar.getValue() - diffX, 0 ), hScrollBar.getMaximum() - hScrollBar.getVisibleAmount() );
    }
    if( vScrollBar.isVisible() ) {
      goY = Math.min( Math.max( vScrollBar.getValue() - diffY, 0 ), vScrollBar.getMaximum() - vScrollBar.getVisibleAmount() );
    }

    Rectangle visRect = getCanvas().getVisibleRect();
    visRect.translate( goX - hScrollBar.getValue(), goY - vScrollBar.getValue() );
    getCanvas().scrollRectToVisible( visRect );
  }

  protected Cursor getCursorForMode() {
    // Cursor slots: mode 3 uses 2 (crosshair), mode 2 uses 1, other modes use 0. Slot 3 is the
    // hand used in text selection mode outside modes 2 and 3. The cache is static, so all viewers
    // share it.
    int mode = getMode() == 3 ? 2 : getMode() == 2 ? 1 : 0;

    // Over a hand cursor in text selection mode, the selection cursor is used.
    if( isTextSelectionMode() && getCursor().getType() == Cursor.HAND_CURSOR ) {
      return PageView.SELECTION_CURSOR;
    } else if( mode == 0 && isTextSelectionMode() ) {
      mode = 3;
    }

    if( cursorCache[mode] == null ) {

      if( mode < 2 ) {

        ViewerActions viewerActions = getReportViewer().getHost().getActions();

        int defaultMode = ( mode == 0 ? 0 : 1 );
        Point hotspot = ( mode == 0 ? new Point( 8, 8 ) : new Point( 3, 3 ) );
        ImageIcon actionImage = (ImageIcon)viewerActions.getActionById( defaultMode ).getValue( AbstractAction.SMALL_ICON );

        Image createFilteredImage = createFilteredImage( actionImage );

        cursorCache[mode] = Toolkit.getDefaultToolkit().createCustomCursor( createFilteredImage, hotspot, actionImage.getDescription() );
      } else if( mode == 2 ) {
        int type = Cursor.CROSSHAIR_CURSOR;

        cursorCache[mode] = Cursor.getPredefinedCursor( type );
      } else if( mode == 3 ) {
        ImageIcon imageIcon = Log2.getImageIcon( "hand2.gif" );
        Image image = createFilteredImage( imageIcon );
        cursorCache[mode] = Toolkit.getDefaultToolkit().createCustomCursor( image, new Point( 8, 8 ), "moving" );
      }
    }

    return cursorCache[mode];
  }

  private Image createFilteredImage( ImageIcon actionImage ) {
    FilteredImageSource fis = new FilteredImageSource( actionImage.getImage().getSource(), cursorFilter );
    Image createFilteredImage = Toolkit.getDefaultToolkit().createImage( fis );
    // Wrapping the image in an ImageIcon loads the filtered image fully before createCustomCursor
    // uses it.
    createFilteredImage = new ImageIcon( createFilteredImage ).getImage();
    return createFilteredImage;
  }

  /**
   * Removes the selection if the selected pages are not visible, otherwise the page views are refreshed.
   */
  private void updateVisiblePages() {
    int selectionStart = getSelectionStart();
    int selectionEnd = getSelectionEnd();

    // check for no selection being applied.
    if( selectionStart == -2 && selectionEnd == -2 ) {
      applySelection( (GroupTreeNode)null );
      return;
    }

    // determine if the pages are visible first and reduce the amount of
    // selection work
    updateVisiblePageCount();
    int scroll = getVerticalScrollBar().getValue();
    int scrollX = getHorizontalScrollBar().getValue();
    // A pending scroll target stands for where the view is going.
    if( getScrollTarget() != null ) {
      scroll = getScrollTarget().y;
      scrollX = getScrollTarget().x;
    }

    int firstVisible = pageAtViewPosition( scrollX, scroll );
    int lastVisible = pageAtViewPosition( getHorizontalScrollBar().getMaximum(), scroll + getViewport().getHeight() );
    // Outside continuous layout, only the pages of the current row are visible.
    if( !isVerticalLayout() ) {
      // horizontal layout
      firstVisible = currentPage;
      lastVisible = currentPage + getPagesPerRow() - 1;
    }

    // The selection is removed only when none of these checks shows any overlap between the
    // selection and the visible pages.
    if( !isPageVisible( firstVisible, selectionStart, selectionEnd ) && !isPageVisible( lastVisible, selectionStart, selectionEnd ) && !isPageVisible( currentPage, selectionStart,
        selectionEnd ) && !isPageVisible( selectionStart, firstVisible, lastVisible ) ) {
      applySelection( (GroupTreeNode)null );
    }
  }

  /**
   * Enqueue tasks to refresh all page views.
   */
  private void refreshPageViews() {
    // remove refresh tasks from the queue
    getPaintWorker().removeInstancesOf( PageView.RefreshTask.class );

    for( Iterator iter = getAllPageViews().iterator(); iter.hasNext(); ) {
      final PageView pageView = (PageView)iter.next();
      if( pageView != null ) {
        getPaintWorker().enqueue( new Runnable() {
          public void run() {
            pageView.refreshHighlights();
          }
        } );
      }
    }
  }

  /**
   * Applies the given tree node as selection and scrolls to it.
   */
  void applySelection( GroupTreeNode node ) {
    // only repaint if the node really has changed
    boolean setRepaint = false;
    // Repaints happen only when the node actually changes.
    if( getCurrentSelectionValue() != node ) {
      setRepaint = true;
      setCurrentSelection( node );
    }

    // A null node, the root or an empty range clears the selection, which is stored as -2. The
    // root also returns to page 1.
    if( node == null || node == GroupTreeNode.EMPTY || ( node.getStartPage() == node.getEndPage() && node.getStartPosition() == node.getEndPosition() ) ) {
      setSelectionStart( -2 );
      setSelectionEnd( -2 );
      setSelectionX( -2 );
      setSelectionY( -2 );

      if( setRepaint ) {
        if( node == GroupTreeNode.EMPTY ) {
          showPage( 1, true );
        }
        refreshPageViews();
      }
      return;
    }

    // you've got a good selection on a real node
    setSelectionStart( node.getStartPage() );
    // tell the viewport to move to the selected page (if necessary)
    showPage( getSelectionStart(), false );
    setSelectionEnd( node.getEndPage() );
    // Node positions are divided by 15 into view units.
    setSelectionX( node.getStartPosition() / 15f );
    setSelectionY( node.getEndPosition() / 15f );
    if( setRepaint ) {
      refreshPageViews();
    }
    // go to selected point
    int newVal = (int)( ( getSelectionStart() - 1 ) % getPagesPerRow() ) * ( getDisplayPageSize().width + (int)pageGap );

    // The horizontal target is the column of the start page plus the left inset of the current
    // page.
    PageView pv = (PageView)pageViewCache.get( new Integer( currentPage ) );

    if( pv != null ) {
      newVal = (int)( newVal + pv.getPageInsets().left / 15f * getZoomFactor() );
    }

    int newValY = 0;

    // Vertical target: the row offset plus (position - 5) * zoom. Example: position 1500 at zoom 1
    // gives 100, so 95 pixels below the row top. It is limited to the scroll bar maximum.
    if( isVerticalLayout() ) {
      newValY = rowOffsetOf( getSelectionStart() ) + (int)( ( getSelectionX() - 5 ) * getZoomFactor() );
      newValY = Math.min( newValY, getVerticalScrollBar().getMaximum() );
    } else {
      newValY = (int)( ( getSelectionX() - 5 ) * getZoomFactor() );
      newValY = Math.min( newValY, getVerticalScrollBar().getMaximum() );
    }

    Rectangle visRect = getCanvas().getVisibleRect();
    visRect.translate( newVal - getHorizontalScrollBar().getValue(), newValY - getVerticalScrollBar().getValue() );

    // The scroll counts as programmatic, so scroll listeners do not treat it as user movement.
    programmaticScroll = true;
    getCanvas().scrollRectToVisible( visRect );
    programmaticScroll = false;
  }

  /**
   * Moves the viewing area to the page indicated by nextPage.
   *
   * @param nextPage, the desired page to be viewed
   */
  public void goToPage( int nextPage ) {
    showPage( nextPage, true );
  }

  void showPage( int nextPage, boolean scroll ) {
    // Pages outside 1 to totalPageCount are ignored.
    if( nextPage > totalPageCount || nextPage < 1 ) {
      return;
    }

    // make sure the scaledPageSize is set
    if( getScaledPageSize() == null ) {
      // The scaled size is created on first use from the base size and the zoom.
      setScaledPageSize( new Dimension( (int)( getBasePageSize().width * zoomFactor ), (int)( getBasePageSize().height * zoomFactor ) ) );
      setDisplayPageSize( new Dimension( getScaledPageSize().width + 3, getScaledPageSize().height + 3 ) );
    }

    // In multi-column modes, the scroll bar moves to the target page's column.
    if( getPagesPerRow() > 1 && scroll ) {
      int newVal = (int)( ( nextPage - 1 ) % getPagesPerRow() ) * ( getDisplayPageSize().width + (int)pageGap );
      getHorizontalScrollBar().setValue( newVal );
    }

    // set the page
    int i = currentPage;
    currentPage = nextPage;

    getReportViewer().firePropertyChange( "CurrentPage", i, currentPage );

    // scroll to approximate area in vertical layout
    if( scroll ) {
      if( isVerticalLayout() ) {
        int scrollTarget = rowOffsetOf( currentPage );
        scrollTarget = Math.min( scrollTarget, getVerticalScrollBar().getMaximum() );
        getVerticalScrollBar().setValue( scrollTarget );
      } else {
        getVerticalScrollBar().setValue( 0 );
      }
    }

    // Programmatic scrolls and running layouts refresh on their own.
    if( !programmaticScroll && !isLayoutInProgress() ) {
      SwingUtilities.invokeLater( pageRefreshTask );
    }
  }

  /**
   * Method is called when the last page button is pressed on a current report. Moves the view to the last page in the
   * report
   */
  void goToLastPage() {
    // Nothing happens until the page count is known.
    if( totalPageCount == Integer.MAX_VALUE ) { // NOTE: page count is not yet calculated
      return;
    }

    if( isVerticalLayout() ) {
      getVerticalScrollBar().setValue( getVerticalScrollBar().getMaximum() );
      SwingUtilities.invokeLater( pageRefreshTask );
    } else {
      goToPage( totalPageCount );
    }
  }

  /**
   * Return the current view mode
   */
  public int getViewMode() {
    return viewMode;
  }

  /**
   * Return the y coordinate of the first JPanel representing a page layout row
   *
   * @return y coordinate of the first row panel.
   */
  private int getFirstPanelY() {
    // The first JPanel child is the first row. The rigid areas and glue from Box are not JPanels.
    Component[] components = pageContainer.getComponents();
    for( int i = 0; i < components.length; i++ ) {
      if( components[i] instanceof JPanel ) {
        return ( (JPanel)components[i] ).getY();
      }
    }
    return 0;
  }

  /**
   * Locates the current first PageView in the pageContainer (if any)
   *
   * @return the first PageView in the viewer, or null if none
   */
  private PageView findFirstPageView() {
    Component[] components = pageContainer.getComponents();
    for( int i = 0; i < components.length; i++ ) {
      if( components[i] instanceof JPanel ) {
        Component[] pageViews = ( (JPanel)components[i] ).getComponents();
        for( int j = 0; j < pageViews.length; j++ ) {
          if( pageViews[j] instanceof PageView ) {
            return (PageView)pageViews[j];
          }
        }
      }
    }
    return null;
  }

  /**
   * Locates the current PageViews that are painted on this JScrollPane.
   *
   * @return ArrayList of PageViews which are currently painted all throughout this JScrollPane.
   */
  final ArrayList getVisiblePageViews() {
    java.util.List pageViews = new java.util.ArrayList();
    Component[] components = pageContainer.getComponents();
    for( int i = 0; i < components.length; i++ ) {
      if( components[i] instanceof JPanel ) {
        Component[] pageComps = ( (JPanel)components[i] ).getComponents();
        for( int j = 0; j < pageComps.length; j++ ) {
          if( pageComps[j] instanceof PageView ) {
            pageViews.add( pageComps[j] );
          }
        }
      }
    }

    return (ArrayList)pageViews;
  }

  /**
   * Returns an ArrayList containing all PageViews currently in the cache that this viewer maintains, plus the visible
   * PageViews
   *
   * @return ArrayList of PageViews in the cache
   */
  ArrayList getAllPageViews() {
    // Cached views plus laid out views that are not in the cache, without nulls.
    ArrayList pages = new ArrayList( pageViewCache.values() );
    List visPages = getVisiblePageViews();

    for( Iterator iter = visPages.iterator(); iter.hasNext(); ) {
      Object page = iter.next();
      if( !pages.contains( page ) && page != null ) {
        pages.add( page );
      }
    }

    for( int i = pages.size() - 1; i >= 0; i-- ) {
      if( pages.get( i ) == null ) {
        pages.remove( i );
      }
    }
    return pages;
  }

  /**
   * Returns the number of page rows of the whole report. This is 1 if the page count is not yet known.
   *
   * @return the number of rows
   */
  private int getPageRowCount() {
    if( totalPageCount == Integer.MAX_VALUE ) {
      return 1;
    }
    // Ceiling division. Example: 5 pages with 2 per row gives 3 rows.
    return ( totalPageCount + getPagesPerRow() - 1 ) / getPagesPerRow();
  }

  /**
   * Returns the number of visible rows in the viewer currently, based on the current viewport size for vertical
   * layout.
   *
   * @return the number of visible rows
   */
  private int getVisibleRowCount() {
    updateVisiblePageCount();
    return visiblePageCount / getPagesPerRow();
  }

  /**
   * Iterates through the PageViews cached, finds the ones that are not currently visible and removes the image and
   * highlighted TextRun objects.
   */
  void releaseUnusedPageViews() {
    ArrayList allPages = new ArrayList( pageViewCache.values() );
    ArrayList vis = getVisiblePageViews();

    for( Iterator iter = allPages.iterator(); iter.hasNext(); ) {
      PageView pageView = (PageView)iter.next();
      // Visible views and views pending reuse keep their image and text.
      if( vis.contains( pageView ) || pendingPageViews.contains( pageView ) || pageView == null ) {
        continue;
      }

      pageView.releaseImage();
      if( pageView.getTextContent() != null ) {
        pageView.getTextContent().runs.clear();
      }

      // Views are only removed from the cache when their page data is larger than 200 KB (204800
      // bytes).
      if( pageView.getPageData() == null || pageView.getPageData().length <= 200 * 1024 ) {
        continue;
      }

      pageViewCache.remove( new Integer( pageView.getPageNumber() ) );
    }

  }

  @Override
  protected void finalize() throws Throwable {
    if( renderQueue != null ) {
      renderQueue.cancel();
    }

    super.finalize();
  }

  /**
   * Register the listeners of the viewer
   */
  @Override
  public void addNotify() {
    getCanvas().addMouseListener( mouseHandler );
    getCanvas().addMouseMotionListener( dragListener );

    // The first wheel listener is taken off and added again after wheelHandler, so wheelHandler is
    // notified before it.
    MouseWheelListener wheelListener = getMouseWheelListeners()[0];
    removeMouseWheelListener( wheelListener );
    addMouseWheelListener( wheelHandler );
    addMouseWheelListener( wheelListener );

    addComponentListener( resizeListener );
    getCanvas().addComponentListener( resizeListener );

    getVerticalScrollBar().addAdjustmentListener( verticalScrollListener );
    getHorizontalScrollBar().addAdjustmentListener( horizontalScrollListener );

    super.addNotify();
  }

  /**
   * Unregister the listeners of the viewer
   */
  @Override
  public void removeNotify() {
    getCanvas().removeMouseListener( mouseHandler );
    getCanvas().removeMouseMotionListener( dragListener );
    removeMouseWheelListener( wheelHandler );

    removeComponentListener( resizeListener );
    getCanvas().removeComponentListener( resizeListener );

    getVerticalScrollBar().removeAdjustmentListener( verticalScrollListener );
    getHorizontalScrollBar().removeAdjustmentListener( horizontalScrollListener );

    super.removeNotify();
  }

  /**
   * Registered so that keyboard events can be filtered which would otherwise move scrollbars
   *
   * @param event The event to process
   */
  @Override
  protected void processKeyEvent( KeyEvent event ) {
    // In text selection mode, arrow and page keys are consumed so the scroll pane does not scroll.
    if( ( event.getKeyCode() == KeyEvent.VK_DOWN || event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_RIGHT || event.getKeyCode() == KeyEvent.VK_LEFT || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN || event.getKeyCode() == KeyEvent.VK_PAGE_UP )
        && isTextSelectionMode() ) {
      // just don't let components handle this key event
      event.consume();
    }
    super.processKeyEvent( event );
  }

  /**
   * Check if a given pagenumber is inside of the given range
   *
   * @param pageNumber
   * @param firstVisible first page of the range
   * @param lastVisible last page of the range
   * @return true if the given page number lies inside of the range
   */
  private boolean isPageVisible( int pageNumber, int firstVisible, int lastVisible ) {
    int ppr = getPagesPerRow();

    if( ppr == 1 ) {
      return pageNumber >= firstVisible && pageNumber <= lastVisible;
    } else {
      // Both ends of the page's row are compared with the range. Example with 2 per row and page
      // 3: the row is 3 to 4, so it overlaps any range that contains 3 or 4.
      return !( pageNumber + ( ppr - ( pageNumber % ppr ) ) % ppr < firstVisible || pageNumber - ( pageNumber - 1 ) % ppr > lastVisible );
    }
  }

  /**
   * Perform an un-registration of the viewer (stop the render threads etc.)
   */
  void unregister() {
    if( getPaintWorker() != null ) {
      getPaintWorker().cancel();
    }

    renderQueue.cancel();

    // stop renderthread
    if( renderTimer.isRunning() ) {
      renderTimer.stop();
    }
    if( scrollIdleTimer.isRunning() ) {
      scrollIdleTimer.stop();
    }
  }

  /**
   * Perform a registration of the viewer (start the render threads etc.)
   */
  void register() {
    // A finished painter is replaced. The render queue is recreated lazily where tasks are
    // enqueued.
    if( getPaintWorker().isFinished() ) {
      setPaintWorker( createPaintWorker( getReportViewer(), getPaintWorker().component2 ) );
    }

    if( !renderTimer.isRunning() ) {
      renderTimer.start();
    }
    if( !scrollIdleTimer.isRunning() ) {
      scrollIdleTimer.start();
    }
  }

  /**
   * Sets the {@link PageView}s current search hits to the hit array passed in
   *
   * @param hit new current search hit group
   */
  void showHighlights( final SearchHit[] hit ) {
    if( !isHighlightingEnabled() ) {
      return;
    }
    final SearchHit[] hits = hit;

    // check if the hits are older than the current selection
    int indexOf = getReportViewer().getToolbar().indexOfPage( SearchController.SEARCH_TEXT );
    // Hits that are not the search panel's current selection are ignored.
    if( indexOf > -1 ) {
      SearchPanel tv = (SearchPanel)getReportViewer().getTreeView().getPage( indexOf );
      if( tv != null && hits != tv.getSelectedHits() ) {
        return;
      }
    }

    PageView pageView = null;
    if( hits != null ) {
      // The group of the first hit is used as the page number.
      final int ind = hits[0].group;
      setLayoutInProgress( true );
      pageView = (PageView)pageViewCache.get( new Integer( ind ) );
      if( pageView == null || ind != pageView.getPageNumber() ) {

        showPage( ind, true );
        preloadPages( 1, ind );

        setLayoutInProgress( false );
        getCanvas().repaint();
      }
    }
    SearchHighlightTask searchHighlightTask = new SearchHighlightTask( this, hits, pageView );
    if( renderQueue.isFinished() ) {
      renderQueue = createRenderQueue( renderQueue.component2 );
    }

    renderQueue.enqueue( searchHighlightTask );
  }

  /**
   * Create a new TaskWorker to paint the PageViews.
   *
   * @param viewer The viewer which this TaskWorker is working for
   * @param component The JComponent for this worker.
   * @return the new TaskWorker.
   */
  static TaskWorker createPaintWorker( ReportViewer2 viewer, JComponent component ) {
    TaskWorker worker;

    worker = new TaskWorker( viewer, component, 4 );
    worker.setName( "Worker - Painter" );
    worker.start();
    return worker;
  }

  /**
   * Create a new DataFetchWorker to fetch data and return it.
   *
   * @param component The JComponent for this worker.
   * @return the new DataFetchWorker.
   */
  DataFetchWorker createRenderQueue( JComponent component ) {
    DataFetchWorker worker;

    worker = new DataFetchWorker( this, component );
    worker.start();

    return worker;
  }

  /**
   * Sets if copying is allowed for this viewer.
   */
  void setCopyEnabled( boolean copyEnabled ) {
    this.copyEnabled = copyEnabled;
  }

  /**
   * Assigns appropriate values to the {@link ReportPanel ReportPanel's} internal objects and methods that need to know
   * when report data is actually ready.
   *
   * @param info The new data to apply.
   * @return boolean success of applying.
   */
  boolean applyRenderData( final ExportInfo info ) {
    // After rendering was stopped, the data is not applied, but true is still returned.
    if( isRenderingStopped() ) {
      return true;
    }

    synchronized( renderLock ) {

      setRenderData( info );

      // Wakes a thread waiting in getRenderDataWhenReady.
      renderLock.notify();

      final ReportPanel viewer = getReportViewer();

      // enable toolbar button for easy print/export path
      if( info.flag8 ) {// print;
        ArrayList list = new ArrayList();

        // get output type and see if we match a different manner
        if( info.lines.size() > 0 ) {
          // When the output types contain only java, jra or jar, printing is disabled.
          list.addAll( info.lines );

          // if only the following are found, we should disable this option.
          list.remove( "java" );
          list.remove( "jra" );
          list.remove( "jar" );

          if( list.size() == 0 ) {
            viewer.setPrinting( false );
          } else {
            viewer.setPrinting( info.flag8 );
          }
        } else {
          viewer.setPrinting( info.flag8 );
        }
      } else {
        viewer.setPrinting( false );
      }

      // Flags used: flag100 truncated, flag4 copy, flag20 hyperlinks, flag10 toolbar.
      viewer.setTruncated( info.flag100 );

      setCopyEnabled( info.flag4 );
      setHyperlinksEnabled( renderData.flag20 );

      Iterator iterator = getAllPageViews().iterator();
      while( iterator.hasNext() ) {
        final boolean hyper = renderData.flag20;
        PageView pageView = (PageView)iterator.next();
        if( pageView != null ) {
          pageView.setHyperlinksEnabled( hyper );
        }
      }

      reportViewer.updateToolbarVisibility( getRenderData().flag10 );
      pushDocument( getRenderData().flag10 );

      // publish title to anywhere that it wants to use it.
      SwingUtilities.invokeLater( new Runnable() {
        // The document title is preferred over the render data title. It is set on the Swing
        // thread.
        public void run() {
          ReportPanel viewer = getReportViewer();
          String title = document.getReportTitle();
          title = title != null ? title : getRenderData().title;

          try {
            viewer.setReportTitle( title );
          } catch( Exception e ) {
            Log2.printStackTrace( e );
          }
        }
      } );
    }
    return true;
  }

  /**
   * Returns the report's viewer window.
   *
   * @return the viewer held by this view.
   */
  ReportPanel getReportViewer() {
    return reportViewer;
  }

  /**
   * Set the selection start area, which is the tree node index which is the first thing in a selection
   *
   * @param index
   */
  void setSelectionStart( int index ) {
    this.selectionStart = index;
  }

  /**
   * Get the start of the current selection (if any)
   *
   * @return selection start
   */
  int getSelectionStart() {
    return selectionStart;
  }

  /**
   * set the selection end area, which is the tree node index which is the last thing in a selection
   *
   * @param index last node in the selection
   */
  void setSelectionEnd( int index ) {
    this.selectionEnd = index;
  }

  /**
   * Get the end of the current selection (if any)
   *
   * @return selection end
   */
  int getSelectionEnd() {
    return selectionEnd;
  }

  /**
   * Set the x coordinate of the current selection if any
   *
   * @param x x coordinate of selection
   */
  void setSelectionX( float x ) {
    this.selectionX = x;
  }

  /**
   * Get the current x coordindate of the selection
   *
   * @return the x coord
   */
  float getSelectionX() {
    return selectionX;
  }

  /**
   * Set the y coordinate of the current selection if any
   *
   * @param y y coordinate of selection
   */
  void setSelectionY( float y ) {
    this.selectionY = y;
  }

  /**
   * Get the current y coordindate of the selection
   *
   * @return the y coord
   */
  float getSelectionY() {
    return selectionY;
  }

  boolean isLoadingPages() {
    List q = renderQueue.getQueue();
    return renderQueue.current == pageTask || q.contains( pageTask );
  }

  /**
   * Sets if highlighting of search hits is enabled.
   *
   * @param enabled
   */
  void setHighlightingEnabled( boolean enabled ) {
    highlightingEnabled = enabled;
  }

  /**
   * Returns if highlighting of search hits is enabled.
   *
   * @return
   */
  boolean isHighlightingEnabled() {
    return highlightingEnabled;
  }

  /**
   * Setter for the render data
   *
   * @param renderData
   */
  void setRenderData( ExportInfo renderData ) {
    this.renderData = renderData;
  }

  /**
   * Getter of the render data
   *
   * @return the render data
   */
  ExportInfo getRenderData() {
    return renderData;
  }

  /**
   * Waits until render data has been set and retrieves it.
   *
   * @return the render data
   */
  ExportInfo getRenderDataWhenReady() {
    ExportInfo data;
    // Blocks until render data is set. It is woken by applyRenderData, setLoadingCanceled(true)
    // and setRenderingStopped(true). It throws when rendering is stopped or loading is canceled.
    synchronized( renderLock ) {
      // if renderData is not set...
      while( renderData == null ) {
        // check if this viewer is canceled
        if( isRenderingStopped() ) {
          throw new ReportException( Messages.getMsg( "error.renderdata.page_rendering_canceled" ) );
        }

        // check if there is a exception on the client...
        if( isLoadingCanceled() ) {
          Throwable e = reportViewer.getHost().getLastError();
          if( e != null ) {
            throw ReportException.wrap( e );
          } else {
            throw new ReportException( Messages.getMsg( "error.unknown" ) );
          }
        }

        // wait for event
        try {
          renderLock.wait();
        } catch( InterruptedException e ) {
          throw ReportException.wrap( e );
        }
      }

      // return data
      data = renderData;
    }

    return data;
  }

  /**
   * Set the current X value of the canvas of this scrollpane for purposes of dragging the viewable area
   *
   * @param x
   */
  void setDragX( int x ) {
    dragStartX = x;
  }

  /**
   * Get the current X value
   *
   * @return
   */
  int getDragX() {
    return dragStartX;
  }

  /**
   * Set the current y value of the canvas of this scrollpane for purposes of dragging the viewable area
   *
   * @param y
   */
  void setDragY( int y ) {
    dragStartY = y;
  }

  /**
   * Get the current Y value
   *
   * @return
   */
  int getDragY() {
    return dragStartY;
  }

  /**
   * Return the base component of the pages this ScrollPane is showing
   *
   * @return
   */
  JPanel getCanvas() {
    return canvas;
  }

  /**
   * Set if report loading has been canceled.
   *
   * @param loadingCanceled the new cancel flag.
   */
  void setLoadingCanceled( boolean loadingCanceled ) {
    this.loadingCanceled = loadingCanceled;

    // Cancellation wakes threads in getRenderDataWhenReady, which then throw.
    if( loadingCanceled ) {
      synchronized( renderLock ) {
        renderLock.notify();
      }
    }
  }

  /**
   * Check if this viewer has been commanded to stop loading pages.
   *
   * @return boolean cancel state.
   */
  boolean isLoadingCanceled() {
    return loadingCanceled;
  }

  /**
   * Set if the rendering is stopped, which prevents any future loading of the report with the associated viewer
   *
   * @param renderingStopped
   */
  void setRenderingStopped( boolean renderingStopped ) {
    // Status events are only fired on a real change.
    if( this.renderingStopped != renderingStopped ) {
      int oldstatus = getLoadingStatus();
      this.renderingStopped = renderingStopped;
      getReportViewer().firePropertyChange( "LoadingStatus", oldstatus, getLoadingStatus() );
    }

    // Stopping wakes queueWaiter and render data waiters, hides the toolbar and removes the search
    // tab.
    if( renderingStopped ) {
      reportViewer.updateToolbarVisibility( false );

      // notify any waiting threads
      synchronized( queueWaiter ) {
        queueWaiter.notify();
      }

      synchronized( renderLock ) {
        renderLock.notify();
      }

      // remove SEARCH TAB
      TreePanel tb = reportViewer.getToolbar();
      int indexSearch = tb.indexOfPage( SearchController.SEARCH_TEXT );
      if( indexSearch != -1 ) {
        tb.removePage( indexSearch );
      }
    }
  }

  /**
   * Returns whether the rendering has been stopped.
   *
   * @return boolean if rendering has stopped or not.
   */
  boolean isRenderingStopped() {
    return this.renderingStopped;
  }

  /**
   * Forces the pages to layout and refresh completely. Waits until the call has been executed and returned on the Swing
   * Thread.
   */
  void invokeRefreshAndWait() {
    try {
      Log2.invokeAndWait( pageRefreshTask );

    } catch( Throwable e ) {
      Log2.error( e.getMessage() );
    }
  }

  /**
   * Set if the current operation directly results in a layout of the pages on the screen. Scrolling also calls this
   * method.
   *
   * @param layoutInProgress True if a layout is in progress.
   */
  void setLayoutInProgress( boolean layoutInProgress ) {
    this.layoutInProgress = layoutInProgress;
  }

  /**
   * Determine if a layout is in progress
   *
   * @return true if a layout is in progress
   */
  boolean isLayoutInProgress() {
    return this.layoutInProgress;
  }

  /**
   * @param paintWorker the paintWorker to set
   */
  void setPaintWorker( TaskWorker paintWorker ) {
    this.paintWorker = paintWorker;
  }

  /**
   * @return the paintWorker
   */
  TaskWorker getPaintWorker() {
    return paintWorker;
  }

  /**
   * Set the page size used on the server side to render the report without zooming.
   *
   * @param basePageSize the basePageSize to set
   */
  void setBasePageSize( Dimension basePageSize ) {
    this.basePageSize = basePageSize;
  }

  /**
   * @return the page size used on the server side to render the report without zooming.
   */
  Dimension getBasePageSize() {
    return basePageSize;
  }

  /**
   * @param scaledPageSize the scaledPageSize to set
   */
  void setScaledPageSize( Dimension scaledPageSize ) {
    this.scaledPageSize = scaledPageSize;
  }

  /**
   * @return current page size after zooming on the server side.
   */
  Dimension getScaledPageSize() {
    return scaledPageSize;
  }

  /**
   * @param displayPageSize the displayPageSize to set
   */
  void setDisplayPageSize( Dimension displayPageSize ) {
    this.displayPageSize = displayPageSize;
  }

  /**
   * @return current page size on the client side ({@link #scaledPageSize} + border)
   */
  Dimension getDisplayPageSize() {
    return displayPageSize;
  }

  /**
   * @param currentSelection the currentSelection to set
   */
  void setCurrentSelection( GroupTreeNode currentSelection ) {
    this.currentSelection = currentSelection;
  }

  /**
   * @return the currentSelection
   */
  GroupTreeNode getCurrentSelectionValue() {
    return currentSelection;
  }

  /**
   * @return the pageViewList
   */
  ArrayList getPageViewList() {
    return pageViewList;
  }

  /**
   * Set the timestamp of the report.
   *
   * @param timestamp the timestamp of the report.
   */
  void setTimestamp( long timestamp ) {
    ReportPanel viewer = getReportViewer();

    // The event is fired before the field is updated.
    viewer.firePropertyChange( "Timestamp", this.timestamp, timestamp );

    this.timestamp = timestamp;
  }

  /**
   * @return the timestamp of the report.
   */
  long getTimestamp() {
    return timestamp;
  }

  /**
   * Show the context menu.
   *
   * @param event The MouseEvent object corresponding to the MouseRelease event.
   */
  void showContextMenu( MouseEvent event ) {
    JPopupMenu p = new JPopupMenu();
    ViewerActions va = getReportViewer().getHost().getActions();
    JMenuItem item1;
    JMenuItem item2;
    JMenuItem item3;

    // build the "refresh" option
    item3 = new JMenuItem( Messages.getMsg( "actions.refresh" ) );
    item3.setAction( va.getActionById( 16 ) );
    p.add( item3 );

    // add export option if this viewer is capable of this
    if( renderData != null && renderData.flag8 ) {
      item1 = new JMenuItem( Messages.getMsg( "actions.export" ) + "..." );
      item1.setAction( va.getActionById( 14 ) );
      p.add( item1 );
    }
    // add copy options
    if( copyEnabled && getSelectedText().length() > 0 ) {
      p.add( new JSeparator() );

      item1 = new JMenuItem( Messages.getMsg( "contextmenu.copy" ) );
      item1.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          copySelection();
        }
      } );

      item2 = new JMenuItem( Messages.getMsg( "contextmenu.clear" ) );
      item2.addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          clearSelections();
          repaint();
        }
      } );

      p.add( item1 );
      p.add( item2 );
    }
    p.show( event.getComponent(), event.getX(), event.getY() );
  }

  /**
   * Identifies to the scrollpane that text selection mode is enabled.
   *
   * @param enabled, true if text selection is enabled
   */
  void setTextSelectionMode( boolean enabled ) {
    // disable scrollbar buttons when in text selection mode
    if( enabled && getMode() != 1 ) {
      // Increments of 0 make the scroll bar buttons inert while selecting text.
      getVerticalScrollBar().setUnitIncrement( 0 );
      getVerticalScrollBar().setBlockIncrement( 0 );
      getHorizontalScrollBar().setUnitIncrement( 0 );
      getHorizontalScrollBar().setBlockIncrement( 0 );
    } else {
      // 11 matches the step set in attachDocument, and a block is one viewport.
      getVerticalScrollBar().setUnitIncrement( 11 );
      getVerticalScrollBar().setBlockIncrement( viewport.getHeight() );
      getHorizontalScrollBar().setUnitIncrement( 11 );
      getHorizontalScrollBar().setBlockIncrement( viewport.getWidth() );

      // Wheel scrolling stays off while control is held.
      if( !wheelScrollingDisabled ) {
        setWheelScrollingEnabled( true );
      }
    }

    this.textSelectionMode = enabled;

    setCursor( getCursorForMode() );
  }

  /**
   * Returns the status of the viewer as either selecting or not.
   *
   * @return boolean of the status of the text selection mode
   */
  boolean isTextSelectionMode() {
    return this.textSelectionMode;
  }

  /**
   * Updates and returns whether the view is at the end of the report.
   */
  boolean updateEndOfReportState() {
    boolean oldState = atEndOfReport;
    // In continuous layout the view is at the end when it cannot scroll further down.
    if( isVerticalLayout() ) {
      // determine if we can move down
      atEndOfReport = !getVerticalScrollBar().isVisible() || getVerticalScrollBar().getValue() >= getVerticalScrollBar().getMaximum()
          - getVerticalScrollBar().getVisibleAmount();
    } else {
      // true page count for double page mode so it is obvious the user is on the last page (1-2)
      int total = getTotalPageCount();
      // An odd total is rounded up with two per row. Example: 5 pages gives 6, so pages 5 and
      // later count as the end.
      if( total % 2 != 0 && getPagesPerRow() > 1 ) {
        total++;
      }

      atEndOfReport = ( total - getPagesPerRow() ) < currentPage;
    }

    // The horizontal bar must also be at its end, unless it is hidden or the current page is the
    // last one.
    atEndOfReport = atEndOfReport && ( !getHorizontalScrollBar().isVisible() || currentPage == getTotalPageCount() || getHorizontalScrollBar().getValue() >= getHorizontalScrollBar()
        .getMaximum() - getHorizontalScrollBar().getVisibleAmount() );

    if( oldState != atEndOfReport ) {
      getReportViewer().firePropertyChange( "ViewIsAtEndOfReport", oldState, atEndOfReport );
    }

    return atEndOfReport;
  }

  /**
   * Returns the load status flag based on the state of the variables.
   *
   * @return the loading status
   */
  int getLoadingStatus() {
    // -1 stopped or canceled, 0 not ready, 1 loading, 2 done.
    if( isRenderingStopped() || isLoadingCanceled() ) {
      return -1;
    } else if( reportReady ) {
      if( !pageCountKnown || isLoadingPages() ) {
        return 1;
      } else {
        return 2;
      }
    }
    return 0;
  }

  /**
   * Called to find out if prompts are being applied.
   *
   * @return true if in the middle of applying prompts.
   */
  boolean isApplyingPrompts() {
    return applyingPrompts;
  }

  void setHyperlinksEnabled( boolean enabled ) {
    hyperlinksEnabled = enabled;
  }

  /**
   * Return if hyperlinks are enabled.
   *
   * @return true if enabled.
   */
  boolean isHyperlinksEnabled() {
    return hyperlinksEnabled;
  }

  MouseMotionAdapter getDragListener() {
    return dragListener;
  }

  MouseListener getMouseListener() {
    return mouseHandler;
  }

  /**
   * Set whether the view is currently being updated.
   *
   * @param viewUpdating flag if the view is being updated.
   */
  public void setViewUpdating( boolean viewUpdating ) {
    this.viewUpdating = viewUpdating;
  }

  /**
   * Is the view currently being updated. Callback methods may use this to make sure no layout work is being redundantly
   * performed.
   *
   * @return the flag indicating that the view is currently being updated.
   */
  public boolean isViewUpdating() {
    return viewUpdating;
  }

  /**
   * Set if the report is being refreshed.
   *
   * @param refreshing flag
   */
  public void setRefreshing( boolean refreshing ) {
    this.refreshing = refreshing;
  }

  /**
   * Returns if the report is being refreshed.
   *
   * @return the flag indicating this
   */
  public boolean isRefreshing() {
    return refreshing;
  }

  /**
   * @param scrollTarget the target bounds where the view port will be put
   */
  public void setScrollTarget( Rectangle scrollTarget ) {
    this.scrollTarget = scrollTarget;
  }

  /**
   * @return the target bounds where the view port will be put
   */
  public Rectangle getScrollTarget() {
    return this.scrollTarget;
  }

  /**
   * Flag for whether the viewer's page listing has been locked. Set while the pages are removed in
   * {@link #redrawPages(boolean)}.
   *
   * @param pageListLocked flag for whether the viewer's page listing has been locked
   */
  public void setPageListLocked( boolean pageListLocked ) {
    this.pageListLocked = pageListLocked;
  }

  private boolean pageListLocked;

  /**
   * Returns whether the page listing is locked.
   *
   * @see #pageListLocked
   * @return true for locked
   */
  public boolean isPageListLocked() {
    return pageListLocked;
  }

  /**
   * Return a flag for whether there has ever been a check for total page count.
   *
   * @return true if the page count has been checked already
   */
  protected boolean isPageCountKnown() {
    return pageCountKnown;
  }

  /**
   * Turn off prompt-on-refresh, refresh the document and enqueue a task that restores the prompt-on-refresh setting.
   */
  public void promptAndRefresh() {
    // make sure we aren't currently applying prompts, no other pages are currently loading
    if( !isApplyingPrompts() && !isLoadingPages() && !isRenderingStopped() && !isLoadingCanceled() ) {

      // Prompt-on-refresh is switched off so refresh uses the stored values. The restoring task is
      // queued after the page count task that refresh enqueues.
      final ReportDocument doc = getDocument();
      final boolean promptOnRefresh = doc.isPromptOnRefresh();
      final String promptValue = doc.getReportProperty( "promptonrefresh" );

      // turn off prompt-on-refresh to use the stored prompt values
      doc.setPromptOnRefresh( false );
      doc.getProperties().remove( "promptonrefresh" );

      refresh();
      renderQueue.enqueue( new Runnable() {
        public void run() {
          doc.setPromptOnRefresh( promptOnRefresh );
          doc.setReportProperty( "promptonrefresh", promptValue );
        }
      } );
    }
  }

  void resetHighlight( int page ) {
    // An empty Area replaces the page's highlight.
    highlightAreas.put( page, new Area() );
  }

  void addHighlight( Area highlights, int page ) {
    Area area = highlightAreas.get( page );
    if( area != null ) {
      area.add( highlights );
    } else {
      // The first Area is stored as given, so later changes to it by the caller show up here.
      highlightAreas.put( page, highlights );
    }
  }

  void transformHighlight( AffineTransform at, int page ) {
    Area area = highlightAreas.get( page );
    if( area != null ) {
      area.transform( at );
    }
  }

  public Area getHighlight( int page ) {
    Area area = highlightAreas.get( page );
    if( area != null ) {
      return area;
    }
    // A missing page gets an empty Area that is not stored.
    return new Area();
  }
}
