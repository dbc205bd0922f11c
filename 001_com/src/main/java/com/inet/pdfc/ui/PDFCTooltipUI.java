/*
 * Gives tooltips a dark, rounded, non-opaque look. A single shared delegate serves every tooltip.
 * When a tooltip is installed, it gets padding, is made non-opaque, and has two listeners
 * attached. These listeners strip opacity from the popup containers that Swing puts the tooltip
 * into, so that the rounded corners are not hidden by a rectangular parent. When painting, the
 * code picks a shape: a rounded rectangle when the window is an AnimatedFrame or ShapedDialog or
 * when shaped windows are supported, and a plain rectangle otherwise. It fills that shape,
 * outlines it, and then draws the tip as HTML or as plain text.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComponentPopup;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.ShapedDialog;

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
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolTipUI;
import javax.swing.text.View;

import sun.swing.SwingUtilities2;

/**
 * {@link MetalToolTipUI} which with pdf specific colors and borders. Additionally a changed parent of the tooltip removes all
 * opaque state from its components.
 * 
 */
public class PDFCTooltipUI extends MetalToolTipUI {

    /**
     * One delegate is shared by all tooltips. This works because paint reads everything it needs
     * from the component passed in.
     */
    private static PDFCTooltipUI sharedInstance = new PDFCTooltipUI();

    /**
     * Sets 6 pixels of padding at the top and bottom and 10 at the sides. paint uses these insets
     * to place the text.
     */
    private static Border tooltipBorder = BorderFactory.createEmptyBorder( 6, 10, 6, 10 );

    /**
     * The background color.
     */
    public static final Color BG_COLOR = GuiConstants.darkestGray;

    /**
     * The foreground color.
     */
    public static final Color FG_COLOR = Color.WHITE;

    /**
     * Create ComponentUI.
     * @param c component
     * @return UI delegate for component
     */
    public static ComponentUI createUI( JComponent c ) {
        return sharedInstance;
    }

    @Override
    public void installUI( JComponent c ) {
        super.installUI( c );

        // Painting fills only the shape, so the component must not be opaque; otherwise Swing
        // would paint its rectangular background around the rounded corners.
        c.setBorder( tooltipBorder );
        c.setOpaque( false );
        c.addHierarchyListener( new HierarchyListener() {

            @Override
            public void hierarchyChanged( HierarchyEvent e ) {
                // This is the container the tooltip was added to or removed from, for example the
                // popup that Swing builds to show it.
                Container changedParent = e.getChangedParent();
                // Clears opacity on every direct child of that container, the tooltip included.
                for( Component component : changedParent.getComponents() ) {
                    if( component instanceof JComponent jc ) {
                        jc.setOpaque( false );
                    }
                }

                // Walks up the ancestors and clears opacity on each one. It stops at the first
                // ancestor whose class name contains "WeightPopup", so ancestors above that one
                // keep their opacity. If no ancestor matches, the walk goes to the root and ends
                // at null.
                while( changedParent != null && !changedParent.getClass().getName().contains( "WeightPopup" ) ) {
                    if( changedParent instanceof JComponent jc ) {
                        jc.setOpaque( false );
                    }
                    changedParent = changedParent.getParent();
                }

                // Also clears the matching ancestor itself, since the loop exits before it handles
                // that one.
                if( changedParent instanceof JComponent jc ) {
                    jc.setOpaque( false );
                }

                // Repaints so the changed opacity takes effect at once.
                e.getChangedParent().repaint();
            }
        } );

        c.addContainerListener( new ContainerListener() {

            @Override
            public void componentRemoved( ContainerEvent e ) {
            }

            @Override
            public void componentAdded( ContainerEvent e ) {
                // When anything is added to the tooltip, the tooltip itself is made non-opaque
                // again.
                if( e.getContainer() instanceof JComponent jc ) {
                    jc.setOpaque( false );
                }
            }
        } );
    }

    @Override
    public void paint( Graphics g, JComponent c ) {
        JToolTip tip = ( JToolTip ) c;
        Dimension size = c.getSize();

        // These two window types are checked before the shaped-window case, so the code never
        // changes their shape.
        boolean isAnimatedFrame = SwingUtilities.getWindowAncestor( c ) instanceof AnimatedFrame
                || SwingUtilities.getWindowAncestor( c ) instanceof ShapedDialog;
        RectangularShape shape;
        if( !isAnimatedFrame ) {
            Window window = SwingUtilities.getWindowAncestor( c );
            if( window != null && UIUtils.isShapedWindowSupported() ) {

                // Clips the native window to a rounded rectangle with a 9-pixel arc, the same size
                // as the window.
                window.setShape( new RoundRectangle2D.Double( (double)0, (double)0, window.getWidth(), window.getHeight(), (double)9, (double)9 ) );

                // The outline is one pixel smaller than the window, so the right and bottom edges
                // of its stroke stay inside the clipped area.
                shape = new RoundRectangle2D.Double( (double)0, (double)0, window.getWidth() - 1, window.getHeight() - 1, (double)9,
                        (double)9 );
            } else {
                if( window != null ) {
                    // Removes any shape set on an earlier paint, for example when shaped windows
                    // are not supported.
                    window.setShape( null );
                }
                // With no window ancestor, the rectangle falls back to the component size.
                shape = new Rectangle( 0, 0, window != null ? window.getWidth() : size.width,
                        window != null ? window.getHeight() : size.height );
            }

        } else {
            shape = new RoundRectangle2D.Double( (double)0, 0, size.width - 1, size.height - 1, 9, 9 );
        }
        Graphics2D g2 = ( Graphics2D ) g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Fills with ComponentPopup.BG_COLOR, so tooltips match that popup's background.
        g2.setColor( ComponentPopup.BG_COLOR );
        // The fill is clipped to the shape, so only the rounded area is colored. The clip is then
        // reset to the whole component so the outline can be drawn.
        g2.setClip( shape );
        g2.fill( new Rectangle( size ) );
        g2.setClip( new Rectangle( size ) );
        g2.setColor( Color.LIGHT_GRAY );
        g2.draw( shape );

        Font font = c.getFont();
        FontMetrics fm = SwingUtilities2.getFontMetrics( c, g, font );

        g.setColor( c.getForeground() );

        String tipText = tip.getTipText();

        // A null tip is drawn as an empty string, which keeps drawString from receiving null.
        if( tipText == null ) {
            tipText = "";
        }

        Insets insets = tip.getInsets();
        // Indents the text 3 pixels past each side inset. With a width of 100 and side insets of
        // 10, the text area starts at x=13 and is 74 pixels wide.
        Rectangle paintTextR = new Rectangle( insets.left + 3, insets.top,
                size.width - ( insets.left + insets.right ) - 6,
                size.height - ( insets.top + insets.bottom ) );
        // Swing stores a rendered HTML view under this key when the tip text is HTML. When that
        // view is present, it paints into the text rectangle instead of the plain string.
        View v = ( View ) c.getClientProperty( "html" );
        if( v != null ) {
            v.paint( g, paintTextR );
        } else {
            g.setFont( font );
            // Drawn at the top inset plus the font ascent, so the first line's baseline sits just
            // below the padding.
            SwingUtilities2.drawString( tip, g, tipText, paintTextR.x, paintTextR.y + fm.getAscent() );
        }
    }

    @Override
    public Dimension getPreferredSize( JComponent c ) {
        return super.getPreferredSize( c );
    }
}
