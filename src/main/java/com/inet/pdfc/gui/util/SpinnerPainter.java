package com.inet.pdfc.gui.util;

import com.inet.pdfc.gui.Palette;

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
 * Helper class to paint a spinner
 */
public class SpinnerPainter {

    private JComponent target;

    private BufferedImage frameImage;

    private boolean spinning;
    private Color color = Palette.nearBlack;

    private int thickness = 2;

    /**
     * About 16 ms, roughly 60 repaints a second; the rotation speed comes from the clock, not the
     * tick rate.
     */
    private Timer timer = new Timer(1000 / 60, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            target.repaint();
        }
    });

    /**
     * Creates a new spinner painter for the given element
     *
     * @param target the element on which to draw the spinner
     */
    public SpinnerPainter(JComponent target) {
        this.target = target;
    }

    /**
     * Paints the spinner into the graphics object
     *
     * @param gr the graphics on which to paint
     */
    public void paintComponent(Graphics gr) {
        // Built on the first paint and cached; a later resize keeps the old image size.
        if (frameImage == null) {
            // Halves the smaller side rounding down, adds 1 and doubles: 50 x 31 gives 32. The
            // result is always even and at least 2.
            int size = (Math.min(target.getWidth(), target.getHeight()) / 2 + 1) * 2;
            frameImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = (Graphics2D) frameImage.getGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Keeps dots of thickness pixels inside the image.
            int radius = size / 2 - thickness;
            int center = size / 2 - thickness / 2;
            // 72 dots, one every 5 degrees.
            for (int i = 0; i < 360; i += 5) {
                int l = ((i % 360) * 256 / 360);
                // Blends each channel toward white by l, as c + l*(255 - c)/255, so dots fade from
                // the color at 0 degrees to near white at 355.
                int gr2 = l + color.getRed() - (l * color.getRed() / 255);
                int g = l + color.getGreen() - (l * color.getGreen() / 255);
                int b = l + color.getBlue() - (l * color.getBlue() / 255);
                graphics.setColor(new Color(gr2, g, b, 200));
                double radians = ((double) i / 360) * 2d * Math.PI;
                double ellipseX = center + radius * Math.cos(radians);
                double ellipseY = center + radius * Math.sin(radians);
                graphics.fill(new Ellipse2D.Double(ellipseX, ellipseY, thickness, thickness));
            }
        }
        Graphics2D g = (Graphics2D) gr;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform transform;
        // millis / 3 is taken as degrees, one full turn every 1080 ms.
        double totalRotation = ((System.currentTimeMillis() / 3) % 360) / 180.0 * Math.PI;

        // Centre on the component, rotate, then shift back by half the image so it turns about its
        // own centre.
        transform = AffineTransform.getTranslateInstance((int) (target.getWidth() / 2), (int) (target.getHeight() / 2));
        transform.rotate(totalRotation);
        transform.translate(-frameImage.getWidth() / 2, -frameImage.getHeight() / 2);
        g.drawImage(frameImage, transform, null);
    }

    /**
     * Starts or stops the spinner. While spinning the component is repainted periodically
     *
     * @param spinning true, if started
     */
    public void setSpinning(boolean spinning) {
        this.spinning = spinning;
        if (spinning) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * @return true, if the spinner is spinning
     */
    public boolean isSpinning() {
        return spinning;
    }

}
