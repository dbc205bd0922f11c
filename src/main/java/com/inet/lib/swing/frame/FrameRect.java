/*
 * Panel that paints its background the normal way, then strokes an antialiased rounded frame over
 * it using a FrameStyle's line width, arc and alpha.
 */
package com.inet.lib.swing.frame;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel with a background color and a frame of rounded corners.
 */
public class FrameRect extends JPanel {

    private final Color frameColor;

    private final FrameStyle style;

    /**
     * @param background the background color
     * @param frameColor the color of the frame
     * @param style the style of the frame
     */
    public FrameRect( Color background, Color frameColor, FrameStyle style ) {
        // Keeps the red, green and blue of the given color but takes the style's alpha instead of
        // the color's own.
        this.frameColor = new Color( frameColor.getRed(), frameColor.getGreen(), frameColor.getBlue(), style.alpha );
        this.style = style;
        setBackground( background );
    }

    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setColor( frameColor );
        g2.setStroke( new BasicStroke( style.lineWidth ) );
        int half = style.lineWidth / 2;
        // The stroke is centred on the path, so an inset of half the line width keeps it inside:
        // width 4 on a 100 pixel wide panel puts the path at 2 to 98 and the line at 0 to 100.
        g2.drawRoundRect( half, half, getWidth() - style.lineWidth, getHeight() - style.lineWidth, style.arc, style.arc );
        g2.dispose();
    }
}
