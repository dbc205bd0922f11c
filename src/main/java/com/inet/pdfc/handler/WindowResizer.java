package com.inet.pdfc.handler;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ToolbarIcon;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.event.MouseInputListener;

/**
 * Allows to resize and move a {@link Window} with the mouse. The listener
 * installs itself on the given window.
 */
public class WindowResizer implements MouseInputListener {

    // border regions returned by getPointState
    private static final int NORTH_WEST = 0;
    private static final int NORTH = 1;
    private static final int NORTH_EAST = 2;
    private static final int EAST = 3;
    private static final int SOUTH_EAST = 4;
    private static final int SOUTH = 5;
    private static final int SOUTH_WEST = 6;
    private static final int WEST = 7;
    /**
     * Values 0 to 7 are border regions, and MOVE is the inside, where dragging moves the window.
     * The value -1 means neither moving nor resizing.
     */
    private static final int MOVE = 8;

    private Window window;
    private Point pressPoint;
    /**
     * -1 whenever no press is active.
     */
    private int resizeEdge = -1;
    private boolean resizing;
    
    /**
     * Constructor. Install a window listener to the given window.
     * 
     * @param window to resize
     */
    public WindowResizer(Window window) {
        this.window = window;
        installListeners();
    }

    /**
     * Called once from the constructor. AWT keeps duplicate listeners, so a second call would
     * handle every event twice.
     */
    void installListeners() {
        window.addMouseListener(this);
        window.addMouseMotionListener(this);
    }

