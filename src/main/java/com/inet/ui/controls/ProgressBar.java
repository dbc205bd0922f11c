package com.inet.ui.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Paints its own bar. It has two modes: a value mode sized by value/total, and an indeterminate
 * mode with a 10 px box animated by the timer.
 */
public class ProgressBar extends JPanel {

    private Color fillColor = new Color( 45, 130, 230 );

    private Color borderColor = new Color( 20, 80, 150 );

    // 0 = sine, 1 = back and forth, 2 = steps, 3 = only forward
    private int animationType = 0;

    // 0 = percentage, 1 = numbers, 3 = custom text, others = no text
    private int textMode = 1;

    private boolean indeterminate = false;

    private int value;

    private int total;

    private String unit = "";

    private String separator = "/";

    Timer timer;

    private String text = "";

    private String customText = "";

    private int textX;

    private int textY;

    private int period = 2500;

    /**
     * Provides a ProgressBar which can be drawn using different modes (with percentage value, without, with a loop
     * animation, ...)
     */
    public ProgressBar() {
        initTimer();
    }

    void initTimer() {
        // Repaints every 35 ms. The timer stops itself once the panel is no longer in a root pane,
        // so a detached bar does not keep repainting.
        timer = new Timer( 35, new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                repaint();
                if( getRootPane() == null ) {
                    timer.stop();
                }
            }
        } );
        // Fixed at 100 x 25 px for minimum, preferred and maximum size.
        setMinimumSize( new Dimension( 100, 25 ) );
        setPreferredSize( new Dimension( 100, 25 ) );
        setMaximumSize( new Dimension( 100, 25 ) );
    }

    /**
     * stops the progressbar timer
     */
    public void stopTimer() {
        timer.stop();
    }

    /**
     * starts the progressbar timer
     */
    public void startTimer() {
        if( !timer.isRunning() ) {
            timer.start();
        }
    }

    /**
     * if set to true, an animation will be shown
     * 
     * @param indeterminate
     */
    public void setIndeterminate( boolean indeterminate ) {
        this.indeterminate = indeterminate;
        if( indeterminate ) {
            // The timer starts even when total is 0; setTotal stops it again in that case.
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * sets the current value; affects only text and width
     * 
     * @param value
     */
    public void setValue( int value ) {
        this.value = value;
        updateText();
        repaint();
    }

    /**
     * returns the current value
     * 
     * @return int
     */
    public int getValue() {
        return value;
    }

    /**
     * sets the total value; affects only text and width
     * 
     * @param total
     */
    public void setTotal( int total ) {
        this.total = total;
        updateText();
        if( indeterminate ) {
            // paint draws nothing while total is 0, so animating would only waste repaints.
            if( total == 0 ) { // there's no data to calculate the progress from
                timer.stop();
            } else if( !timer.isRunning() ) {
                timer.start();
            }
        }
        repaint();
    }

    /**
     * returns the total value
     * 
     * @return value
     */
    public int getTotal() {
        return total;
    }

    /**
     * sets the text type: 0 = percentage, 1 = numbers, 3 = custom text, others = no text
     * 
     * @param mode
     */
    public void setTextMode( int mode ) {
        textMode = mode;
    }

    /**
     * sets the unit shown after the numbers
     * 
     * @param unit
     */
    public void setUnit( String unit ) {
        this.unit = unit;
        updateText();
    }

    /**
     * sets the separator between value and total
     * 
     * @param separator
     */
    public void setSeparator( String separator ) {
        this.separator = separator;
        updateText();
    }

    /**
     * sets the fill and border colors of the bar
     * 
     * @param fillColor
     * @param borderColor
     */
    public void setColors( Color fillColor, Color borderColor ) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public void paint( Graphics g ) {
        super.paint( g );
        // Applies to both modes: with total 0, only the panel background is painted.
        if( total == 0 ) {
            // return because a division by zero is following
            return;
        }
        Insets insets = getInsets();
        int height = getHeight() - insets.top - insets.bottom - 1; // 1 pixel for the border

        String text = "";
        int width, xPos;
        if( indeterminate ) {
            width = 10;
            xPos = computeAnimationOffset();
            text = customText;
        } else { // value mode
            // If value exceeds total, no bar and no text are drawn.
            if( total < value ) {
                return;
            }
            xPos = insets.left;
            // Integer math, multiplying before dividing. Example: value 30, total 120, inner width
            // 201 with no insets gives 30 * 200 / 120 = 50 px.
            width = value * ( getWidth() - 1 - insets.left - insets.right ) / total;
            text = this.text;
        }

        // draw the rectangle
        g.setColor( fillColor );
        g.fillRect( xPos, insets.top, width, height );
        g.setColor( borderColor );
        g.drawRect( xPos, insets.top, width, height );

        // draw the text
        g.setColor( Color.BLACK );
        Rectangle2D bounds = g.getFontMetrics().getStringBounds( text, g );

        this.textX = (int)( getWidth() - insets.left - insets.right - 1 - bounds.getWidth() ) / 2;
        // Baseline centred in the bar height. Example: height 24 and text height 14 give a
        // baseline at 24 - 5 = 19.
        this.textY = height - (int)( height - bounds.getHeight() ) / 2;

        g.drawString( text, textX, textY );
    }

    /**
     * update the current text
     */
    void updateText() {
        // In indeterminate mode the text is left untouched; paint shows customText instead.
        if( indeterminate ) {

        } else { // value mode
            switch( textMode ) {
                case 0: // percentage
                    // Truncated rather than rounded. Example: value 1 of total 3 gives "33%".
                    text = (int)( value * 100.0f / total ) + "%";
                    break;
                case 1: // numbers
                    // Example: value 3, total 10, unit "MB" gives "3 MB/10 MB". An empty unit
                    // still leaves the spaces.
                    text = value + " " + unit + separator + total + " " + unit;
                    break;
                case 3:
                    text = customText;
                default: // no text
                    break;
            }

            repaint();
        }

    }

    /**
     * computes the x offset of the progress bar depending on the animation type and the time
     */
    private int computeAnimationOffset() {
        // The track available to the 10 px box, inside the insets.
        int width = getWidth() - getInsets().right - getInsets().left - 10;
        int xPos = 0;
        switch( animationType ) {
            case 0: // sine
                // One full sine cycle per period; 6.28 approximates 2π, and xPos stays within
                // 0..width.
                xPos = (int)( ( Math.sin( (int)( System.currentTimeMillis() ) % period * 6.28 / period ) / 2.0 + 0.5 ) * width );
                break;
            case 1: // back and forth
                // A triangle wave: at the start of the period xPos is width, at half the period it
                // is 0, and it returns to width at the end.
                xPos = Math.abs( (int)( ( System.currentTimeMillis() ) % period * width * 2 ) / period - width );
                break;
            case 2: // in both directions
                width -= 5; // to allow two steps in the end

                // use % period instead of 0 to avoid jumps if period changes:
                int x = (int)( (float)( ( System.currentTimeMillis() ) % period ) / period // runtime
                        * 2.0 // two passes
                        * width ) / 10 * 10 - width; // do step computation
                x -= 5; // the box end position must be included
                xPos = Math.abs( x );
                break;
            case 3: // only forward
                // animate x between -10 and width
                width += 10;
                x = (int)( ( System.currentTimeMillis() ) % period * ( width ) * 2 ) / period - width;
                xPos = x;
                break;
        }
        return xPos;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        timer.stop();
    }

}
