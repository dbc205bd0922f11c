/*
 * Popup menu base that puts a disabled, custom-painted title entry first and, after showing,
 * rounds the corners of the popup window where possible. Subclasses add their items after the
 * title. Because the title is disabled, subclass loops that show the menu only when some component
 * is enabled are not affected by it.
 */
package com.inet.pdfc.gui.contextmenu;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.ui.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.beans.Transient;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Basic popup menu with a title entry.
 *
 */
public class BasePopupMenu extends JPopupMenu {

    private static final int MIN_WIDTH = 400;

    private static final Font TITLE_FONT = new Font( "Tahoma", Font.ITALIC, 12 );

    /**
     * Paints only a fixed accent-coloured title and a bottom rule; the item's own text is never
     * drawn.
     */
    private JMenuItem titleItem = new JMenuItem( "dummy" ) {

        @Override
        protected void paintComponent( Graphics g ) {
            ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.setColor( GuiConstants.accentColor );
            g.setFont( TITLE_FONT );
            g.drawString( "Example Compare", 10, 1 + g.getFontMetrics().getAscent() );
            g.setColor( Color.black );
            g.drawLine( 0, getHeight() - 2, getWidth() - 2, getHeight() - 2 );
        }

        @Override
        @Transient
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Widening the title to at least 400 pixels makes the whole vertically laid out menu
            // at least that wide.
            if( size.width < MIN_WIDTH ) {
                size.width = MIN_WIDTH;
            }
            return size;
        }
    };

    {
        // Runs in the instance initializer, so the title becomes the first component before any
        // subclass constructor adds items.
        titleItem.setEnabled( false );
        add( titleItem );
    }

    @Override
    public void show( Component invoker, int x, int y ) {
        super.show( invoker, x, y );

        // apply window shape
        Window window = SwingUtilities.getWindowAncestor( this );
        // The shape is set only on windows whose class name lacks the application package name and
        // only when per-pixel translucency is supported; the 10-pixel rounded rectangle uses the
        // bounds measured after showing.
        if( !window.getClass().getName().contains( "com.inet.pdfc" ) && UIUtils.isPerPixelWindowTranslucencySupported() ) {
            Rectangle bounds = getBounds();
            double arc = 10;
            RoundRectangle2D.Double arcs = new RoundRectangle2D.Double( 0, 0, bounds.width, bounds.height, arc, arc );
            window.setShape( new Area( arcs ) );
        }
    }

}
