/*
 * Viewport whose mouse wheel either zooms the comparison view with Ctrl held or passes the event
 * on to the main scroll pane's own listeners. Zooming adjusts both scroll bars so the content
 * under the pointer stays roughly in place. When a position model is set, its value replaces the
 * vertical view position, so the viewport follows an external scroll value.
 */
package com.inet.pdfc.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ZoomViewport extends JViewport {

	/**
	 * When non-null, its value overrides the y of the reported view position.
	 */
	private BoundedRangeModel positionModel;

	private ComparisonView viewer;


	public ZoomViewport(final ComparisonView viewer, Component view) {
		this.viewer = viewer;
		setView(view);
		addMouseWheelListener( new MouseWheelListener() {
               @Override
               public void mouseWheelMoved(MouseWheelEvent e) {
                     if( e.isControlDown() ) {
                         zoomOnWheel( e );
                     } else {
                         JScrollPane scrollPane = viewer.getScrollPane( false );
                         // The event is converted into scroll-pane coordinates before it is passed
                         // on, so those listeners see positions relative to their own component.
                         e = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, scrollPane );
                         MouseWheelListener[] listeners = scrollPane.getMouseWheelListeners();
                         for( MouseWheelListener listener : listeners ) {
                             listener.mouseWheelMoved( e );
                         }
                     }
               }
        });
	}

    private void zoomOnWheel(MouseWheelEvent event) {
        double oldZoom = viewer.getZoom();
        JScrollBar vScroll = viewer.getScrollPane( false ).getVerticalScrollBar();
        JScrollBar hScroll = ((JScrollPane)getParent()).getHorizontalScrollBar();
        Rectangle vb = getViewRect();
        // The names are kept as they are: top holds the view x, hShift the view width, vShift the
        // view y and wShift the view height.
        int top = vb.x;
        int hShift = vb.width;
        int vShift = vb.y;
        int wShift = vb.height;
        // Negative rotation, the wheel turned away from the user, passes true to zoomBy.
        viewer.zoomBy( event.getWheelRotation() < 0, true );
        event.consume();
        double factor = viewer.getZoom() / oldZoom;
        // The new offset is factor times the old one, plus the pointer's fraction of the viewport
        // times the view extent times (factor - 1). Example: factor 2, x 100, width 400, pointer
        // at 200 of 400 gives 200 + 0.5 * 400 * 1 = 400. The result is clamped at 0.
        hScroll.setValue( Math.max(0, (int)( factor * top + (float)event.getPoint().x / getWidth() * hShift * (factor - 1) )));
        vScroll.setValue( Math.max(0, (int)( factor * vShift + (float)event.getPoint().y / getHeight() * wShift * (factor - 1) )));
    }

    /**
     * @param model the model whose value is used as the vertical view position
     */
    public void setPositionModel( BoundedRangeModel model ) {
        this.positionModel = model;
    }

    /** {@inheritDoc} */
    @Override
    public Point getViewPosition() {
		Point point = super.getViewPosition();
		if(positionModel != null) {
			// Only y is replaced; x still comes from the normal viewport position.
			point.y = positionModel.getValue();
		}
		return point;
	}
}
