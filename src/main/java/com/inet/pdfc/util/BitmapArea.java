package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Container for fill areas. These areas can be painted more efficiently than with multiple fill calls.
 */
@InternalApi
public class BitmapArea {

  private List<Shape> list = new ArrayList<Shape>();

  /**
   * Add an shape to the area.
   * 
   * @param shape
   *          to add
   */
  public void add( Shape shape ) {
    if( shape == null ) {
      return;
    }
    list.add( shape );
  }

  /**
   * Add shapes to the area.
   * 
   * @param all
   *          to add
   */
  public void addAll( Collection<? extends Shape> all ) {
    // Unlike add, null entries in the collection are not filtered out here.
    list.addAll( all );
  }

  /**
   * fill the area in the graphics
   * 
   * @param g
   *          to paint in
   * @param color
   *          to fill with
   */
  public void fill( Graphics2D g, Color color ) {
    paintShapes( g, color, 2, true );
  }

  /**
   * fill the area in the graphics
   * 
   * @param g
   *          to paint in
   * @param color
   *          to fill with
   * @param fast
   *          if true use indexed images instead of lots of moving into buffers
   */
  public void fill( Graphics2D g, Color color, boolean fast ) {
    paintShapes( g, color, 2, fast );
  }

  /**
   * draw all part of all areas with color in the graphics.
   * 
   * @param g
   *          to paint in
   * @param color
   *          to fill with
   * @param fast
   *          if true use indexed images instead of lots of moving into buffers
   */
  public void drawAllShapes( Graphics2D g, Color color, boolean fast ) {
    paintShapes( g, color, 1, fast );
  }

  /**
   * n == 1 draws outlines; any other value fills.
   */
  private void paintShapes( Graphics2D g, Color color, final int n, boolean fast ) {
    final Graphics2D g2 = g;
    g2.setColor( color );
    if( n == 1 ) {
      for( Shape r2 : list ) {
        // For rectangles only the top and bottom edges are drawn.
        if( r2 instanceof Rectangle rect ) {
          final int x = rect.x;
          final int y = rect.y;
          final int w = rect.width;
          final int h = rect.height;
          g2.drawLine( x, y, x + w, y );
          g2.drawLine( x, y + h, x + w, y + h );
        } else {
          g2.draw( r2 );
        }
      }
    } else if( list.size() < 10 || !fast ) {
      // simple handling
      Area area = new Area();
      // With fewer than 10 shapes, or when fast is off, the shapes are united into one Area and
      // filled once.
      for( Shape r2 : list ) {
        area.add( new Area( r2 ) );
      }
      g2.fill( area );
    } else {
      // performance tuned: Area construction is really slow!
      double left = Double.MAX_VALUE;
      // The union of all shape bounds, later narrowed to the clip, gives the region the bitmap has
      // to cover.
      double top = Double.MAX_VALUE;
      double right = 0;
      double bottom = 0;
      for( Shape r2 : list ) {
        Rectangle bounds = r2.getBounds();
        if( bounds.getMinX() < left ) {
          left = bounds.getMinX();
        }
        if( bounds.getMinY() < top ) {
          top = bounds.getMinY();
        }
        if( bounds.getMaxX() > right ) {
          right = bounds.getMaxX();
        }
        if( bounds.getMaxY() > bottom ) {
          bottom = bounds.getMaxY();
        }
      }
      Rectangle clip = g2.getClipBounds();
      if( clip != null ) {
        left = Math.max( left, clip.x );
        top = Math.max( top, clip.y );
        right = Math.min( right, clip.x + clip.width );
        bottom = Math.min( bottom, clip.y + clip.height );
      }
      int sx = (int)left;
      int sy = (int)top;
      // This is a two-entry palette. Index 0 has alpha 0, so unpainted pixels leave the target
      // untouched, and index 1 is the fill color.
      byte[] cr = new byte[]{ 0, (byte)color.getRed() };
      byte[] cb = new byte[]{ 0, (byte)color.getBlue() };
      byte[] cg = new byte[]{ 0, (byte)color.getGreen() };
      byte[] ca = new byte[]{ 0, (byte)color.getAlpha() };
      IndexColorModel colorModel = new IndexColorModel( 8, 2, cr, cg, cb, ca );
      // The +1 keeps the pixels on the max edge after the doubles are truncated to int.
      final int sh = (int)(bottom - sy + 1);
      final int sw = (int)(right - sx + 1);
      // Nothing is painted when the clip does not overlap the shapes.
      if( sh > 0 && sw > 0 ) {
        // Above 4000 * 4000 = 16,000,000 pixels, the code falls back to the Area union instead of
        // allocating a bitmap.
        if( sh * sw < 4000 * 4000 ) {
          BufferedImage image = new BufferedImage( sw, sh, BufferedImage.TYPE_BYTE_BINARY, colorModel );
          Graphics2D bufferGraphics = image.createGraphics();
          // Translating shifts shape coordinates so that (sx, sy) lands on the image origin.
          bufferGraphics.translate( -sx, -sy );
          for( Shape r2 : list ) {
            bufferGraphics.fill( r2 );
          }
          g2.drawImage( image, sx, sy, null );
          bufferGraphics.dispose();
        } else {
          Area area = new Area();
          for( Shape r2 : list ) {
            area.add( new Area( r2 ) );
          }
          g2.fill( area );
        }
      }
    }
  }

}
