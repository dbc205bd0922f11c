package com.inet.pdfc.gui.util;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A class that paints a spinner animation for a component.
 *
 */
public class SpinnerPainter {

    private boolean        spinning;

    private int            dotSize = 2;

    /**
     * The delay to calculate the next position of the bullets at 60 FPS
     */
    private static final int FRAME_DELAY = 1000/60;

    private JComponent component;

    private BufferedImage frameImage;

    /**
     * The timer only triggers repaints; the rotation angle comes from the clock at paint time.
     */
    private Timer timer = new Timer( FRAME_DELAY, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            component.repaint();
        }
    });

    private Color color = GuiConstants.darkestGray;

    /**
     * Create a spinner.
     * 
     * @param component component to animate
     */
    public SpinnerPainter(JComponent component)
    {
        this.component = component;
    }

    /**
     * Paints the spinner component
     *
     * @param g the Graphic instance to paint on
     */
    public void paintComponent( Graphics g )
    {
        // The dot image is built once, from the component size at the first paint.
        if (frameImage == null)
        {
            // This rounds to an even size above the smaller side: 24 and 25 both give 26.
            int size = (Math.min(component.getWidth(), component.getHeight())/2+1)*2;
            frameImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D fg = (Graphics2D)frameImage.getGraphics();
            fg.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            int radius = size / 2 - dotSize;
            int centerOfPoint = size / 2 - (dotSize/2);
            for( int i = 0; i < 360; i += 5 )
            {
                // c grows from 0 towards 256 around the circle, blending each dot from the set
                // colour towards white. With red 0, r equals c; at c = 0, r equals the set red.
                int c = (i % (360)) * 256 / 360;
                int r = c+color.getRed() - c * color.getRed() / 255;
                int gr = c + color.getGreen() - c * color.getGreen() / 255;
                int b = c + color.getBlue() - c * color.getBlue() / 255;
                fg.setColor( new Color(r,gr,b,200 ));
                double alpha = ((double)i)/360 * 2 * Math.PI;
                double offsetX = centerOfPoint + radius * Math.cos( alpha );
                double offsetY = centerOfPoint + radius * Math.sin( alpha );
                fg.fill( new Ellipse2D.Double( offsetX, offsetY, dotSize, dotSize ) );
            }

        }
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Angle in degrees is millis / 3 mod 360, so one full turn takes 1080 ms.
        double alpha = (System.currentTimeMillis()/3 % 360)/180.0*Math.PI;
        // The image is rotated around the component centre and then drawn centred on it.
        AffineTransform transform = AffineTransform.getTranslateInstance(component.getWidth()/2, component.getHeight()/2);
        transform.rotate( alpha );
        transform.translate(-frameImage.getWidth()/2, -frameImage.getHeight()/2);
        g2d.drawImage(frameImage, transform, null);
    }

    /**
     * Set to true to enable spinning
     *
     * @param spinning true to enable spinning
     */
    public void setSpinning( boolean spinning )
    {
        this.spinning = spinning;
        // The timer runs only while spinning, so an idle spinner causes no repaints.
        if (spinning) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * Get the spinning state
     *
     * @return true if spinning is enabled
     */
    public boolean isSpinning()
    {
        return spinning;
    }

    /**
     * Set the color to paint the dots.
     *
     * @param color the desired color
     */
    public void setColor( Color color ) {
        this.color = color;
    }

}
