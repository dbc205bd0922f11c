/*
 * Paints both documents of a comparison on one panel, blending the right layer over the left, or
 * the reverse, by overlapAlpha. Each layer is shifted vertically by computeOffset, which maps the
 * shared scroll position through a DiffLayoutMapper so matching content lines up. setEmbedded
 * swaps this panel in as the view of the host's right scroll pane and replaces the split pane with
 * that scroll pane, then restores both. While the panel is in a displayed hierarchy, a
 * toolkit-wide key listener repaints it whenever Control is pressed or released.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.results.painter.DiffOverlayPainter;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * A special scroll panel to draw the overlay.<br>
 * It calculates the offset of each layer to fit in the current view.
 *
 */
public class ScrollOverlayPanel extends JPanel implements AWTEventListener {

    private ComparisonView host;

    private DiffOverlayPainter overlayPainter;

    private float overlapAlpha;

    /**
     * The scroll pane's view replaced when embedding; setEmbedded(false) puts it back.
     */
    private Component savedView;

    private DiffLayoutMapper scrollMetrics;

    /**
     * Create a new instance for a view
     *
     * @param host
     *            the view to draw in
     * @param overlayPainter
     *            the overlay to paint
     * @param scrollMetrics
     *            the metric informations of the view
     */
    public ScrollOverlayPanel( ComparisonView host, DiffOverlayPainter overlayPainter, DiffLayoutMapper scrollMetrics ) {
        // No layout manager: the panel only paints and has no laid-out children.
        super( null );
        this.host = host;
        this.overlayPainter = overlayPainter;
        this.scrollMetrics = scrollMetrics;
    }

