/*
 * Paints a nine-part border from one image per color: corner tiles drawn at their own size, and
 * one-pixel edge strips stretched along the sides, with the centre left empty. Each TYPE constant
 * cuts its tiles from its image once, when the enum is initialized. A border instance holds only
 * the chosen TYPE, gray by default, and reads that type's tiles and insets on every paint. The
 * insets equal the tile width on every side.
 */
package com.inet.pdfc.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Border that is composed of an array of tiles.
 */
public class PDFCTiledBorder implements Border {

    public enum TYPE {
        GRAY( 3 ),
        ORANGE( 3 ),
        GREEN( 3 );

        private BufferedImage[][] tiles;
        private Insets insets;

        /**
         * Cuts a 3 by 3 grid from the image, with corners tileWidth square and edges 1 pixel thick
         * right after the corner; e.g. with width 3 the top edge is the column at x 3. If reading
         * fails, a warning is logged and tiles and insets stay null.
         */
        TYPE( int tileWidth )
        {
            try {
                BufferedImage debug = ImageIO.read( PDFCTiledBorder.class.getResource( "images/tiledborder/tile_" + name().toLowerCase() + "_all.png" ) ); //$NON-NLS-1$ //$NON-NLS-2$
                tiles = new BufferedImage[3][];
                tiles[0] = new BufferedImage[3];
                tiles[0][0] = debug.getSubimage( 0, 0, tileWidth, tileWidth );
                // Top edge: a 1-pixel-wide column taken right after the top-left corner, stretched
                // horizontally when painting.
                tiles[0][1] = debug.getSubimage( tileWidth, 0, 1, tileWidth );
                tiles[0][2] = debug.getSubimage( debug.getWidth() - tileWidth, 0, tileWidth, tileWidth );
                tiles[1] = new BufferedImage[3];
                // Left edge: a 1-pixel-high row taken right below the top-left corner, stretched
                // vertically when painting.
                tiles[1][0] = debug.getSubimage( 0, tileWidth, tileWidth, 1 );
                // tiles[1][1] -> middle is transparent
                tiles[1][2] = debug.getSubimage( debug.getWidth() - tileWidth, tileWidth, tileWidth, 1 );
                tiles[2] = new BufferedImage[3];
                tiles[2][0] = debug.getSubimage( 0, debug.getHeight() - tileWidth, tileWidth, tileWidth );
                tiles[2][1] = debug.getSubimage( tileWidth, debug.getHeight() - tileWidth, 1, tileWidth );
                tiles[2][2] = debug.getSubimage( debug.getWidth() - tileWidth, debug.getHeight() - tileWidth, tileWidth, tileWidth );
                insets = new Insets( tileWidth, tileWidth, tileWidth, tileWidth );
            } catch (IOException e) {
                LOGGER.warn( "Cannot load border image: " + e ); //$NON-NLS-1$
            }
        }

        /**
         * @return the insets
         */
        public Insets getInsets()
        {
            return insets;
        }

        /**
         * @return the tiles
         */
        public BufferedImage[][] getTiles()
        {
            return tiles;
        }
    }

    private static final Logger LOGGER = Logger.getLogger( "TiledBorder" );
    private TYPE tileType = TYPE.GRAY;

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Store the previous clip
        Shape clip = g.getClip();
        // Set the clipping region to the UI
        g.setClip(new Rectangle( x, y, width, height ).intersection( g.getClipBounds() ));

        // The insets come from the type's tile width, so the corners below fit exactly inside
        // them.
        Insets i = tileType.getInsets();
        BufferedImage[][] tiles = tileType.getTiles();
        // Horizontal lines
        int stretchX = width - (i.left + i.right);
        // Example: width 20 with 3-pixel insets leaves 14 pixels of stretched top and bottom edge.
        // At width 6 or less nothing is left, so the edges are skipped and only the corners are
        // drawn.
        if (stretchX > 0) {
            g.drawImage( tiles[0][1], x + i.left, y, stretchX, tiles[0][1].getHeight(), null );
            BufferedImage img = tiles[2][1];
            g.drawImage( tiles[2][1], x + i.left, y + height - img.getHeight(), stretchX, img.getHeight(), null );
        }
        // Vertical lines
        int stretchY = height - (i.top + i.bottom);
        if (stretchY > 0) {
            // The side strips span only the height between the top and bottom corners, starting at
            // y plus the top inset.
            g.drawImage( tiles[1][0], x, y + i.top, tiles[1][0].getWidth(), stretchY, null );
            BufferedImage img = tiles[1][2];
            g.drawImage( img, x + width - img.getWidth(), y + i.top, img.getWidth(), stretchY, null );
        }
        // Ecken
        g.drawImage( tiles[0][0], x, y, null );
        // The bottom and right corners are placed by subtracting the insets from the height and
        // width, so they end flush with the border area.
        g.drawImage( tiles[2][0], x, y + height - i.bottom, null );
        g.drawImage( tiles[0][2], x + width - i.right, y, null );
        g.drawImage( tiles[2][2], x + width - i.right, y + height - i.bottom, null );
        // Reset the clip
        if(clip != null) {
            g.setClip( clip );
        }
    }

    @Override
    public Insets getBorderInsets( Component c )
    {
        return tileType.getInsets();
    }

    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    /**
     * @param pTileType Set the type to specify the tiles.
     */
    public void setTileType( TYPE pTileType )
    {
        // Takes effect on the next paint, and on the next layout for the insets, because both are
        // read from the type.
        tileType = pTileType;
    }
}
