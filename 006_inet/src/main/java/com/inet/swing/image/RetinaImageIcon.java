package com.inet.swing.image;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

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
            g.drawImage( getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() == null ? c : getImageObserver() );
        } else {
            super.paintIcon( c, g, x, y );
        }
    }
}
