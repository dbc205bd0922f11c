/*
 * Paints both documents into one panel for overlap mode, each shifted by its own vertical offset
 * from getVerticalOffset. animationProgress chooses the blend: a negative value draws the left
 * layer in XOR mode over the right layer. Values below 0.5 fade the left layer over the right one,
 * and larger values fade the right layer over the left one. While the panel is displayable, it
 * listens to all key events and repaints when Ctrl is pressed or released. GuiMouseListener uses
 * getVerticalOffset to map mouse points into layer coordinates.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.results.painter.ScrollController;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * Panel which is responsible for drawing the two pages over one another
 * when in overlap mode
 */
public class OverlayPanel extends JPanel implements AWTEventListener
{

    private ComparePanel viewer;

    private float animationProgress;

    private Painter painter;

    private ScrollController scrollController;

    private MainWindow pageLayout;

    /**
     * Constructor
     *
     * @param viewListener the viewListener
     * @param pageLayout the pageLayout
     * @param painter the painter
     * @param scrollController the scrollController
     */
    public OverlayPanel( ComparePanel viewListener, MainWindow pageLayout, Painter painter, ScrollController scrollController )
    {
        // A null layout manager, so no layout positions children.
        super( null );
        this.viewer = viewListener;
        this.pageLayout = pageLayout;
        this.painter = painter;
        this.scrollController = scrollController;
    }

    /**
     * @see java.awt.event.AWTEventListener#eventDispatched(java.awt.AWTEvent)
     */
    @Override
    public void eventDispatched( AWTEvent event )
    {
        // The cast holds because the listener is registered only with KEY_EVENT_MASK.
        KeyEvent e = (KeyEvent)event;
        if( e.getKeyCode() == KeyEvent.VK_CONTROL )
        {
            if( e.getID() == KeyEvent.KEY_PRESSED )
            {
                repaint();
            }
            else if( e.getID() == KeyEvent.KEY_RELEASED )
            {
                repaint();
            }
        }
    }

    /**
     * Registers for key events while displayed
     * 
     * @see java.awt.Container#addNotify()
     */
    @Override
    public void addNotify()
    {
        super.addNotify();

        // The toolkit-wide listener is added here and removed in removeNotify, so it is active
        // only while the panel is in a displayable hierarchy.
        Toolkit.getDefaultToolkit().addAWTEventListener( this, AWTEvent.KEY_EVENT_MASK );
    }

    /**
     * @see java.awt.Container#removeNotify()
     */
    @Override
    public void removeNotify()
    {
        super.removeNotify();

        Toolkit.getDefaultToolkit().removeAWTEventListener( this );
    }

    @Override
    public void paint( Graphics g )
    {
        // JComponent's border and child painting are skipped; only the layers are drawn.
        paintComponent( g );
    }

    @Override
    protected void paintComponent( Graphics graphics )
    {
        Graphics2D g = (Graphics2D)graphics;
        // The original composite is saved so the alpha blending below can be undone at the end.
        Composite composite = g.getComposite();

        boolean showDiffsOnly = pageLayout.isBusy();
        Rectangle viewRect = getVisibleRect();
        painter.paintBackground( g, viewRect );

        // In XOR mode the left layer is drawn on a copy of the graphics with XOR against white.
        // The copy is disposed so the XOR mode never reaches g.
        if( animationProgress < 0 )
        {
            paintLayer( g, showDiffsOnly, false, viewRect );
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setXORMode( Color.WHITE );
            paintLayer( g2, showDiffsOnly, true, viewRect );
            g2.dispose();
        }
        else if( animationProgress < 0.5 )
        {
            // Below 0.5 the right layer is opaque and the left one is drawn at 1-p, e.g. 0.8 for
            // p=0.2. From 0.5 on, the left layer is opaque and the right one is drawn at p, e.g.
            // 0.75 for p=0.75.
            paintLayer( g, showDiffsOnly, false, viewRect );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1 - animationProgress ) );
            paintLayer( g, showDiffsOnly, true, viewRect );
        }
        else
        {
            paintLayer( g, showDiffsOnly, true, viewRect );
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, animationProgress ) );
            paintLayer( g, showDiffsOnly, false, viewRect );
        }
        g.setComposite( composite );
    }

    private void paintLayer( Graphics2D g, boolean showDiffsOnly, boolean isLeft, Rectangle viewRect )
    {
        // The clip rectangle moves up while the graphics moves down, so the painter works in
        // document coordinates. Both are restored because the same viewRect is passed to both
        // layer calls.
        int yOffset = getVerticalOffset( isLeft );
        viewRect.y -= yOffset;
        g.translate( 0, yOffset );
        painter.paintContent( g, viewRect, isLeft, false, showDiffsOnly );
        g.translate( 0, -yOffset );
        viewRect.y += yOffset;
    }

    /**
     * Gets the vertical offset for a position
     *
     * @param isLeft whether the relevant document is the left one
     * @return an offset
     */
    public int getVerticalOffset( boolean isLeft )
    {
        // The anchor is the scroll value plus a third of the bottom height, the same anchor
        // MarkerNavigator uses, converted to this column's draw offset at the current scale.
        int smallOffset = viewer.getScrollPane( false ).getVerticalScrollBar().getValue();
        int bottomHeight = viewer.getBottomHeight();

        int position = smallOffset + bottomHeight / 3;
        int drawPositon = scrollController.getDrawOffsetForScrollPositon( position, ScrollController.Column.get( isLeft ), viewer.getViewScale() );
        int maxOffset = smallOffset + bottomHeight - drawPositon;
        // For a document shorter than the bottom height the offset is 0. Otherwise it is at least
        // value + bottomHeight - height.
        if( maxOffset > viewer.getTotalHeight( isLeft ) )
        {
            int height = viewer.getTotalHeight( isLeft );
            if( height < bottomHeight )
            {
                return 0;
            }
            return Math.max( drawPositon, smallOffset + bottomHeight - height );
        }
        // Otherwise the smaller of scroll value and draw offset is used. E.g. value 300 with draw
        // offset 250 gives 250, and with draw offset 400 gives 300.
        if( smallOffset < drawPositon )
        {
            return smallOffset;
        }
        return drawPositon;
    }

    /**
     * @see javax.swing.JComponent#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize()
    {
        return viewer.getPageContainer( false ).getPreferredSize();
    }

    /**
     * @param value the value
     */
    public void setAnimationProgress( float value )
    {
        animationProgress = value;
        repaint();
    }

    /**
     * @return progress
     */
    public float getAnimationProgress()
    {
        // The negative value that selects XOR mode is reported as 1.
        return animationProgress < 0 ? 1 : animationProgress;
    }

    /**
     * Fires a resize event to force a layout
     */
    public void update()
    {
        // The synthetic resize goes straight to this panel's component listeners without changing
        // its size.
        processComponentEvent( new ComponentEvent( this, ComponentEvent.COMPONENT_RESIZED ) );
    }

}
