/*
 * Paints a component border from one image that is sliced into a three-by-three grid of tiles.
 * Each TYPE constant loads and slices its image once, when the enum is initialized, and derives
 * its insets from the tile size. paintBorder draws the one-pixel edge strips stretched along each
 * side and then the corner tiles at their natural size. It can optionally flip the whole drawing
 * by 180 degrees. An instance uses GRAY until setType selects another type, and wrap puts any
 * component inside a panel with this border.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.Startup;
import com.inet.swing.image.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A border which is painted from the tiles of a border image.
 */
public class PDFCTiledBorder implements Border
{

    public static enum TYPE
    {
        /**
         * Every constant uses a 3 pixel tile size; the image must be large enough to contain
         * corners of that size plus one pixel of edge strip.
         */
        GRAY( 3, "tiledborder/tile_gray_all.png" ), ORANGE( 3, "tiledborder/tile_orange_all.png" ), GREEN( 3,
                "tiledborder/tile_green_all.png" );

        private BufferedImage[][] images;

        private Insets insets;

        /**
         * @param borderSize
         *            the size of the border tiles
         * @param imageResource
         *            the image containing all tiles
         */
        private TYPE(int borderSize, @Nonnull String imageResource)
        {
            try
            {
                final BufferedImage image = ImageUtils.getImage( "images/" + imageResource, UIUtils.class );

                // On a retina display the tile size becomes 6, and so do the insets set at the
                // end.
                borderSize *= ImageUtils.isMacRetinaDisplay() ? 2 : 1; // double it on retina
                final int width = image.getWidth();
                final int height = image.getHeight();

                // Row 0 holds the top tiles, row 1 the sides and row 2 the bottom tiles;
                // paintBorder never reads the middle cell of row 1.
                images = new BufferedImage[3][];
                images[0] = new BufferedImage[3];
                images[0][0] = image.getSubimage( 0, 0, borderSize, borderSize );
                // The top strip is only 1 pixel wide and is stretched to the border's inner width
                // when painted.
                images[0][1] = image.getSubimage( borderSize, 0, 1, borderSize );
                // The right column starts borderSize pixels from the image's right edge; for
                // example, an image 20 pixels wide with a size of 3 gives x = 17.
                images[0][2] = image.getSubimage( width - borderSize, 0, borderSize, borderSize );

                images[1] = new BufferedImage[3];
                images[1][0] = image.getSubimage( 0, borderSize, borderSize, 1 );
                images[1][2] = image.getSubimage( width - borderSize, borderSize, borderSize, 1 );

                images[2] = new BufferedImage[3];
                final int bottomY = height - borderSize;
                images[2][0] = image.getSubimage( 0, bottomY, borderSize, borderSize );
                images[2][1] = image.getSubimage( borderSize, bottomY, 1, borderSize );
                images[2][2] = image.getSubimage( width - borderSize, bottomY, borderSize, borderSize );
                insets = new Insets( borderSize, borderSize, borderSize, borderSize );
            }
            catch( IOException e )
            {
                // When loading fails, images and insets are left null for this constant.
                Startup.LOGGER_GUI.warn( "Cannot load border image: " + e );
            }
        }

        public Insets getInsets()
        {
            return insets;
        }

        public BufferedImage[][] getImages()
        {
            return images;
        }
    }

    private TYPE type = TYPE.GRAY;

    private boolean inverted;

    /**
     * Help method to wrap a component without border to a borderPane
     * 
     * @param c
     *            the component to wrap.
     * @return the wrapped component
     */
    public static JComponent wrap( JComponent c )
    {
        // BorderLayout.CENTER makes the component fill the space inside the tiled border's insets,
        // and the panel is non-opaque so only the tiles are drawn.
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( new PDFCTiledBorder() );
        panel.setOpaque( false );
        panel.add( c, BorderLayout.CENTER );
        // Clears the component's own border so that only the tiled frame is visible around it.
        c.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        return panel;
    }

    /**
     * Creates a border with the gray tiles
     */
    public PDFCTiledBorder()
    {
        // set standard image
    }

    /**
     * Creates a border which is optionally painted rotated by 180 degrees
     */
    public PDFCTiledBorder( boolean invert )
    {
        inverted = invert;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        // Saves the caller's clip, then limits painting to the border rectangle intersected with
        // the current clip; the saved clip is restored at the end.
        Shape clip = g.getClip();
        g.setClip( new Rectangle( x, y, width, height ).intersection( g.getClipBounds() ) );

        Graphics2D d = (Graphics2D)g;

        if( inverted )
        {
            // invert start position to right bottom and scale by -1
            d = (Graphics2D)d.create( x, y, width, height );
            // The child Graphics has its origin at (x, y); translating by the size and scaling by
            // -1 maps a local point px to width - px, so with x = 0 a tile drawn at 0 lands at the
            // right edge.
            d.translate( width, height );
            d.scale( -1, -1 );
        }

        // fille the center with lines on each axis if in each axis something is left
        Insets insets = type.getInsets();
        BufferedImage[][] images = type.getImages();
        // Example: a width of 50 with 3 pixel insets leaves 44, so the top and bottom strips are
        // stretched over 44 pixels starting 3 pixels in from the left.
        int innderWidth = width - insets.left - insets.right;
        if( innderWidth > 0 )
        {
            BufferedImage top = images[0][1];
            BufferedImage bottom = images[2][1];
            // Passing an explicit width and height makes drawImage scale the 1 pixel strip across
            // the whole span.
            d.drawImage( top, x + insets.left, y, innderWidth, top.getHeight(), null );
            d.drawImage( bottom, x + insets.left, y + height - bottom.getHeight(), innderWidth, bottom.getHeight(), null );
        }

        // Same as above for the sides: the left and right strips are stretched vertically over the
        // height left between the top and bottom insets.
        int innerHeight = height - insets.top - insets.bottom;
        if( innerHeight > 0 )
        {
            BufferedImage left = images[1][0];
            BufferedImage right = images[1][2];
            d.drawImage( left, x, y + insets.top, left.getWidth(), innerHeight, null );
            d.drawImage( right, x + width - right.getWidth(), y + insets.top, right.getWidth(), innerHeight, null );
        }

        // fill corners
        d.drawImage( images[0][0], x, y, null );
        // The corners are placed at natural size; the bottom and right corners are offset back by
        // the insets from the far edges.
        d.drawImage( images[2][0], x, y + height - insets.bottom, null );
        d.drawImage( images[0][2], x + width - insets.right, y, null );
        d.drawImage( images[2][2], x + width - insets.right, y + height - insets.bottom, null );

        // Only the Graphics created for the flip is disposed; the caller still owns g.
        if( inverted )
        {
            // cleanup inverted Graphics
            d.dispose();
        }

        // If there was no clip at the start, the narrowed clip set above stays on g.
        if( clip != null )
        {
            g.setClip( clip );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Insets getBorderInsets( Component c )
    {
        // The size comes from the current type, so changing the type changes the insets, to 3 or 6
        // pixels.
        return type.getInsets();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBorderOpaque()
    {
        // Reporting the border as non-opaque tells Swing it must paint the parent behind the
        // border area.
        return false;
    }

    public void setType( TYPE type )
    {
        // Does not trigger a revalidate or repaint; the new type is used the next time insets are
        // queried or the border is painted.
        this.type = type;
    }
}
