package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.model.ResultHitTester;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.results.painter.DiffBlockModel.DiffBlock;
import com.inet.pdfc.results.painter.DiffOverlayPainter;
import com.inet.pdfc.results.painter.ViewLayout;
import com.inet.pdfc.util.RectangleUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A floating window which shows details of a diff marker.
 */
public final class DiffGroupPopup {

    /**
     * Created on the first placement and reused afterwards; it is only hidden, never disposed
     * here.
     */
    private DiffGroupWindow window;

    private ComparisonView viewer;

    private ResultHitTester hitTester;

    private DiffOverlayPainter highlighter;

    private DiffBlockModel markers;

    /**
     * Creates a new DiffGroupPopup.
     *
     * @param viewer this class needs the viewer to find out where to place the
     *            marker details window
     * @param highlighter access to the DiffHighlighter is required to show
     *            marker details
     * @param markers detail window needs the diff block model to find the marker
     *            the mouse hovers over
     * @param hitTester detail window needs the hit tester to find out which diff
     *            group has been clicked
     */
    public DiffGroupPopup( ComparisonView viewer, DiffOverlayPainter highlighter, DiffBlockModel markers,
                           ResultHitTester hitTester ) {
        this.viewer = viewer;
        this.highlighter = highlighter;
        this.markers = markers;
        this.hitTester = hitTester;
    }

    /**
     * Shows the diff marker details popup for the given mouse event.
     *
     * @param event mouse event for which the popup should be shown
     * @param leftSide true if this is the left side, false if it is the right
     *            side
     */
    public void showAtMouse( MouseEvent event, boolean leftSide ) {
        Point point = event.getPoint();
        // In overlap mode each side's panel is shifted vertically, so the point is shifted back
        // before the page lookup. The hit test below receives the same shifted point.
        if( viewer.isOverlapActive() ) {
            point.translate( 0, -viewer.getOverlapPanel().getVerticalOffset( leftSide ) );
        }
        // No popup is shown when no block lies under the point.
        DiffBlock marker = viewer.findPageAt( point, leftSide );
        if( marker != null ) {
            // Maps the hit group to the first block whose groups contain it. A group found in no
            // block throws IllegalStateException instead of returning null.
            MarkerHit hit = hitTester.hitTest( point, leftSide, new ResultHitTester.Resolver<MarkerHit>() {
                @Override
                public MarkerHit resolve( DiffGroup group, Modification modification, int hprot ) {
                    for( DiffBlock current : markers.getBlocks() ) {
                        if( current.getGroups().contains( group ) ) {
                            MarkerHit markerHit = new MarkerHit();
                            markerHit.marker = current;
                            markerHit.group = group;
                            markerHit.modification = modification;
                            return markerHit;
                        }
                    }
                    throw new IllegalStateException( "DiffGroup " + group + " was not found in any marker!" );
                }
            } );
            // Without a hit, the block from findPageAt is kept and no row is preselected.
            if( hit != null ) {
                marker = hit.marker;
            }
            DiffGroup group = hit != null ? hit.group : null;
            Modification modification = hit != null ? hit.modification : null;
            placeWindow( event.getXOnScreen(), event.getYOnScreen(), marker, leftSide, group, modification );
        }
    }

    /**
     * Shows a marker window for a given diff marker
     *
     * @param marker diff marker which details should be shown
     * @param leftSide true if this is the left side, false if it is the right
     *            side
     */
    public void showForMarker( DiffBlock marker, boolean leftSide ) {
        Point location = viewer.getLocationOnScreen();
        // The anchor is a quarter of the viewer width for the left side and half for the right, at
        // mid height. Example: an 800 px wide viewer at screen x 100 gives x 300 for the left side
        // and 500 for the right.
        placeWindow( viewer.getWidth() / ( leftSide ? 4 : 2 ) + location.x,
                     viewer.getHeight() / 2 + location.y,
                     marker, leftSide, null, null );
    }

