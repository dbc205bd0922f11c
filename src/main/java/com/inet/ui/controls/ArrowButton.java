package com.inet.ui.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * Button with arrow drawn on top
 */
public class ArrowButton extends JButton {

    private int style;
    /**
     * Creates a new instance of <code>ArrowButton</code>
     */
    public ArrowButton() {
        // Defaults to an up arrow 16 px wide, with the height taken from the current size.
        this( 4, 16, 0 );
    }

    /**
     * Creates a new instance of <code>ArrowButton</code>
     * 
     * @param style 1 = left, 2 = right, 3 = down, 4 = up
     */
    public ArrowButton( int style ) {
        this( style, 16 );
    }

    /**
     * Creates a new instance of <code>ArrowButton</code>
     * 
     * @param style 1 = left, 2 = right, 3 = down, 4 = up
     * @param width fixed width of the button in pixel
     */
    public ArrowButton( int style, int width ) {
        this( style, width, 0 );
    }

    /**
     * Creates a new instance of <code>ArrowButton</code>
     * 
     * @param style 1 = left, 2 = right, 3 = down, 4 = up
     * @param width fixed width of the button in pixel
     * @param height fixed height of the button in pixel
     */
    public ArrowButton( int style, int width, int height ) {
        this.style = style;
        // The margin field has no initializer, so this value set in the constructor is not
        // overwritten by field initialization.
        this.margin = 3;
        // A non-positive width or height falls back to the current component size, which is 0 for
        // a button not yet laid out.
        if( width <= 0 ) {
            width = getWidth();
        }
        if( height <= 0 ) {
            height = getHeight();
        }
        setMinimumSize( new Dimension( width, height ) );
        setPreferredSize( new Dimension( width, height ) );
        setSize( new Dimension( width, height ) );
    }
    
    /**
     * The point arrays are reused across paints to avoid allocating on each repaint.
     */
    private int[] xPoints = new int[3];
    private int[] yPoints = new int[3];
    private int margin;
    
    /**
     * Set the arrow margin
     * @param margin the arrow margin in pixel
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        int xMax = getWidth()-1;
        // The arrow is 4 px tall and centred vertically. Example: for a height of 20, yMin is 8
        // and yMax is 12.
        final int height = 4;
        final int yMin = getHeight() / 2 - height / 2;
        final int yMax = getHeight() / 2 + height / 2;

        // A style outside 1 to 4 keeps the points from the previous paint.
        switch( style ) {
            case 1: // left
                xPoints[0] = margin;
                yPoints[0] = getHeight() / 2;
                xPoints[1] = xMax - margin;
                yPoints[1] = yMin;
                xPoints[2] = xMax - margin;
                yPoints[2] = yMax;
                break;
            case 2: // right
                xPoints[0] = margin;
                yPoints[0] = yMin;
                xPoints[1] = margin;
                yPoints[1] = yMax;
                xPoints[2] = xMax - margin;
                yPoints[2] = getHeight() / 2;
                break;
            case 3: // down
                xPoints[0] = margin;
                yPoints[0] = yMin;
                xPoints[1] = xMax - margin;
                yPoints[1] = yMin;
                xPoints[2] = xMax / 2;
                yPoints[2] = yMax;
                break;
            case 4: // up
                xPoints[0] = margin;
                yPoints[0] = yMax;
                xPoints[1] = xMax - margin;
                yPoints[1] = yMax;
                xPoints[2] = xMax / 2;
                yPoints[2] = yMin;
                break;
        }
        if( isEnabled() ) {
            g.setColor( getForeground() );
        } else {
            g.setColor( Color.lightGray.darker() );
        }
        g.fillPolygon( xPoints, yPoints, xPoints.length );
    }
}