    /**
     * Enabled or disable this panel. if it is not embedded then it is in separate mode.
     *
     * @param embedded
     *            <code>false</code> for separate panel in split mode
     */
    public void setEmbedded( boolean embedded ) {
        final JSplitPane splitPane = host.getSplitPane();
        final JScrollPane scrollPane = host.getScrollPane( false );
        // The scroll value is captured before re-parenting and applied again afterwards, including
        // in the deferred task once layout has run.
        int scrollValue = scrollPane.getVerticalScrollBar().getValue();
        if( embedded ) {
            savedView = scrollPane.getViewport().getView();
            scrollPane.getViewport().setView( this );
            BoundedRangeModel model = scrollPane.getVerticalScrollBar().getModel();
            scrollPane.getVerticalScrollBar().setValues( scrollValue, model.getExtent(), model.getMinimum(), model.getMaximum() );
            scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
            // The scroll pane leaves the split pane and takes the split pane's place at CENTER of
            // the same parent.
            splitPane.remove( scrollPane );
            Container parent = splitPane.getParent();
            parent.remove( splitPane );
            parent.add( scrollPane, BorderLayout.CENTER );
        } else {
            scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS );
            scrollPane.getViewport().setView( savedView );
            Container parent = scrollPane.getParent();
            parent.remove( scrollPane );
            // Reverse path: the scroll pane returns as the split pane's right side, and the split
            // pane goes back to CENTER.
            splitPane.setRightComponent( scrollPane );
            parent.add( splitPane, BorderLayout.CENTER );
            splitPane.invalidate();
        }
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                if( splitPane.getParent() != null ) {
                    // Runs only when the split pane is attached, i.e. in split mode; width 1000
                    // and divider 10 give (1000-30-10)/2 = 480.
                    splitPane.setDividerLocation( ( splitPane.getWidth() - 30 - splitPane.getDividerSize() ) / 2 );
                }
                scrollPane.getVerticalScrollBar().setValue( scrollValue );
            }
        } );
        host.revalidate();
        host.repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventDispatched( AWTEvent event ) {
        // The cast holds because addNotify registers the listener only for KEY_EVENT_MASK.
        KeyEvent keyEvent = (KeyEvent)event;
        if( keyEvent.getKeyCode() == KeyEvent.VK_CONTROL ) {
            if( event.getID() == KeyEvent.KEY_PRESSED ) {
                repaint();
            } else if( event.getID() == KeyEvent.KEY_RELEASED ) {
                repaint();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Registered toolkit-wide only while the panel is displayable; removeNotify removes it
        // again.
        Toolkit.getDefaultToolkit().addAWTEventListener( this, AWTEvent.KEY_EVENT_MASK );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        Toolkit.getDefaultToolkit().removeAWTEventListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g ) {
        // Paints only the layers, skipping border and child painting.
        paintComponent( g );
    }

    @Override
    protected void paintComponent( Graphics g2 ) {
        Graphics2D g = (Graphics2D)g2;
        Composite oldComposite = g.getComposite();
        // Busy state of the AnimatedFrame handler, passed to the painter as its highRes flag.
        boolean highRes = Repository.get( AnimatedFrame.class ).isHandlerBusy();
        Rectangle layerBounds = getVisibleRect();

        overlayPainter.fillBackground( g, layerBounds );
        // The weaker layer is drawn on top: at alpha 0.2 the left layer is opaque and the right is
        // drawn at 0.8; at 0.7 the right is opaque and the left is drawn at 0.7.
        if( overlapAlpha < 0.5 ) {
            paintLayer( g, highRes, false, layerBounds );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - overlapAlpha ) );
            paintLayer( g, highRes, true, layerBounds );
        } else {
            paintLayer( g, highRes, true, layerBounds );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, overlapAlpha ) );
            paintLayer( g, highRes, false, layerBounds );
        }
        g.setComposite( oldComposite );
    }

    private void paintLayer( Graphics2D g2, boolean highRes, boolean right, Rectangle layerBounds ) {
        int offset = computeOffset( right );
        // The clip rectangle moves up by the offset in layer coordinates while the graphics move
        // down; both are undone so the next layer gets the original bounds.
        layerBounds.y -= offset;
        g2.translate( 0, offset );
        overlayPainter.paint( g2, layerBounds, right, false, highRes );
        g2.translate( 0, -offset );
        layerBounds.y += offset;
    }

    /**
     * Compute the value of the top scroller
     *
     * @param rightDocument
     *            the document side to compute the offset for
     * @return the position in view pixels to make realign the both screens.
     */
    public int computeOffset( boolean rightDocument ) {
        JScrollBar scrollerBar = host.getScrollPane( false ).getVerticalScrollBar();
        int linePosition = scrollerBar.getValue();
        int viewportHeight = host.getViewportHeight();
        // The reference point is one third down the viewport: scroll value 1000 with height 600
        // gives 1200.
        int linePositionCenter = linePosition + viewportHeight / 3;
        int realmapped = scrollMetrics.mapPosition( linePositionCenter, rightDocument, host.getZoom() );
        // If the mapped layer would end above the view's bottom, the offset is raised so its end
        // meets the bottom; a layer shorter than the viewport gets offset 0.
        if( linePosition + viewportHeight - realmapped > host.getScaledWidth( rightDocument ) ) {
            int maxposition = host.getScaledWidth( rightDocument );
            if( maxposition < viewportHeight )
                return 0;
            return Math.max( realmapped, linePosition + viewportHeight - maxposition );
        } else if( linePosition < realmapped ) {
            // The offset never exceeds the scroll value: with value 1000 and mapped 1100 it
            // returns 1000, with mapped 900 it returns 900.
            return linePosition;
        } else
            return realmapped;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        // Takes its size from the host's left page panel, so the scroll range matches that
        // document.
        return host.getPagePanel( false ).getPreferredSize();
    }

    /**
     * Set the alpha of the top layer.
     *
     * @param overlapAlpha
     *            the alpha
     */
    public void setOverlapAlpha( float overlapAlpha ) {
        this.overlapAlpha = overlapAlpha;
        repaint();
    }

    /**
     * @return the alpha of the top layer
     */
    public float getOverlapAlpha() {
        return overlapAlpha;
    }

    /**
     * Fire a resize component event to force to calculate the size in view port.
     */
    public void update() {
        // Sends a synthetic resize event straight to this panel's component listeners.
        this.processComponentEvent( new ComponentEvent( ScrollOverlayPanel.this, ComponentEvent.COMPONENT_RESIZED ) );
    }

}
