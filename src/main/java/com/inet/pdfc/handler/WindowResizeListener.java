/*
 * Lets a window be moved and resized by dragging, using its own mouse events. getEdge classifies a
 * point as a 6-pixel border zone (0 to 7), the interior (8, move) or nothing (-1). mousePressed
 * stores that zone and the press offset, mouseMoved and mouseDragged set the matching cursor, and
 * mouseDragged changes the window bounds. The resizing flag is set during a resize drag and
 * cleared, with a repaint, on release. For a MainWindow, maximized windows cannot be dragged, a
 * closed side panel turns border zones into move zones, and a double click toggles maximize
 * through the window's action handler.
 */
package com.inet.pdfc.handler;

import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.TitleBarAction;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.event.MouseInputListener;

/**
 * A utility class to manage resizing of a JFrame
 */
public class WindowResizeListener implements MouseInputListener {

    private Window window;

    /**
     * Press point in window coordinates. For moving it is the offset subtracted from the screen
     * position, so the grabbed point stays under the cursor.
     */
    private Point pressPoint;

    /**
     * Zone returned by getEdge at the last press; -1 when no drag is active.
     */
    private int resizeEdge = -1;

    private boolean resizing;


    public WindowResizeListener(Window window) {
        this.window = window;
        // The listener attaches itself, so creating it is enough to enable moving and resizing.
        addListeners();
    }

    void addListeners() {
        window.addMouseListener(this);
        window.addMouseMotionListener(this);
    }

    public boolean isResizing() {
        return resizing;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressPoint = e.getPoint();
        resizeEdge = getEdge(pressPoint);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Reset to -1 first, so the cursor goes back to the default through getResizeCursor's
        // default case.
        resizeEdge = -1;
        window.setCursor(getResizeCursor(resizeEdge));
        if(resizing) {
            setResizing(false);
            window.repaint();
        }
    }

