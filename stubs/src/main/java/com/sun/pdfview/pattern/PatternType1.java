// Stand-in for the PDF library's class com.sun.pdfview.pattern.PatternType1; the pattern is read and drawn by Apache PDFBox.
package com.sun.pdfview.pattern;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;

import com.sun.pdfview.PDFParser;
import com.sun.pdfview.PDFRenderer;

/**
 * A tiling pattern (pattern type 1).
 */
public class PatternType1
{
    private PatternType1()
    {
    }

    /**
     * The paints of tiling patterns.
     */
    public static class TilingPatternPaint
    {
        private TilingPatternPaint()
        {
        }

        /**
         * The paint of a tiling pattern: its cell repeated every x step and y step.
         */
        public static class AWTPaint implements Paint
        {
            private final PDTilingPattern pattern;

            private final AffineTransform transform;

            /**
             * @param pattern the pattern
             * @param toPage the transform from pattern space to the page
             */
            public AWTPaint( PDTilingPattern pattern, AffineTransform toPage )
            {
                this.pattern = pattern;
                PDRectangle box = pattern.getBBox();
                transform = new AffineTransform( toPage );
                transform.translate( box == null ? 0 : box.getLowerLeftX(), ( box == null ? 0 : box.getLowerLeftY() ) + getYStep() );
                transform.scale( 1, -1 );
            }

            /**
             * @return the horizontal distance of the cells
             */
            public double getXStep()
            {
                return Math.abs( pattern.getXStep() );
            }

            /**
             * @return the vertical distance of the cells
             */
            public double getYStep()
            {
                return Math.abs( pattern.getYStep() );
            }

            /**
             * @return the transform from the space of {@link #draw(Graphics2D)} to the page
             */
            public AffineTransform getTransform()
            {
                return new AffineTransform( transform );
            }

            /**
             * @return true, if the cell draws images
             */
            public boolean hasImage()
            {
                PDResources res = pattern.getResources();
                if( res != null )
                {
                    for( COSName name : res.getXObjectNames() )
                    {
                        if( res.isImageXObject( name ) )
                        {
                            return true;
                        }
                    }
                }
                return false;
            }

            /**
             * Draw one cell into the area from 0,0 to x step, y step; y downwards.
             *
             * @param g the graphics
             */
            public void draw( Graphics2D g )
            {
                PDRectangle box = pattern.getBBox();
                PDPage cell = new PDPage( new PDRectangle( box == null ? 0 : box.getLowerLeftX(), box == null ? 0 : box.getLowerLeftY(),
                                                           (float)getXStep(), (float)getYStep() ) );
                cell.setResources( pattern.getResources() );
                cell.getCOSObject().setItem( COSName.CONTENTS, pattern.getCOSObject() );
                // PDFBox clears the cell with the background of the graphics: transparent
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setBackground( new Color( 0, 0, 0, 0 ) );
                try
                {
                    PDFRenderer.renderContent( cell, g2, 1, 1 );
                }
                catch( IOException | RuntimeException ex )
                {
                    PDFParser.LOGGER.debug( "Cannot draw pattern cell: " + ex );
                }
                finally
                {
                    g2.dispose();
                }
            }

            @Override
            public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
                                               RenderingHints hints )
            {
                AffineTransform at = new AffineTransform( xform );
                at.concatenate( transform );
                // the cell with the pixels it has on the device, at most 1024 pixels wide and high
                double scale = Math.max( 0.01, Math.min( Math.sqrt( Math.abs( at.getDeterminant() ) ), 1024 / Math.max( getXStep(), getYStep() ) ) );
                int w = (int)Math.max( 1, Math.ceil( getXStep() * scale ) ), h = (int)Math.max( 1, Math.ceil( getYStep() * scale ) );
                BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g = img.createGraphics();
                g.scale( scale, scale );
                draw( g );
                g.dispose();
                at.scale( 1 / scale, 1 / scale );
                return new TexturePaint( img, new Rectangle2D.Double( 0, 0, w, h ) ).createContext( cm, deviceBounds, userBounds, at, hints );
            }

            @Override
            public int getTransparency()
            {
                return Transparency.TRANSLUCENT;
            }
        }
    }
}
