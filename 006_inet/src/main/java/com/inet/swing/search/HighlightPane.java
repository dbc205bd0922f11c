package com.inet.swing.search;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A glass pane that outlines the areas of components to draw attention to them. Areas of components that are no
 * longer showing are dropped.
 */
public class HighlightPane extends JComponent {

    private final List<JComponent> areas = new ArrayList<>();

    private Color color = Color.RED;

    /**
     * Creates a transparent pane.
     */
    public HighlightPane() {
        setOpaque( false );
    }

    /**
     * @param color the outline color
     */
    public void setColor( Color color ) {
        this.color = color;
        repaint();
    }

    /**
     * Outlines the area of the given component.
     * @param component the component to outline
     */
    public void setHightlightArea( JComponent component ) {
        areas.add( component );
        repaint();
    }

    @Override
    protected void paintComponent( Graphics g ) {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.setColor( color );
            g2.setStroke( new BasicStroke( 2f ) );
            for( Iterator<JComponent> it = areas.iterator(); it.hasNext(); ) {
                JComponent component = it.next();
                if( !component.isShowing() ) {
                    it.remove();
                    continue;
                }
                Rectangle r = SwingUtilities.convertRectangle( component.getParent(), component.getBounds(), this );
                g2.drawRoundRect( r.x - 2, r.y - 2, r.width + 4, r.height + 4, 8, 8 );
            }
        } finally {
            g2.dispose();
        }
    }
}