    public void setResizing(boolean resizing) {
        this.resizing = resizing;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        int edge = getEdge(e.getPoint());
        window.setCursor(getResizeCursor(edge));
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        //don't allow resize actions on maximized windows
        if(window instanceof MainWindow) {
            int extendedState = ((MainWindow)window).getExtendedState();
            // MAXIMIZED_BOTH is the horizontal and vertical maximize bits together, so the mask
            // also stops drags when the window is maximized in only one direction.
            if((extendedState& JFrame.MAXIMIZED_BOTH)>0) {
                return;
            }
        }

        window.setCursor(getResizeCursor(resizeEdge));

        Point newPoint = e.getPoint();

        Rectangle bounds = window.getBounds();
        Dimension minSize = window.getMinimumSize();

        // A press outside every zone, or a press made while the window was maximized (where
        // getEdge gives -1), makes the drag do nothing.
        if (resizeEdge == -1) {
            return;
        } else if( resizeEdge == 8 ) {
            // Example: a press at (40,10) inside the window followed by a drag to screen point
            // (500,300) places the window at (460,290).
            int nx = e.getXOnScreen() - pressPoint.x;
            int ny = e.getYOnScreen() - pressPoint.y;
            bounds.x = nx;
            bounds.y = ny;
        } else if( resizeEdge == 5) {
            // For right and bottom edges the event point is relative to the window's top left, so
            // its coordinate is directly the new height or width, never below the minimum.
            bounds.height = Math.max(newPoint.y, minSize.height);
        } else if( resizeEdge == 1) {
            // For the top edge, newPoint.y is how far the pointer is below the top. The top moves
            // by that amount, but never so far that the height drops below the minimum. Example:
            // with height 400, minimum 300 and the pointer at y 150, diffH is 100, so y grows by
            // 100 and the height becomes 300. With the pointer at y -20, the top moves up 20 and
            // the height grows by 20.
            int diffH = bounds.height - minSize.height;
            int maxY = Math.min(newPoint.y, diffH);
            bounds.y += maxY;
            bounds.height -= maxY;
        } else if( resizeEdge == 7 ) {
            // The left edge uses the same rule on x and width.
            int diffW = bounds.width - minSize.width;
            int maxX = Math.min(newPoint.x, diffW);
            bounds.x += maxX;
            bounds.width -= maxX;
        } else if( resizeEdge == 3 ) {
            bounds.width = Math.max(newPoint.x, minSize.width);
        } else if( resizeEdge == 0) {
            int diffH = bounds.height - minSize.height;
            int maxY = Math.min(newPoint.y, diffH);
            bounds.y += maxY;
            bounds.height -= maxY;

            int diffW = bounds.width - minSize.width;
            int maxX = Math.min(newPoint.x, diffW);
            bounds.x += maxX;
            bounds.width -= maxX;
        } else if( resizeEdge == 2) {
            int diffH = bounds.height - minSize.height;
            int maxY = Math.min(newPoint.y, diffH);
            bounds.y += maxY;
            bounds.height -= maxY;

            bounds.width = Math.max(newPoint.x, minSize.width);
        } else if( resizeEdge == 4) {
            bounds.width = Math.max(newPoint.x, minSize.width);
            bounds.height = Math.max(newPoint.y, minSize.height);
        } else if( resizeEdge == 6) {
            int diffW = bounds.width - minSize.width;
            int maxX = Math.min(newPoint.x, diffW);
            bounds.x += maxX;
            bounds.width -= maxX;

            bounds.height = Math.max(newPoint.y, minSize.height);
        }

        if( resizeEdge == 8 ) {
            window.setBounds(bounds);
        } else if( bounds.height >= minSize.height || bounds.width >= minSize.width ) {
            bounds.width = Math.max(bounds.width, minSize.width);
            bounds.height = Math.max(bounds.height, minSize.height);

            setResizing(true);
            window.setBounds(bounds);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The double click goes through the action handler instead of calling setExtendedState
        // directly, so storeGuiState runs as it does for the title bar buttons.
        if(e.getClickCount()==2 && window instanceof MainWindow) {
            MainWindow mainWindow = (MainWindow)window;
            if(mainWindow.getExtendedState()==JFrame.MAXIMIZED_BOTH) {
                mainWindow.getActionHandler().actionPerformed(new ActionEvent(WindowResizeListener.this, 0, TitleBarAction.NORMALIZE.toString()));
            } else {
                mainWindow.getActionHandler().actionPerformed(new ActionEvent(WindowResizeListener.this, 0, TitleBarAction.MAXIMIZE.toString()));
            }
            e.consume();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        //not implemented
    }

    private Cursor getResizeCursor(int edge) {
        switch (edge) {
        case 0:
            return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        case 1:
            return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        case 2:
            return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        case 3:
            return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        case 4:
            return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        case 5:
            return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        case 6:
            return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        case 7:
            return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        default:
            return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        }
    }

    /**
     * Returns the edge at the given point: 0 to 7 clockwise from the top left corner,
     * 8 for moving the window, -1 for none.
     */
    public int getEdge(Point point) {
        final int locationRange = 6;
        int edge;
        int x = point.x;
        int y = point.y;
        int w = window.getWidth();
        int h = window.getHeight();
        // A maximized JFrame has no zones at all, so no resize cursor appears and drags do
        // nothing.
        if (window instanceof JFrame && ((JFrame)window).getExtendedState()==JFrame.MAXIMIZED_BOTH) {
            return -1;
        }

        int outside = -1;
        // Corners are checked first: a point within 6 pixels of both a vertical and a horizontal
        // side is a corner. Example: in an 800x600 window, (3,598) gives 6 (bottom left) and
        // (400,2) gives 1 (top).
        if (x <= locationRange) {
            if (y <= locationRange) {
                edge = 0;
            } else if (y >= h - locationRange) {
                edge = 6;
            } else {
                edge = 7;
            }
        } else if (x >= w - locationRange) {
            if (y <= locationRange) {
                edge = 2;
            } else if (y >= h - locationRange) {
                edge = 4;
            } else {
                edge = 3;
            }
        } else if (y <= locationRange) {
            edge = 1;
        } else if (y >= h - locationRange) {
            edge = 5;
        } else {
            edge = 8;
        }

        // For a MainWindow with its side panel closed, every border zone becomes 8, so the window
        // can only be moved, not resized.
        if(edge!=8 && window instanceof MainWindow && !((MainWindow)window).isPanelOpen()) {
            edge = edge>=0?8:outside;
        }
        return edge;
    }
}
