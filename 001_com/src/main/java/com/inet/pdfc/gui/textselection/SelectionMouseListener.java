package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.ZoomViewport;
import com.inet.pdfc.textselection.PdfTextSelection;

import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Mouse listener for handling text selection
 */
public class SelectionMouseListener extends MouseAdapter
{
    private ComparisonView viewer;

    private boolean forceLeft;

    private boolean hovering = false;

    private boolean pressed = false;

    private ZoomViewport overlay;

    private AutoScroller autoScroller;

    private Rectangle2D hoverBounds;

    private Window window;

    /**
     * Distance in pixels from an overlay edge within which dragging starts auto-scrolling.
     */
    private static final int EDGE_MARGIN = 40;

    /**
     * Creates a new {@link SelectionMouseListener}
     *
     * @param viewer the viewer the pages belong to
     * @param forceLeft whether the selection is used for the left page
     *            (otherwise the currently visible page will be used)
     * @param overlay the panel that is used for creating the selection
     */
    public SelectionMouseListener(ComparisonView viewer, boolean forceLeft, ZoomViewport overlay)
    {
        this.viewer = viewer;
        this.forceLeft = forceLeft;
        this.overlay = overlay;
        this.autoScroller = new AutoScroller( viewer.getScrollPane( forceLeft ), viewer.getScrollPane( false ), this );
    }

    @Override
    public void mouseDragged( MouseEvent e )
    {
        if( hovering && pressed )
        {
            // toLocalPoint moves the point in place. e.getPoint() returns a new Point, so p2 still
            // starts from the event position.
            Point p = toLocalPoint( e.getPoint() );
            viewer.getTextSelection().updateSelection( p, isLeft() );

            Point p2 = SwingUtilities.convertPoint( e.getComponent(), e.getPoint(), overlay );
            int h = overlay.getHeight();
            int w = overlay.getWidth();
            double diffY = p2.getY() - h;
            // Speed grows with depth into the margin and keeps growing past the edge. For example,
            // height 600 and y 590 give speed 30; y 10 at the top gives -30. The bottom test comes
            // first, so it wins when the overlay is shorter than two margins.
            if( diffY > -EDGE_MARGIN )
            {
                autoScroller.setVerticalSpeed( (int)( diffY + EDGE_MARGIN ) );
            }
            else if( p2.getY() < EDGE_MARGIN )
            {
                autoScroller.setVerticalSpeed( (int)( p2.getY() - EDGE_MARGIN ) );
            }
            else
            {
                autoScroller.setVerticalSpeed( 0 );
            }
            double diffX = p2.getX() - w;
            if( diffX > -EDGE_MARGIN )
            {
                autoScroller.setHorizontalSpeed( (int)( diffX + EDGE_MARGIN ) );
            }
            else if( p2.getX() < EDGE_MARGIN )
            {
                autoScroller.setHorizontalSpeed( (int)( p2.getX() - EDGE_MARGIN ) );
            }
            else
            {
                autoScroller.setHorizontalSpeed( 0 );
            }
        }
    }

    @Override
    public void mousePressed( MouseEvent e )
    {
        TextSelectionManager selectionMgr = viewer.getTextSelection();

        if( e.getButton() == MouseEvent.BUTTON1 )
        {
            if( hovering )
            {
                // The anchor snaps to the center of the hovered char, not the click point.
                // hovering true means mouseMoved has set hoverBounds.
                selectionMgr.setAnchor( new Point( (int)hoverBounds.getCenterX(), (int)hoverBounds.getCenterY() ), isLeft() );
            }

            // Clears the old highlight but keeps the anchor just set.
            selectionMgr.reset();
            viewer.repaint();
            pressed = true;
        }
        else
        {
            // Any other button ends drag selection.
            pressed = false;
        }
        viewer.requestFocus();
        autoScroller.stop();
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
        pressed = false;
        autoScroller.stop();
    }

