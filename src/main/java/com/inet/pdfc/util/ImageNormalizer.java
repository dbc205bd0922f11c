package com.inet.pdfc.util;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Helpers that bring two images to a common size and type and grow connected point regions.
 */
public class ImageNormalizer
{
  public static Pair<Integer> scaledPageSize( @Nonnull ResultModel result )
  {
    Pair<Integer> maxPageSize = maxPageSize( result );
    // Four times the largest page width and height across both documents.
    return new Pair<>( maxPageSize.get( true ) * 4, maxPageSize.get( false ) * 4 );
  }

  /**
   * Scale both images to the same size. All aspect ratios are ignored. The size of the image with fewer pixels is used.
   *
   * @param img1 to scale - mandatory pixel size is loaded
   * @param img2 to scale - mandatory pixel size is loaded
   * @return The scaled images or null if the aspect ratios differ by more than factor 4.
   */
  public static Pair<BufferedImage> alignImagePair( Image img1, Image img2 )
  {
    BufferedImage bufferedImage1;
    BufferedImage bufferedImage2;
    int w1 = img1.getWidth( null );
    int h1 = img1.getHeight( null );
    int w2 = img2.getWidth( null );
    int h2 = img2.getHeight( null );
    // Different sizes are scaled to the one with fewer pixels; e.g. 100×200 and 200×400 both
    // become 100×200.
    if( w1 != w2 || h1 != h2 )
    {
      double ratio1 = (double)w1 / h1;
      double ratio2 = (double)w2 / h2;
      // e.g. 100×100 against 500×100 gives ratios 1 and 5, so null is returned.
      if( Math.max( ratio1, ratio2 ) / Math.min( ratio1, ratio2 ) > 4 )
      {
        // can not compare images with very different ratios
        return null;
      }
      if( w1 * h1 < w2 * h2 )
      {
        bufferedImage1 = scaleImage( img1, w1, h1 );
        bufferedImage2 = scaleImage( img2, w1, h1 );
      }
      else
      {
        bufferedImage1 = scaleImage( img1, w2, h2 );
        bufferedImage2 = scaleImage( img2, w2, h2 );
      }
    }
    else
    {
      if( img1 instanceof BufferedImage && img2 instanceof BufferedImage )
      {
        BufferedImage buf1 = (BufferedImage)img1;
        BufferedImage buf2 = (BufferedImage)img2;
        // Same-size buffered images pass unchanged only if both have alpha or neither has.
        // Otherwise both are redrawn.
        if( buf1.getColorModel().hasAlpha() == buf2.getColorModel().hasAlpha() )
        {
          return new Pair<>( buf1, buf2 );
        }
      }
      bufferedImage1 = scaleImage( img1, w1, h1 );
      bufferedImage2 = scaleImage( img2, w1, h1 );
    }
    return new Pair<>( bufferedImage1, bufferedImage2 );
  }

  public static Pair<Integer> maxPageSize( @Nonnull ResultModel result )
  {
    int max = Math.max( result.getPageCount( true ), result.getPageCount( false ) );
    int width = 0;
    int height = 0;
    for( int i = 0; i < max; i++ )
    {
      ResultPage p = result.getPage( i, true );
      if( p != null )
      {
        width = Math.max( width, p.getWidth() );
        height = Math.max( height, p.getHeight() );
      }
      p = result.getPage( i, false );
      if( p != null )
      {
        width = Math.max( width, p.getWidth() );
        height = Math.max( height, p.getHeight() );
      }
    }
    return new Pair<Integer>( width, height );
  }

  /**
   * Scale the given image to the given size. An opaque buffered image that already has this size is returned unchanged.
   *
   * @param image       to modify
   * @param imageWidth  width of the result
   * @param imageHeight height of the result
   * @return scaled image
   */
  public static BufferedImage scaleImage( Image image, int imageWidth, int imageHeight )
  {
    // Unwrapped first so the shortcut for buffered images below can apply.
    if( image instanceof SerializableImage )
    {
      image = ( (SerializableImage)image ).getImage();
    }

    int oldType = 0;
    if( image instanceof BufferedImage )
    {
      BufferedImage bufImg = (BufferedImage)image;
      oldType = bufImg.getType();
      // Images with alpha are always redrawn so transparency is flattened onto white.
      if( !bufImg.getColorModel().hasAlpha() && imageWidth == bufImg.getWidth() && imageHeight == bufImg.getHeight() )
      {
        return bufImg;
      }
    }

    // Keeps the source type from TYPE_INT_RGB up to, but not including, TYPE_BYTE_BINARY. Custom,
    // binary, indexed and non-buffered images become TYPE_INT_ARGB.
    boolean isSimpleType = oldType >= BufferedImage.TYPE_INT_RGB && oldType < BufferedImage.TYPE_BYTE_BINARY;
    int type = isSimpleType ? oldType : BufferedImage.TYPE_INT_ARGB;
    BufferedImage newBufferedImage = new BufferedImage( imageWidth, imageHeight, type );
    Graphics2D g = newBufferedImage.createGraphics();
    g.setColor( Color.WHITE ); // transparent parts are drawn on a white background
    g.fillRect( 0, 0, imageWidth, imageHeight );
    g.drawImage( image, 0, 0, imageWidth, imageHeight, null );
    g.dispose();
    newBufferedImage.flush();
    return newBufferedImage;
  }

  /**
   * Move the region of points connected to the given point from source to target.
   */
  public static void fillRegion( Point point, HashSet<Point> source, HashSet<Point> target )
  {
    // Breadth-first fill over the 8-neighbourhood. The start point moves to target even when it is
    // not in source.
    HashSet<Point> open = new HashSet<>();
    open.add( point );
    do
    {
      HashSet<Point> next = new HashSet<>();
      for( Point p : open )
      {
        for( Point a : takeConnected( p, source ) )
        {
          // Points already in target are not followed again, which lets the loop end.
          if( !target.contains( a ) )
          {
            next.add( a );
          }
        }
      }
      // move
      source.removeAll( open );
      target.addAll( open );
      open = next;
    }
    while( !open.isEmpty() );
  }

  /**
   * Remove and return all points of source that are adjacent to the given point or equal to it.
   */
  public static HashSet<Point> takeConnected( Point point, HashSet<Point> source )
  {
    // Checks the point itself and its 8 neighbours. Found points are removed from source so later
    // calls cannot return them again.
    HashSet<Point> result = new HashSet<>();
    for( int i = -1; i <= 1; i++ )
    {
      for( int j = -1; j <= 1; j++ )
      {
        Point adj = new Point( point.x + i, point.y + j );
        if( source.contains( adj ) )
        {
          result.add( adj );
        }
      }
    }
    source.removeAll( result );
    return result;
  }
}
