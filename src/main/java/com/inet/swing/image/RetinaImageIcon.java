/*
 * Wraps an image that may hold twice the resolution of its logical size. When the flag is set, the
 * reported width and height are halved and paintIcon draws the whole image into that halved box,
 * so layout sees the logical size while the display gets every image pixel. The second paintIcon
 * lets a caller draw in image pixels instead, by scaling the graphics down around its callback.
 */
package com.inet.swing.image;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.util.function.BiConsumer;

import javax.swing.ImageIcon;

/**
 * An image icon whose image may hold double resolution for a retina display; such an icon reports
 * and paints at half the image size.
 */
public class RetinaImageIcon extends ImageIcon {

    private final boolean retinaImage;

    /**
     * @param image the image
     * @param retinaImage true if the image has double resolution
     */
    public RetinaImageIcon( Image image, boolean retinaImage ) {
        super( image );
        this.retinaImage = retinaImage;
    }

    /**
     * @return true if the image has double resolution
     */
    public boolean isRetinaImage() {
        return retinaImage;
    }

    @Override
    public int getIconWidth() {
        int width = super.getIconWidth();
        // Integer division: a 65 by 48 pixel retina image reports 32 by 24.
        return retinaImage ? width / 2 : width;
    }

    @Override
    public int getIconHeight() {
        int height = super.getIconHeight();
        return retinaImage ? height / 2 : height;
    }

    @Override
    public synchronized void paintIcon( Component c, Graphics g, int x, int y ) {
        if( retinaImage ) {
            // Scales the full image into the halved box. The observer falls back to the component
            // when the icon has none, so an image that is still loading repaints that component.
            g.drawImage( getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() == null ? c : getImageObserver() );
        } else {
            super.paintIcon( c, g, x, y );
        }
    }

    /**
     * Lets a painter draw the image in image pixels: the graphics is scaled down by the image scale (2 for a retina
     * image, else 1) while the painter runs, and the painter multiplies its icon coordinates by that scale.
     *
     * @param g the graphics the painter draws on
     * @param painter gets the image and the scale
     */
    public void paintIcon( Graphics g, BiConsumer<Image, Integer> painter ) {
        int scale = retinaImage ? 2 : 1;
        Graphics2D g2 = (Graphics2D)g;
        AffineTransform old = g2.getTransform();
        // With scale 2, a painter that wants the image at (20, 10) in icon coordinates passes (40,
        // 20) and the full image size, which lands on the same spot on screen.
        g2.scale( 1.0 / scale, 1.0 / scale );
        try {
            painter.accept( getImage(), Integer.valueOf( scale ) );
        } finally {
            // Restored in finally, so an exception from the painter does not leave the caller's
            // graphics scaled down.
            g2.setTransform( old );
        }
    }
}
