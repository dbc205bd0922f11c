/*
 * Draws the divider between the two pages of the comparison view: a gray bar with a gradient
 * centre line, a light strip with a shadow along the bottom 15 px, and page painting over the
 * upper part. Wheel events without Control go to the right scroll pane's listeners, so scrolling
 * over the divider scrolls the pages. A double-click centres the divider.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.gui.ComparisonView.DividerShadowSplitPaneUI;
import com.inet.pdfc.i18n.Messages;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane divider with a shadow
 */
class SplitDivider extends BasicSplitPaneDivider {
    /** divider UI. */
    final DividerShadowSplitPaneUI ui;

    /**
     * @param ui DividerShadowSplitPaneUI
     * @param basicSplitPaneUI BasicSplitPaneUI
     */
    SplitDivider( DividerShadowSplitPaneUI ui, BasicSplitPaneUI basicSplitPaneUI ) {
        super( basicSplitPaneUI );
        this.ui = ui;
        // Needed so the process*Event overrides receive events even when no listeners are
        // registered.
        enableEvents( AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK );
        ui.view.setToolTipText( Messages.getMsg( "Tooltip.CenterDivider" ) );
    }

    @Override
    public void paint( Graphics g ) {
        int w = getWidth();
        int h = getHeight();
        Graphics2D g2d = (Graphics2D)g;

        // Everything above the bottom 15 px is the bar; the rest is a separate strip.
        int middle = (h - 15);
        g2d.setColor( GuiConstants.gray167 );
        g2d.fillRect( 0, 0, w, middle );

        // The gradient runs from one eighth to seven eighths of the bar. Example: h 415 gives a
        // bar of 400 px and a gradient from 50 to 350, with the end colours extending beyond.
        int shadowBottom = middle / 8;
        int shadowTop = middle - (middle / 8);
        g2d.setPaint( new LinearGradientPaint( new Point2D.Float( 0, shadowBottom ), new Point2D.Float( 0, shadowTop ),
                                      new float[]{0f, 0.33f, 0.66f, 1f}, new Color[]{GuiConstants.gray167, GuiConstants.gray117, GuiConstants.gray117, GuiConstants.gray167} ) );
        g2d.fillRect( w / 2 - 1, 0, 2, middle );

        g2d.setColor( GuiConstants.lightText );
        g2d.fillRect( 0, middle, w, h - middle );

        // The shadow source lies just above the strip, 6 px wider on each side, and the clip keeps
        // the shadow inside the strip.
        Rectangle src = new Rectangle( -6, middle - 12, w + 12, 12 );
        Rectangle dst = new Rectangle( 0, middle, w, h - middle );

        g2d.setClip( dst );
        ui.shadow.paintShadow( src, dst, g2d, false );

        Rectangle r = new Rectangle( 0, 0, w, middle );
        g2d.setClip( r );
        ui.view.pagePainter.paint( g2d, r, true, false, false );
    }

    @Override
    protected void setMouseOver( boolean mouseOver ) {
        if( mouseOver ) {
            setCursor( Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );
        } else {
            setCursor( Cursor.getDefaultCursor() );
        }
    }

    @Override
    protected void processMouseWheelEvent( MouseWheelEvent e ) {
        // Control-wheel events are not forwarded. Otherwise the page selection is cleared, and the
        // event is converted to the scroll pane's coordinates before the listeners are called.
        if( !e.isControlDown() ) {
            ui.view.pageRenderer.setSelection( null );
            MouseWheelEvent scrollEvent = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e,
                                                                                            ui.view.rightScrollPane );
            MouseWheelListener[] wheelListeners = ui.view.rightScrollPane.getMouseWheelListeners();
            for( MouseWheelListener mouseWheelListener : wheelListeners ) {
                mouseWheelListener.mouseWheelMoved( scrollEvent );
            }
        }
    }

    @Override
    protected void processMouseEvent( MouseEvent e ) {
        if( e.getClickCount() > 1 ) {
            // Example: a width of 1030 and a divider size of 10 give (1030 - 30 - 10) / 2 = 495.
            // The event is then consumed, so the base class never sees the double-click.
            splitPane.setDividerLocation( (splitPane.getWidth() - 30 - splitPane.getDividerSize()) / 2 );
            e.consume();
        }
        if( e.isConsumed() ) {
            return;
        }
        super.processMouseEvent( e );
    }
}
