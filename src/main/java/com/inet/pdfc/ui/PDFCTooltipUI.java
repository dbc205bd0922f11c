/*
 * Styles every tooltip with one shared UI. It adds padding, makes the tooltip and its popup
 * containers non-opaque, and paints its own rounded background and outline. In installUI it adds a
 * hierarchy listener that clears opacity up the parent chain whenever the tooltip is re-parented.
 * A container listener clears it again whenever a child is added. paint chooses the shape based on
 * the hosting window. Inside a MainWindow, a ThemedDialog or any JFrame it only clips to a rounded
 * rectangle. In a separate window it rounds the window itself when shaped windows are supported,
 * and otherwise uses a plain rectangle. The tip text is then drawn, or its HTML view is painted,
 * inside the padded area.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.TooltipPopup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolTipUI;
import javax.swing.text.View;

/**
 * Paint the tooltip and make it transparent
 */
public class PDFCTooltipUI extends MetalToolTipUI
{

    /**
     * Get or create a ui for a component
     * 
     * @param c
     *            the component for which the ui should be retrieved.
     * @return the ui for the component. Same instance is sent for all components.
     */
    public static ComponentUI createUI( JComponent c )
    {
        // Returns the same instance for every tooltip, so the UI must not hold per-component
        // state; the border below is shared in the same way.
        return instance;
    }

    private static PDFCTooltipUI instance = new PDFCTooltipUI();

    /**
     * Pads 6 pixels at the top and bottom and 10 at the sides; paint reads these values back
     * through getInsets to place the text.
     */
    private static Border border = BorderFactory.createEmptyBorder( 6, 10, 6, 10 );

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicToolTipUI#installUI(javax.swing.JComponent)
     */
    @Override
    public void installUI( JComponent c )
    {
        super.installUI( c );
        c.setBorder( border );
        // Non-opaque so Swing does not fill the rectangular background; paint draws the rounded
        // one instead.
        c.setOpaque( false );
        c.addHierarchyListener( new HierarchyListener()
        {

            @Override
            public void hierarchyChanged( HierarchyEvent e )
            {
                Container parent = e.getChangedParent();
                // Clears opacity on every JComponent child of the newly changed parent, including
                // the tooltip itself.
                for( Component child : parent.getComponents() )
                {
                    if( child instanceof JComponent )
                    {
                        ((JComponent)child).setOpaque( false );
                        continue;
                    }
                }
                // Walks up the ancestors, clearing opacity on each JComponent, until it reaches a
                // class whose name contains "WeightPopup" or runs out of parents. In the first
                // case the check after the loop also clears that popup container.
                while( parent != null )
                {
                    if( parent.getClass().getName().contains( "WeightPopup" ) )
                    {
                        break;
                    }
                    if( parent instanceof JComponent )
                    {
                        ((JComponent)parent).setOpaque( false );
                    }
                    parent = parent.getParent();
                }
                if( parent instanceof JComponent )
                {
                    ((JComponent)parent).setOpaque( false );
                }
                // Repaints the changed parent, and also the popup container found above, if there
                // was one, so the new transparency shows up.
                e.getChangedParent().repaint();
                if( parent != null )
                {
                    parent.repaint();
                }
            }
        } );

        c.addContainerListener( new ContainerListener()
        {

            @Override
            public void componentRemoved( ContainerEvent e )
            {
            }

            @Override
            public void componentAdded( ContainerEvent e )
            {
                // The listener is added to the tooltip, so the event's container is the tooltip,
                // which is made non-opaque again whenever a child is added.
                if( e.getContainer() instanceof JComponent )
                {
                    ((JComponent)e.getContainer()).setOpaque( false );
                }
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g, JComponent c )
    {
        JToolTip tip = (JToolTip)c;
        Dimension size = c.getSize();
        Graphics2D d = (Graphics2D)g;

        d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        final Window window = SwingUtilities.getWindowAncestor( c );
        // For these window types the tooltip is treated as drawn inside the application window, so
        // rounding only needs clipping and the window shape is left alone.
        boolean isPDFCWindow = window instanceof MainWindow || window instanceof ThemedDialog || window instanceof JFrame;

        final RectangularShape shape;
        if( isPDFCWindow )
        {
            // Shrunk by 1 pixel so the outline drawn later stays inside the right and bottom
            // edges.
            shape = new RoundRectangle2D.Double( 0, 0, size.width - 1, size.height - 1, 9, 9 );
        }
        else
        {
            if( window != null && UIUtils.isShapedWindowSupported() )
            {
                // Cuts the tooltip's own window to a rounded shape so the corners outside it are
                // not shown; the outline uses the window size minus 1.
                window.setShape( new RoundRectangle2D.Double( 0, 0, window.getWidth(), window.getHeight(), 9, 9 ) );
                shape = new RoundRectangle2D.Double( 0, 0, window.getWidth() - 1, window.getHeight() - 1, 9, 9 );
            }
            else
            {
                if( window != null )
                {
                    // Resets the window shape to null, so any rounded shape set on an earlier
                    // paint does not remain.
                    window.setShape( null );
                }
                shape =
                        new Rectangle( 0, 0, window != null ? window.getWidth() : size.width, window != null
                                ? window.getHeight()
                                : size.height );
            }
        }

        d.setColor( TooltipPopup.background );
        d.setClip( shape );
        // Fills the whole component, but the clip set to the shape limits the fill to the rounded
        // area; the clip is then widened again so the outline is not cut off.
        d.fill( new Rectangle( size ) );
        d.setClip( new Rectangle( size ) );
        d.setColor( Color.LIGHT_GRAY );
        d.draw( shape );
        Font font = c.getFont();
        FontMetrics metrics = g.getFontMetrics( font );
        g.setColor( c.getForeground() );

        String tipT = tip.getTipText();
        if( tipT == null )
        {
            // A null tip is turned into an empty string so drawString always receives text.
            tipT = "";
        }

        Insets insets = tip.getInsets();
        // Adds 3 more pixels on each side inside the insets. For example, a 120 by 30 tip with
        // 10/6 insets gives x 13, y 6, width 120 - 20 - 6 = 94 and height 18.
        Rectangle rect =
                new Rectangle(
                        insets.left + 3,
                        insets.top,
                        size.width - (insets.left + insets.right) - 6,
                        size.height - (insets.top + insets.bottom) );
        // When the tip text is HTML, Swing keeps the rendered View in the "html" client property,
        // and that view paints into the rectangle. Plain text is drawn with its baseline at the
        // top plus the font ascent.
        View hV = (View)c.getClientProperty( "html" );
        if( hV != null )
        {
            hV.paint( g, rect );
        }
        else
        {
            g.setFont( font );
            g.drawString( tipT, rect.x, rect.y + metrics.getAscent() );
        }

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public Dimension getPreferredSize( JComponent c )
    {
        // Delegates to the superclass, which also counts the padding of the border installed in
        // installUI.
        return super.getPreferredSize( c );
    }
}