    @Override
    public void mouseMoved( MouseEvent e )
    {
        if( window == null )
        {
            window = SwingUtilities.getWindowAncestor( viewer );
        }
        Point point = toLocalPoint( e.getPoint() );

        Rectangle2D outsideRect = null;

        Set<PdfTextSelection> infos = viewer.getTextSelection().getSelections( isLeft() );
        // This locks the same set the selection manager locks when it iterates.
        synchronized( infos )
        {
            for( PdfTextSelection info : infos )
            {
                // A direct hit on an info wins at once and ends the search. Within it, the last
                // char rectangle containing the point becomes hoverBounds.
                Rectangle2D bb = info.getBounds2().getBounds2D();
                if( bb.contains( point ) )
                {
                    hoverBounds = bb;

                    // try to get the more specific bounds
                    for( Rectangle2D r : info.getCharRects() )
                    {
                        if( r.contains( point ) )
                        {
                            hoverBounds = r;
                        }
                    }

                    overlay.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
                    hovering = true;

                    return;

                }
                else if( isNear( bb, point ) )
                {
                    // A near miss is only remembered. Later infos can replace it, and a direct hit
                    // on any later info still wins.
                    outsideRect = bb;

                    for( Rectangle2D r : info.getCharRects() )
                    {
                        if( isNear( r, point ) )
                        {
                            outsideRect = r;
                        }
                    }
                }
            }
        }

        if( outsideRect != null )
        {
            hoverBounds = outsideRect;
            overlay.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
            hovering = true;
            return;
        }

        hovering = false;
        overlay.setCursor( Cursor.getDefaultCursor() );
    }

    /**
     * Calculates a point in local coordinates of the page from (absolute) Point in @{code viewer}.
     *
     * @param p the point in absolute coordinates
     * @return the point in local coordinates
     */
    private Point toLocalPoint( Point p )
    {
        // Subtracts the page origin (x, then y) from the point itself, so the caller's Point is
        // modified.
        p.translate( -viewer.findPageIndex( 0, isLeft(), false ), -viewer.findPageIndex( 0, isLeft(), true ) );
        if( viewer.isOverlapActive() )
        {
            // In overlap mode, the vertical offset of the chosen side is removed as well.
            p.translate( 0, -viewer.getOverlapPanel().getYOffset( isLeft() ) );
        }
        return p;
    }

    /**
     * Refresh the current selection. Sets the current endpoint of the selection
     * to the current mouse location.
     */
    public void refreshSelection()
    {
        // Called during auto-scroll, when no mouse event arrives. It therefore reads the global
        // pointer and converts it from screen to page panel coordinates.
        Point p = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen( p, viewer.getPagePanel( isLeft() ) );
        p = toLocalPoint( p );

        viewer.getTextSelection().updateSelection( p, isLeft() );
    }

    /**
     * Returns whether the selection should happen on the left page
     *
     * @return true, if the selection happens on the left page
     */
    private boolean isLeft()
    {
        // select left if we're in overlap mode and showing the left page or if forced
        return forceLeft || viewer.isOverlapActive() && viewer.getOverlayAlpha() < 0.5f;
    }

    /**
     * Returns whether a point is close to a given rectangle
     *
     * @param r the rectangle
     * @param p the point
     * @return whether the point is near the rectangle
     */
    private boolean isNear(Rectangle2D r, Point p) {
        // Tolerance is two thirds of the width sideways and half the height vertically, each at
        // least 5. For example, a 30x12 rect gives 20 and 6.
        double d = r.getWidth() / 3d * 2d;
        if( d < 5 ) {
            d = 5;
        }
        double e = r.getHeight() /2;
        if( e < 5 ) {
            e = 5;
        }
        if( r.getMinX()-d > p.getX()) {
            return false;
        }
        if( r.getMaxX()+d < p.getX()) {
            return false;
        }
        if( r.getMinY()-e > p.getY()) {
            return false;
        }
        if( r.getMaxY()+e < p.getY()) {
            return false;
        }
        return true;
    }
}