    /**
     * True if the window is currently being resized.
     * 
     * @return true if resizing is active
     */
    public boolean isResizing() {
        return resizing;
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited( MouseEvent evt ) {
        // mouseMoved is not called once the pointer is outside, so the resize cursor is reset
        // here.
        window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed( MouseEvent evt ) {
        pressPoint = evt.getPoint();
        // The edge is fixed at press time. A drag keeps resizing that edge even after the pointer
        // leaves the border strip.
        resizeEdge = getPointState(pressPoint);
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased( MouseEvent evt ) {
        // Reset before the cursor is chosen, so it goes back to the default cursor.
        resizeEdge = -1;
        window.setCursor(cursorForEdge(resizeEdge));
        if (resizing) {
            setResizing(false);
            window.repaint();
        }
    }

    /**
     * Set if we are resizing.
     * 
     * @param b true  if we are resizing, false otherwise
     */
    public void setResizing( boolean b ) {
        resizing = b;
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mouseMoved(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseMoved( MouseEvent evt ) {
        int state = getPointState(evt.getPoint());
        window.setCursor(cursorForEdge(state));
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mouseDragged(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseDragged( MouseEvent evt ) {
        if (window instanceof AnimatedFrame) {
            // A maximized AnimatedFrame is neither moved nor resized, and its cursor is left
            // unchanged.
            if ((((AnimatedFrame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) > 0) {
                return; // cant resize on max frame
            }
        }

        window.setCursor(cursorForEdge(resizeEdge));

        Point p = evt.getPoint();
        Rectangle b = window.getBounds();

        Dimension min = window.getMinimumSize();

        if (resizeEdge == -1) {
            return;
        }

        // Resizing
        if (resizeEdge == MOVE) {
            // Screen position minus the press offset keeps the grabbed point under the pointer.
            // Example: pressed at (100,10) and now at screen (500,300) gives origin (400,290).
            b.x = evt.getXOnScreen() - pressPoint.x;
            b.y = evt.getYOnScreen() - pressPoint.y;
        } else if (resizeEdge == SOUTH) {
            // p is relative to the window origin, so for the south and east edges the pointer
            // coordinate is the new size directly, kept at least at the minimum.
            b.height = Math.max(p.y, min.height);
        } else if (resizeEdge == NORTH) {
            // For the north and west edges, p is how far the edge moves, capped so the size never
            // falls below the minimum. Example: height 400, min 300, p.y 150 gives delta 100,
            // y+100, height 300. A negative p.y grows the window.
            int delta = Math.min(p.y, b.height - min.height);
            b.y += delta;
            b.height -= delta;
        } else if (resizeEdge == WEST) {
            int delta = Math.min(p.x, b.width - min.width);
            b.x += delta;
            b.width -= delta;
        } else if (resizeEdge == EAST) {
            b.width = Math.max(p.x, min.width);
        } else if (resizeEdge == NORTH_WEST) {
            int delta = Math.min(p.y, b.height - min.height);
            b.y += delta;
            b.height -= delta;

            delta = Math.min(p.x, b.width - min.width);
            b.x += delta;
            b.width -= delta;
        } else if (resizeEdge == NORTH_EAST) {
            int delta = Math.min(p.y, b.height - min.height);
            b.y += delta;
            b.height -= delta;

            b.width = Math.max(p.x, min.width);
        } else if (resizeEdge == SOUTH_EAST) {
            b.width = Math.max(p.x, min.width);
            b.height = Math.max(p.y, min.height);
        } else if (resizeEdge == SOUTH_WEST) {
            int delta = Math.min(p.x, b.width - min.width);
            b.x += delta;
            b.width -= delta;

            b.height = Math.max(p.y, min.height);
        }

        if (resizeEdge == MOVE) {
            window.setBounds(b);
        } else {
            if (b.height >= min.height || b.width >= min.width) {
                // Verify requested dimensions:
                b.width = Math.max(b.width, min.width);
                b.height = Math.max(b.height, min.height);
                // The flag stays true until mouseReleased clears it and repaints.
                setResizing(true);
                window.setBounds(b);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked( MouseEvent e ) {
        // A double click toggles maximize through WindowActionHandler, the same path the toolbar
        // buttons use. consume marks the event as handled for later listeners.
        if (e.getClickCount() == 2 && (window instanceof AnimatedFrame)) {
            if (Repository.<AnimatedFrame>get(AnimatedFrame.class).getExtendedState() == Frame.MAXIMIZED_BOTH) {
                Repository.<WindowActionHandler>get(WindowActionHandler.class).actionPerformed(
                        new ActionEvent(this, 0, ToolbarIcon.NORMALIZE.toString()));
            } else {
                Repository.<WindowActionHandler>get(WindowActionHandler.class).actionPerformed(
                        new ActionEvent(this, 0, ToolbarIcon.MAXIMIZE.toString()));
            }
            e.consume();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.swing.event.MouseInputListener#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered( MouseEvent e ) {
    }

    /**
     * Returns the cursor to draw based on a given point state.
     * 
     * @param edge
     *            the border region relative to the frame
     * @return the cursor
     */
    private Cursor cursorForEdge( int edge ) {
        switch( edge ) {
        case NORTH_WEST:
            return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        case NORTH:
            return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        case NORTH_EAST:
            return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        case EAST:
            return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        case SOUTH_EAST:
            return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        case SOUTH:
            return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        case SOUTH_WEST:
            return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        case WEST:
            return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        default:
            return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        }
    }

    /**
     * Returns the side or corner that is at the current point.
     * 
     * @param p
     *            the point to check relative to the left top corner of the
     *            window
     * @return int constant indicating the border
     */
    public int getPointState( Point p ) {
        // Create boundary region
        int width = 6; // Width of side and corner region
        // A 6-pixel strip counts as border, and corners are found first by x. Example for 800x600:
        // (3,300) is WEST, (797,598) is SOUTH_EAST, (400,300) is MOVE.
        int x = p.x;
        int y = p.y;
        int w = window.getWidth();
        int h = window.getHeight();

        if (window instanceof JFrame) {
            // A maximized JFrame returns -1, so it shows the default cursor and cannot be moved or
            // resized.
            if (((JFrame) window).getExtendedState() == Frame.MAXIMIZED_BOTH) {
                return -1;
            }
        }

        int edge = MOVE;

        if (x <= width) {
            if (y <= width) {
                // Northwest corner
                edge = NORTH_WEST;
            } else if (y >= h - width) {
                // Southwest corner
                edge = SOUTH_WEST;
            } else {
                // West side
                edge = WEST;
            }
        } else if (x >= w - width) {
            if (y <= width) {
                // Northeast corner
                edge = NORTH_EAST;
            } else if (y >= h - width) {
                // Southeast corner
                edge = SOUTH_EAST;
            } else {
                // East side
                edge = EAST;
            }
        } else if (y <= width) {
            // North side
            edge = NORTH;
        } else if (y >= h - width) {
            // South side
            edge = SOUTH;
        }

        // An AnimatedFrame that is not expanded turns every border region into MOVE, so it can be
        // dragged but not resized.
        if (edge != MOVE && (window instanceof AnimatedFrame)) {
            // a frame that is not expanded can only be moved
            if (!((AnimatedFrame) window).isExpanded()) {
                if (edge < 0) {
                    edge = -1;
                } else {
                    edge = MOVE;
                }
            }

        }

        return edge;
    }
}
