package com.inet.pdfc.gui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Provides the spinner icons and the progress icons created from them.
 */
public class SpinnerIcons {

    /** Key of the restart icons. */
    public static final String RESTART_KEY = "restart";

    /** Key of the ring icons. */
    public static final String RING_KEY = "ring";

    /** Key of the stop icons. */
    public static final String STOP_KEY = "stop";

    /** Key of the start icons. */
    public static final String START_KEY = "start";

    /**
     * Each key's images are loaded once and then served from this map.
     */
    private static Map<String, List<Image>> map = new HashMap<>();

    /**
     * Get the image icons of the desired type.
     *
     * @param name the name indicates the type of the icons
     * @return the images for the icons
     */
    public static List<Image> getIcons( String name ) {
        // Only the four known keys are accepted. Any other name, including null, throws.
        if( !RESTART_KEY.equals( name ) && !RING_KEY.equals( name ) && !STOP_KEY.equals( name ) && !START_KEY.equals( name ) ) {
            throw new IllegalArgumentException( "key is illegal" + name );
        }
        if( !map.containsKey( name ) ) {
            List<Image> images = new ArrayList<Image>();
            // Loads four sizes. The fourth uses 8 instead of 4, so the files are name_16, _32, _48
            // and _128. For example: icons/ring/ring_16.png.
            for( int i = 1; i <= 4; i++ ) {
                String path = "icons/" + name + "/";
                String lastRange = i < 4 ? String.valueOf( i ) : "8";
                String filename = name + "_" + (16 * Integer.valueOf( lastRange ) + ".png");
                ImageIcon imageIcon = GuiUtils.getImageIcon( path + filename );
                images.add( imageIcon.getImage() );
            }
            map.put( name, images );
        }
        return map.get( name );
    }

    /**
     * Create a list of images that visualize the progress of the icon.
     * Higher number in percent means that the ring is more visible, 0% means
     * no ring is drawn and 100% means that the full ring is drawn.
     *
     * @param percent the percent from 0 to 100 of the progress
     * @return the list of icons that visualize the progress
     */
    public static List<Image> createProgressIcons( float percent ) {
        // Clamps the input to 0..100.
        float p = Math.max( 0, Math.min( percent, 100 ) );
        List<Image> list = new ArrayList<>();
        List<Image> stops = getIcons( STOP_KEY );
        List<Image> rings = getIcons( RING_KEY );
        // Stop and ring images are paired by index, so both lists must hold the same sizes in the
        // same order.
        for( int i = 0; i < stops.size(); i++ ) {
            list.add( blend( stops.get( i ), rings.get( i ), p ) );
        }
        return list;
    }

    private static Image blend( Image base, Image layer, float percent ) {
        int w = base.getWidth( null );
        int h = base.getHeight( null );
        // The result takes the size of the base image.
        BufferedImage combined = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );

        // paint both images, preserving the alpha channels
        Graphics2D g2 = combined.createGraphics();
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Draw background
        g2.drawImage( base, 0, 0, null );

        // Paint front image, clipped to the progress arc
        if( percent > 0 ) {
            // At 100 the layer is drawn unclipped. At 0 it is not drawn.
            if( percent < 100 ) {
                // Starts at 12 o'clock (90 degrees), and the negative extent sweeps clockwise at
                // 3.6 degrees per percent. For example, 25 percent sweeps -90 degrees and ends at
                // 3 o'clock.
                Arc2D arc = new Arc2D.Double( 0, 0, w, h, 90, -(3.6 * percent), Arc2D.PIE );
                g2.setClip( arc );
            }
            g2.drawImage( layer, 0, 0, null );
        }
        g2.dispose();
        return combined;
    }
}