    private void placeWindow( int x, int y, DiffBlock marker, boolean leftSide,
            DiffGroup group, Modification modification ) {
        // Acts as a toggle: a call while the window is visible only hides it.
        if( window == null ) {
            createWindow( viewer );
        } else if( window.isVisible() ) {
            hide();
            return;
        }
        // The size is reset before pack so the window is sized from the new content, not from its
        // previous bounds.
        window.setSize( new Dimension( 0, 0 ) );
        window.setDifferences( marker, leftSide, group, modification );
        window.pack();
        Dimension size = window.getSize();

        // coordinates of the window
        int popupX = x - size.width / 2;
        JViewport viewport = viewer.getScrollPane( leftSide ).getViewport();
        int viewportBottom = viewport.getHeight();
        Point viewportLoc = viewport.getLocationOnScreen();
        Rectangle markerRect = computeMarkerBounds( marker, leftSide );

        // below the marker, but not below the viewport
        int popupY = Math.min( viewportLoc.y + viewportBottom, markerRect.y + markerRect.height + viewportLoc.y + 5 );
        // The alternative position is 5 px above the marker. It is negative when there is no room
        // above.
        int popupYOnTop = markerRect.y - window.getHeight() + viewportLoc.y - 5;

        // find the screen which contains the requested location
        Rectangle screen = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for( GraphicsDevice gd : gs ) {
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for( GraphicsConfiguration gc1 : gc ) {
                Rectangle bounds = gc1.getBounds();
                if( bounds.contains( x, y ) ) {
                    screen = bounds;
                }
            }
        }
        if( screen != null ) {
            // Clamps to the screen horizontally. A window wider than the screen starts at the
            // screen's left edge.
            if( popupX < screen.x ) {
                popupX = screen.x;
            } else if( popupX + size.width > screen.width + screen.x ) {
                popupX = Math.max( screen.x, screen.width - size.width + screen.x );
            }
            if( popupY < screen.y ) {
                popupY = screen.y;
            } else if( popupY + size.height > screen.height + screen.y ) {
                int screenEnd = Math.max( screen.y, screen.height - size.height + screen.y );

                // When the position above the marker is off the top, the window goes to y 0 or to
                // the lowest on-screen position. The choice depends on which overflow is smaller
                // and on the anchor y.
                if( popupYOnTop < 0 ) {
                    int bottomSpace = popupY - screenEnd;
                    int topSpace = Math.abs( popupYOnTop );
                    boolean upFits = topSpace < bottomSpace;
                    if( upFits && y > window.getHeight() || !upFits && y > screenEnd ) {

                        popupY = 0;
                    } else {
                        popupY = screenEnd;
                    }

                } else {
                    // Otherwise the window is flipped above the marker.
                    popupY = popupYOnTop;
                }
            }
            // A window larger than the screen is shrunk to the screen size; its location stays as
            // computed.
            if( size.height > screen.height || size.width > screen.width ) {
                window.setSize( Math.min( size.width, screen.width ), Math.min( size.height, screen.height ) );
            }
        }
        window.setLocation( popupX, popupY );
        window.setVisible( true );
    }

    /**
     * Returns the marker rectangle scaled by zoom, with y shifted by the page index offset and
     * made relative to the top of the visible page bounds.
     */
    private Rectangle computeMarkerBounds( DiffBlock marker, boolean leftSide ) {
        ComparisonView currentViewer = Repository.get( ComparisonView.class );
        int offset = currentViewer.findPageIndex( 0, leftSide, true );
        Rectangle markerRect = RectangleUtils.scale( currentViewer.getZoom(),
                                                     leftSide ? marker.getLeftBounds() : marker.getRightBounds() );
        markerRect.y += offset;
        ViewLayout.OffsetRectangle pageRect = currentViewer.getPageBounds( leftSide );
        markerRect.y -= pageRect.y;
        return markerRect;
    }

    private void createWindow( Component component ) {
        window = new DiffGroupWindow( SwingUtilities.getWindowAncestor( component ), highlighter );
        // Losing activation, e.g. by clicking into another window, hides the popup.
        window.addWindowListener( new WindowAdapter() {
            @Override
            public void windowDeactivated( WindowEvent e ) {
                hide();
            }
        } );
    }

    /**
     * Hide the currently displayed detail window.
     */
    public void hide() {
        // Does nothing before the window was first created.
        if( window != null ) {
            window.setVisible( false );
        }
    }

    /**
     * Hides the pop up if it is visible and the associated marker is not visible in
     * the result view anymore.
     */
    public void hideIfOutOfView() {
        if( window != null && window.isVisible() ) {
            DiffBlock marker = window.getMarker();
            ComparisonView viewer = Repository.get( ComparisonView.class );
            Rectangle markerLeft = RectangleUtils.scale( viewer.getZoom(),
                                                         marker.getLeftBounds() );
            Rectangle markerRight = RectangleUtils.scale( viewer.getZoom(),
                                                          marker.getRightBounds() );
            ViewLayout.OffsetRectangle leftBounds = viewer.getPageBounds( true );
            ViewLayout.OffsetRectangle rightBounds = viewer.getPageBounds( false );
            // Hides only when the marker lies outside the page bounds on both sides. Being visible
            // on either side keeps the popup open.
            if( ( markerLeft.getMaxY() < leftBounds.y || markerLeft.getMinY() > leftBounds.y + leftBounds.height ) &&
                    ( markerRight.getMaxY() < rightBounds.y ||
                            markerRight.getMinY() > rightBounds.y + rightBounds.height ) ) {
                hide();
            }
        }
    }

    /**
     * Result of the hit test: the block containing the hit group, plus the group and modification.
     */
    private class MarkerHit {

        private DiffBlock marker;

        private DiffGroup group;

        private Modification modification;

    }
}
