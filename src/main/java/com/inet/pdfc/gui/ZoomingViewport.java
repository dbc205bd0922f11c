/*
 * A viewport that only handles the wheel in NORMAL view mode: with Ctrl held it zooms, otherwise
 * it forwards the event to the compare panel's main scroll pane. Zooming rescales the scroll bar
 * values so the area under the pointer stays roughly in place. Its reported vertical view position
 * can come from an injected range model or, when fixedVertical is set, from the parent scroll
 * pane's vertical bar.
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

/**
 * A viewport which supports zooming through the outer scrollpane
 */
public class ZoomingViewport extends JViewport {

    private BoundedRangeModel rangeModel;

    private ComparePanel viewer;

    private boolean fixedVertical;

    /**
     * Constructor
     *
     * @param viewer the view
     * @param view the view
     */
    public ZoomingViewport( ComparePanel viewer, Component view )
    {
        this.viewer = viewer;
        this.setView( view );

        // In any other view mode this listener ignores the wheel.
        addMouseWheelListener( ( e ) -> {
            if( viewer.getViewMode() == ComparePanel.ViewMode.NORMAL )
            {
                if( e.isControlDown() )
                {
                    zoomWithWheel( e );
                }
                else
                {
                    JScrollPane scrollPane = this.viewer.getScrollPane( false );
                    // The event is converted to the scroll pane's coordinates and handed to each
                    // of its wheel listeners, so wheel scrolling here moves the main scroll pane.
                    MouseWheelEvent mwe = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, scrollPane );
                    MouseWheelListener[] listeners = scrollPane.getMouseWheelListeners();
                    for( MouseWheelListener mouseWheelListener : listeners )
                    {
                        mouseWheelListener.mouseWheelMoved( mwe );
                    }
                }
            }
        } );
    }

    /**
     * @param e the mouse wheel event
     */
    private void zoomWithWheel( MouseWheelEvent e )
    {
        // The scale and view rectangle are captured before zooming so the offsets can be rescaled
        // afterwards.
        double scale;
        scale = viewer.getViewScale();
        JScrollBar verticalBar = viewer.getScrollPane( false ).getVerticalScrollBar();
        JScrollBar horizontalBar = ( (JScrollPane)getParent() ).getHorizontalScrollBar();
        Rectangle viewRect = getViewRect();
        int scrollLeft = viewRect.x;
        int scrollWidth = viewRect.width;
        int scrollTop = viewRect.y;
        int scrollHeight = viewRect.height;

        // zooming
        boolean zoomedIn = e.getWheelRotation() < 0;
        viewer.zoomBy( zoomedIn, true );
        e.consume();
        double newScale = viewer.getViewScale();

        // move accordingly
        double changeFactor = newScale / scale;
        if( fixedVertical )
        {
            // In fixed-vertical mode the pointer's y is measured against the scroll fraction
            // mapped onto the view height. The difference is moved by 90% of the scale change.
            BoundedRangeModel model = verticalBar.getModel();
            int range = model.getMaximum() - model.getExtent();
            double mouseInScroll = range > 0 ? viewRect.height * model.getValue() / range : 0;
            double trans = ( e.getPoint().y - mouseInScroll ) * ( changeFactor - 1 ) * 0.9;
            verticalBar.setValue( (int)( verticalBar.getValue() + trans ) );
            trans = e.getPoint().x * ( changeFactor - 1 ) * viewer.getViewScale();
        }
        else
        {
            // The new top is the scaled old top plus the pointer's share of the view height times
            // the scale change. E.g. factor 2, top 100 and pointer at 200 of 400 give 200 +
            // 0.5·400·1 = 400, clamped at 0.
            verticalBar.setValue( Math.max( 0, (int)( changeFactor * scrollTop
                + (float)e.getPoint().y / getHeight() * scrollHeight * ( changeFactor - 1 ) ) ) );
        }
        // The horizontal bar uses the same formula with x, left and width.
        horizontalBar.setValue( Math.max( 0, (int)( changeFactor * scrollLeft
            + (float)e.getPoint().x / getWidth() * scrollWidth * ( changeFactor - 1 ) ) ) );
    }
    
    /**
     * @param rangeModel the model
     */
    public void setRangeModel( BoundedRangeModel rangeModel )
    {
        this.rangeModel = rangeModel;
    }
    
    public void setFixedVertical( boolean fixed )
    {
        fixedVertical = fixed;
    }

    @Override
    public Point getViewPosition()
    {
        Point pos = super.getViewPosition();

        // The range model replaces y when set. fixedVertical overrides both and takes precedence.
        if( rangeModel != null )
        {
            pos.y = rangeModel.getValue();
        }
        if( fixedVertical )
        {
            pos.y = ((JScrollPane)getParent()).getVerticalScrollBar().getModel().getValue();
        }
        return pos;
    }

}
