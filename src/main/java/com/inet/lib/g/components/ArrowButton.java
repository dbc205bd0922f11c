package com.inet.lib.g.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * This JButton class is for drawing a simple button shaped as triangle. The
 * direction of the button(arrow), its size and margin are changeable at any
 * time.
 */
public class ArrowButton extends JButton {

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_LEFT = 1;

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_RIGHT = 2;

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_DOWN = 3;

    /**
     * Personal defined constant value for the relative location of the arrow.
     * (0=invisible)
     */
    public static final int ARROW_UP = 4;

    /**
     * Reused on every paint and refilled according to direction, three corners each.
     */
    private int[] arrowX;

    private int[] arrowY;

    private int margin;

    private int direction;

    /**
     * Default constructor creating "empty" JButton with direction of ARROW_UP and
     * width of 16. The height is taken from the component.
     */
    public ArrowButton() {

        // A height of 0 makes the main constructor use getHeight(), the component's current
        // height.
        this( ARROW_UP, 16, 0 );
    }

    /**
     * Default constructor creating "empty" JButton with direction of given
     * arrow-direction and width of 16. The height is taken from the component.
     */
    public ArrowButton( int arrowDirection ) {

        this( arrowDirection, 16, 0 );
    }

    /**
     * Default constructor creating "empty" JButton with direction of given
     * arrow-direction and given width. The height is taken from the component.
     */
    public ArrowButton( int arrowDirection, int buttonWidth ) {

        this( arrowDirection, buttonWidth, 0 );
    }

    /**
     * Default constructor creating "empty" JButton with direction of given
     * arrow-direction and given size. A size that is not positive is taken
     * from the component. Margin is set to 3.
     */
    public ArrowButton( int arrowDirection, int buttonWidth, int buttonHeight ) {

        // define size of array / number of polygon corner points:
        super();
        arrowX = new int[3];
        arrowY = new int[3];

        direction = arrowDirection;
        margin = 3;

        // Non-positive sizes fall back to the current component size. Minimum, preferred and
        // actual size all get the same dimension.
        if( buttonWidth <= 0 ) {
            buttonWidth = getWidth();
        }
        if( buttonHeight <= 0 ) {
            buttonHeight = getHeight();
        }
        setMinimumSize( new Dimension( buttonWidth, buttonHeight ) );
        setPreferredSize( new Dimension( buttonWidth, buttonHeight ) );
        setSize( new Dimension( buttonWidth, buttonHeight ) );
    }

    /**
     * Sets the buttons margin to paint the arrow in given distance to the
     * buttons border. This method does not "call" painting.
     */
    public void setMargin( int newMargin ) {

        // Takes effect at the next paint. No repaint is requested here.
        margin = newMargin;
    }

    /**
     * Sets the button to paint simple arrow in given direction. If the direction
     * changes, component "calls" painting.
     * 
     * @param newDirection
     */
    public void setDirection( int newDirection ) {

        if( direction != newDirection ) {
            direction = newDirection;
            // Repaints only on an actual change of direction.
            repaint();
        }
    }

    /**
     * @return Returns the direction the arrow points to.
     */
    public int getDirection() {

        return direction;
    }

    @Override
    protected void paintComponent( Graphics g ) {

        // Background and border are painted first, so the arrow is drawn on top.
        super.paintComponent( g );

        int d1;
        int d2;
        int h;
        int s;

        // Unlike ArrowPolygon, the base is a fixed s = 4 pixels centered on half the height, and
        // margin trims the other extent. For a 16x20 button with margin 3: h = 15, d1 = 8, d2 =
        // 12, so ARROW_DOWN fills (3,8), (12,8), (7,12).
        h = getWidth() - 1;
        s = 4; // side-length:
        d1 = getHeight() / 2 - s / 2; // start of line 1
        d2 = getHeight() / 2 + s / 2; // start of line 2
        switch( direction ) {
            case ( ARROW_LEFT ):
                // Arrow pointing left:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = margin;
                arrowY[0] = getHeight() / 2;
                arrowX[1] = h - margin;
                arrowY[1] = d1;
                arrowX[2] = h - margin;
                arrowY[2] = d2;
                break;
            case ( ARROW_RIGHT ):
                // Arrow pointing right:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = margin;
                arrowY[0] = d1;
                arrowX[1] = margin;
                arrowY[1] = d2;
                arrowX[2] = h - margin;
                arrowY[2] = getHeight() / 2;
                break;
            case ( ARROW_DOWN ):
                // Arrow pointing down:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = margin;
                arrowY[0] = d1;
                arrowX[1] = h - margin;
                arrowY[1] = d1;
                arrowX[2] = h / 2;
                arrowY[2] = d2;
                break;
            case ( ARROW_UP ):
                // Arrow pointing up:
                // sorting order is important to generate convex polygon again!
                arrowX[0] = margin;
                arrowY[0] = d2;
                arrowX[1] = h - margin;
                arrowY[1] = d2;
                arrowX[2] = h / 2;
                arrowY[2] = d1;
                break;
            // Any other direction leaves the arrays as they were.
            default:
                break;
        }
        // Enabled arrows use the foreground color, so setForeground recolors them.
        if( isEnabled() ) {
            g.setColor( getForeground() );
        } else {
            // disabled component => paint gray:
            g.setColor( Color.lightGray.darker() );
        }
        g.fillPolygon( arrowX, arrowY, arrowX.length );
    }
}
