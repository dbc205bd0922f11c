/*
 * Turns mouse events on one side's page view into text selection. Moving over or near text sets
 * hovering and the text cursor. A primary press while hovering anchors a selection, and drags
 * extend it. Within 40 pixels of an edge, drags also start AutoScroller, whose timer calls
 * updateFromPointer so the selection follows content scrolled under a still pointer. While the
 * viewer is panning, each event clears the selection instead.
 */
package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ZoomingViewport;
import com.inet.pdfc.textselection.TextInfo;

import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Mouse listener which listens to the Document
 *
 */
public class SelectionMouseListener extends MouseAdapter
{

    private ComparePanel viewer;

    /**
     * Set only by mouseMoved; drags act only when both hovering and pressed are set.
     */
    private boolean hovering = false;

    private boolean pressed = false;

    private boolean left;

    private ZoomingViewport component;

    private AutoScroller autoScroller;

    private Window window;

    /**
     * @param viewer the source viewer which receives the events
     * @param leftSide determines if this listener should listen to left or the right side
     * @param component the component that shows the pages and gets the cursor
     */
    public SelectionMouseListener( ComparePanel viewer, boolean leftSide, ZoomingViewport component )
    {
        this.viewer = viewer;
        this.left = leftSide;
        this.component = component;
        // Horizontal scrolling uses this side's pane, while vertical scrolling always uses the
        // pane the viewer returns for false.
        this.autoScroller = new AutoScroller( viewer.getScrollPane( leftSide ), viewer.getScrollPane( false ), this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseDragged( MouseEvent e )
    {
        if( viewer.isPanning() )
        {
            reset();
            return;
        }
        if( hovering && pressed )
        {
            Point point = toDocumentPoint( e.getPoint() );
            viewer.getTextSelection().updateSelection( point, isLeft() );

            Point pointRelativeToContainer = SwingUtilities.convertPoint( e.getComponent(), e.getPoint(), component );

            int height = component.getHeight();
            int width = component.getWidth();

            // y is the distance past the bottom edge and is negative inside. With height 600, a
            // pointer at 590 gives speed 30, at 10 gives -30 from the top branch, and at 300 gives
            // 0.
            double y = pointRelativeToContainer.getY() - height;
            if( y > -40 )
            {
                autoScroller.setVerticalSpeed( (int)( y + 40 ) );
            }
            else if( pointRelativeToContainer.getY() < 40 )
            {
                autoScroller.setVerticalSpeed( (int)( pointRelativeToContainer.getY() - 40 ) );
            }
            else
            {
                autoScroller.setVerticalSpeed( 0 );
            }

            // Same rule horizontally: within 40 pixels of the right or left edge the speed grows
            // with how far into that band the pointer is.
            double x = pointRelativeToContainer.getX() - width;
            if( x > -40 )
            {
                autoScroller.setHorizontalSpeed( (int)( x + 40 ) );
            }
            else if( pointRelativeToContainer.getX() < 40 )
            {
                autoScroller.setHorizontalSpeed( (int)( pointRelativeToContainer.getX() - 40 ) );
            }
            else
            {
                autoScroller.setHorizontalSpeed( 0 );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
        if( viewer.isPanning() )
        {
            reset();
            return;
        }

        SelectionLayer textLayer = viewer.getTextSelection();
        if( e.getButton() == MouseEvent.BUTTON1 )
        {
            // Only a press over text anchors. The reset that follows clears any painted selection
            // in every case, so a press elsewhere just removes the old selection.
            if( hovering )
            {
                textLayer.startSelection( toDocumentPoint( e.getPoint() ), isLeft() );
            }
            textLayer.reset();
            viewer.repaint();
            pressed = true;
        }
        else
        {
            // Any other button ends dragging, so later drag events are ignored.
            pressed = false;
        }

        viewer.requestFocus();
        autoScroller.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased( MouseEvent e )
    {
        if( viewer.isPanning() )
        {
            reset();
            return;
        }

        pressed = false;
        autoScroller.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseMoved( MouseEvent e )
    {
        if( viewer.isPanning() )
        {
            reset();
            return;
        }

        if( window == null )
        {
            window = SwingUtilities.getWindowAncestor( viewer );
        }
        Point pt = toDocumentPoint( e.getPoint() );

        SelectionLayer.SideCache cache = viewer.getTextSelection().getSide( isLeft() );
        // Locks the cache while iterating, matching the monitor getSelectedText uses.
        synchronized( cache )
        {
            for( TextInfo info : cache.getTexts() )
            {
                Rectangle2D bounds = info.getBounds().getBounds2D();
                if( bounds.contains( pt ) )
                {
                    hovering = true;
                    component.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
                    return;
                }
                // A cheap test against the whole text bounds comes first; only then is each
                // character area checked with the same tolerance.
                if( isNear( bounds, pt ) )
                {
                    for( Rectangle2D onBounds : info.getAreas() )
                    {
                        if( isNear( onBounds, pt ) )
                        {
                            hovering = true;
                            component.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
                            return;
                        }
                    }
                }
            }
        }
        hovering = false;
        component.setCursor( Cursor.getDefaultCursor() );
    }

    /**
     * @return true if the selection works on the left side
     */
    private boolean isLeft()
    {
        // In overlap state the selection goes to the left side whenever the overlap alpha is below
        // 0.5, even for the right listener.
        return left || viewer.isOverlapState() && viewer.getOverlapAlpha() < 0.5f;
    }

    /**
     * Translates the given point in place into document coordinates and returns it. The point is
     * shifted by the page's horizontal centering offset, the vertical offset and, in overlap
     * state, the overlay's vertical offset. Callers pass fresh points from getPoint or MouseInfo.
     */
    private Point toDocumentPoint( Point pt )
    {
        int pageIndex = viewer.getPageIndexAt( pt.y, isLeft() );
        pt.translate( -viewer.getCenterOffset( pageIndex, isLeft(), false ),
            -viewer.getCenterOffset( 0, isLeft(), true ) );
        if( viewer.isOverlapState() )
        {
            pt.translate( 0, -viewer.getOverlayPanel().getVerticalOffset( isLeft() ) );
        }
        return pt;
    }

    private void reset()
    {
        viewer.getTextSelection().reset();
        viewer.repaint();
    }

    /**
     * Update selection form the pointer because the pointer didn't moved but data or scrolling has changed
     */
    public void updateFromPointer()
    {
        // Uses the current screen pointer position, converted into this side's page container
        // coordinates.
        Point pt = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen( pt, viewer.getPageContainer( isLeft() ) );
        Point p = toDocumentPoint( pt );
        viewer.getTextSelection().updateSelection( p, isLeft() );
    }

    private boolean isNear( Rectangle2D bounds, Point pt )
    {
        // tolerance: at least 5, else two thirds of the width and half of the height
        double dx = Math.max( 5, bounds.getWidth() / 3 * 2 );
        // Example: bounds 30 wide and 12 high give dx 20 and dy 6; a 6-high area gives dy 5.
        double dy = Math.max( 5, bounds.getHeight() / 2 );
        if( bounds.getMinX() - dx > pt.getX() )
        {
            return false;
        }
        if( bounds.getMaxX() + dx < pt.getX() )
        {
            return false;
        }
        if( bounds.getMinY() - dy > pt.getY() )
        {
            return false;
        }
        if( bounds.getMaxY() + dy < pt.getY() )
        {
            return false;
        }
        return true;
    }
}
