package com.inet.pdfc.gui;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel to draw the corners of the focus border.
 */
public class FocusBorderPanel extends JPanel implements Palette, VisibleAreaListener {

    /**
     * Constructor.
     */
    public FocusBorderPanel() {
        setOpaque( false );
    }

    /**
     * This component is non-interactive, all mouse events should be forwarded.
     *
     * @param x x
     * @param y y
     * @return {@code false}, meaning that all UI events are passed through to
     *         whatever is lying behind this panel
     */
    @Override
    public boolean contains( int x, int y ) {
        // Because no point counts as inside, mouse events reach the components underneath this
        // overlay.
        return false;
    }

    @Override
    public void paint( Graphics g ) {
        super.paint( g );
        final Rectangle bounds = new Rectangle( getSize() );
        Rectangle interior = new Rectangle( bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4 );
        // The interior is inset by 2 pixels, which keeps clear of every corner pixel drawn below.
        // A clip that lies wholly inside it cannot touch any of them.
        if( interior.contains( g.getClipBounds() ) ) {
            // performance optimization, do not draw the parts inside the border
            return;
        }
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;
        // The outermost corner pixels use a different colour depending on whether the window has
        // focus.
        g.setColor( SwingUtilities.getWindowAncestor( this ).isFocused() ? graphite : coalGrey );
        // top left
        g.fillRect( x, y, 1, 1 );

        // top right
        g.fillRect( x + w - 1, y, 1, 1 );

        // bottom left
        g.fillRect( x, y + h - 1, 1, 1 );

        // bottom right
        g.fillRect( x + w - 1, y + h - 1, 1, 1 );

        // Each corner also gets its two neighbouring pixels, one along each edge, in this colour.
        g.setColor( steelGrey );
        // top left
        g.fillRect( x + 1, y, 1, 1 );
        g.fillRect( x, y + 1, 1, 1 );

        // bottom left
        g.fillRect( x + 1, y + h - 1, 1, 1 );
        g.fillRect( x, y + h - 2, 1, 1 );

        // top right
        g.fillRect( x + w - 2, y, 1, 1 );
        g.fillRect( x + w - 1, y + 1, 1, 1 );

        // bottom right
        g.fillRect( x + w - 2, y + h - 1, 1, 1 );
        g.fillRect( x + w - 1, y + h - 2, 1, 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVisibleAreaChanged( Rectangle area ) {
        // The overlay always covers exactly the visible area it is told about.
        this.setBounds( area );
    }
}
