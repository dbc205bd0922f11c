/*
 * Finds, loads, sizes and crops the pictures of report elements. Location and display text come
 * from element formulas through the inherited getForm methods. Bytes are read from a URL resolved
 * first against the current report, then as an absolute URL or file path. They are decoded through
 * DecoderFactory, and the embedded image data in the owner's symbol table is the fallback.
 * computeImageBounds and the crop methods then place the image in the target area or cut it down,
 * using twip values divided by 15 where pixel values are needed.
 */
package com.inet.report;

import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.StreamCopier;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ImageData;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.element.RowSource;
import com.inet.report.render.session.RenderSessionContext;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * This class contains some helperMethods to instantiate a BufferedImage<br>
 * and to manipulate with pictures/images.
 */
@SuppressWarnings("nls")
public class PictureHelper extends FormulaValueHelper {

  /**
   * <code>
   * determins if an element is on secound level (subreportref). If an element is on
   * region level no table is defined and and therefor no format is returned, null is used.
   * </code>
   *
   * @param el ElementLayout
   * @return a format
   */
  private static ReportField getFormatOf( ElementLayout el ) {
    // Only a SubreportRef supplies a field format, taken from its section; every other element
    // passes null, which the getForm methods forward to evaluate.
    if (el instanceof SubreportRef) {
      return ((SubreportRef)el).getSection();
    }
    return null;
  }

  public static int getOffsetX( ElementLayout el ) {
    // Evaluates the top-border formula as an int with getBorderStyle as the fallback;
    // computeImageBounds maps a result of 2 or 3 to a placement fraction.
    return getFormInteger( el.getTopBorder(), el.getBorderStyle(), getFormatOf( el ) );
  }

  public static boolean isStretched( ElementLayout el ) {
    // Evaluates the bottom-border formula as a boolean with isVisible as the fallback;
    // computeImageBounds uses it to let the area shrink to the image.
    return getFormBoolean( el.getBottomBorder(), el.isVisible(), getFormatOf( el ) );
  }

  /**
   * Gets the picture displayString or title
   *
   * @param el image layout element
   * @return the node title
   */
  public static String getDisplayText( ElementLayout el ) {
    // Evaluated with no field format. The order is: non-blank hyperlink formula text; then, for
    // embedded pictures, a non-blank image location; then the element's hash code in hex, so an
    // embedded picture always gets some text. Any other element type without hyperlink text gets
    // null.
    String str = getFormString( el.getHyperlinkBorder(), null, null );
    if( str != null && str.trim().length() > 0 ) {
      return str;
    }
    if( el instanceof EmbeddedPictureElement ) {
      str = getImageSource( (EmbeddedPictureElement)el );
      if( str != null && str.trim().length() > 0 ) {
        return str;
      }
      return Integer.toHexString( el.hashCode() );
    }
    return null;
  }

  /**
   * Gets the image location.
   *
   * @param el the image layout element.
   * @return the picture location
   */
  public static String getImageSource( EmbeddedPictureElement el ) {
    // Null when there is no location formula or it does not yield a String.
    return getFormString( el.getImageLocation(), null, null );
  }

  /**
   * Loads the image specified by the location.
   *
   * @param location the image location.
   * @param targetW the targeted with for the image
   * @param targetH the targeted height for the image
   * @return the loaded image or null if an error occurs
   */
  public static Image loadScaledImage( String location, int targetW, int targetH ) {
    // Null when the bytes cannot be read or decoded.
    byte[] data = readResource( location );
    if( data != null ) {
      return decodeImage( data, targetW, targetH, location );
    }
    return null;
  }

  /**
   * Returns a byte array for the given location. The location is first resolved relative to the report URL,
   * then as an absolute URL or a local file name.
   *
   * @param location a String describing the image location
   * @return the read bytes or null
   */
  public static byte[] readResource( String location ) {
    URL url = null;

    // resolve relative to the report URL
    try {
      // The report URL of the engine in the current render session is the base, so a relative
      // location such as "images/logo.png" resolves against it under java.net.URL rules.
      ReportEngine engine = RenderSessionContext.current().getEngine().getEngine();
      url = new URL( engine.getReportUrl(), location );
    } catch( MalformedURLException | IllegalStateException e ) {
      //
    }
    // A successful read returns at once. If reading fails, the same location is retried below as
    // an absolute URL or file name.
    if( url != null ) {
      byte[] bytes = readUrl( url );
      if( bytes != null ) {
        return bytes;
      }
    }

    // normal URL-handling... all uri must be normal absolute urls or local filenames
    try {
      // A location without a protocol throws here and is then treated as a file path. If both
      // conversions fail, url stays null and readUrl returns null.
      url = new URL( location );
    } catch( MalformedURLException e ) {
      try {
        url = new File( location ).toURI().toURL();
      } catch( MalformedURLException e1 ) {
        if( ReportHelper.isDebug() ) {
          ReportHelper.debug( e );
        }
      }
    }

    return readUrl( url );
  }

  public static ImageData getEmbeddingDecoder( EmbeddedPictureElement element ) {
    // Embedded data is kept in the owner's symbol table under "embedding " followed by the
    // element's embeddingIndex, e.g. "embedding 3".
    return element.owner.getSymbolTable().get( "embedding " + element.embeddingIndex );
  }

  /**
   * Gets the image to display for this image element.
   * The display order is:
   * <ol>
   * <li>image from the image location</li>
   * <li>image embedded in report</li>
   * </ol>
   *
   * @return the image to display, only null if an image could not be loaded
   */
  public static Image getPictureImage( EmbeddedPictureElement element ) {
    Image image = null;
    String loc = getImageSource( element );
    // A non-blank location takes priority over the embedded picture.
    if( loc != null && !loc.trim().equals( "" ) ) {
      image = loadScaledImage( loc, element.getWidth(), element.getHeight() );
      if( image == null ) {
        if( ReportHelper.isWarning() ) {
          ReportHelper.warn( "No image returned for " + loc + ". Using default image." );
        }
        // When loading fails, the element's image location is cleared before falling back to the
        // embedded data.
        element.setImageLocation( null );
      }
    }

    // no location is available or the image could not be loaded, get embedded picture
    if( image == null ) {
      ImageData id = getEmbeddingDecoder( element );
      if( id == null ) {
        if( ReportHelper.isWarning() ) {
          ReportHelper.warn( "Could not create decoder for picture " + element );
        }
        return null;
      }
      // The embedded data is rendered by the element itself.
      image = element.renderImage( id );
    }

    return image;
  }

  /**
   * Computes the size of an image considering the stretching flags and
   * depending on the size of the given rectangle.
   * <br>
   * Note: The draw{Image} methods do not resize images. Only it draws images
   * to the specified area, but the image will be cropped automatically If
   * the image is larger than the given area.
   * <br>
   * E.g.:
   * <br><br>
   * g.drawImage(image, 0, 0, null);<br>
   * g.setClip(0, 0, width / 2, height / 2);<br>
   * g.drawImage(image, 0, 0, null);
   * <br><br>
   * This wouldn't resize the image to an size of [width / 2, height / 2]. It
   * wouldn't even be painted inside a double buffer. The image would only be
   * drawn once, as if nothing has been changed.
   *
   * @param region RowSource
   * @param image the image to paint
   * @param area  The area where the image should be painted in.
   * @return the rectangle
   */
  public static Rectangle computeImageBounds( RowSource region, Image image, Rectangle area ) {
    // Returns the bounds in which to draw the image. The caller's area may be changed in place,
    // because its width and height are overwritten when wrapping or stretching applies.
    PictureElement element = region.getCell();

    double rx = 0, ry = 0; //real pictureOffset in % [of picture size]
    // Each setting picks a placement fraction: 2 gives 0.5 and 3 gives 1.0, and any other value
    // leaves 0, i.e. no shift.
    switch( getOffsetX( element ) ) {
      case 2:
        rx = 0.5;
        break;
      case 3:
        rx = 1.0;
        break;
    }
    switch( ElementAttributes.getAlignment( element ) ) {
      case 2:
        ry = 0.5;
        break;
      case 3:
        ry = 1.0;
        break;
    }

    // default size
    double rwidth = element.getScaledWidth();
    // These scale factors are applied to the image's own size only in the fixed-size modes below.
    double rheight = element.getScaledHeight();

    int imageWidth = 0, imageHeight = 0;
    double ratio = 1;

    // Without an image, ratio stays 1 and both sizes stay 0, so the fixed-size modes produce 0 and
    // the factor divisions give Infinity or NaN as doubles instead of throwing.
    if( image != null ) {
      // The aspect ratio is width over height, e.g. 400 by 200 gives 2.
      ratio = image.getWidth( ImageUtils.trackerHost ) / (double)image.getHeight( ImageUtils.trackerHost );
      if( !( image instanceof BufferedImage ) ) {
        ImageUtils.waitForImage( image );
      }
      imageWidth = image.getWidth( ImageUtils.trackerHost );
      imageHeight = image.getHeight( ImageUtils.trackerHost );
    }

    int newWidth, newHeight;
    // keep aspect ratio
    if( element.getBorderWidth() == 6 ) {
      if( ratio < area.getWidth() / area.getHeight() ) {
        newHeight = area.height;
        newWidth = (int)( newHeight * ratio );
      } else {
        newWidth = area.width;
        newHeight = (int)( newWidth / ratio );
      }
    } else {
      // calculate new size, if height and width are fixed
      if( element.getBorderWidth() == 3
        || element.getBorderWidth() == 1 ) {
        // In modes 1 and 3, the width is 15 times the truncated scaled image width: 100 pixels
        // with rwidth 1.5 gives 15 × 150 = 2250; other modes take the area width.
        newWidth = 15 * (int)( imageWidth * rwidth );
      } else {
        newWidth = area.width;
      }
      if( element.getBorderWidth() == 2
        || element.getBorderWidth() == 1 ) {
        newHeight = 15 * (int)( imageHeight * rheight );
      } else {
        newHeight = area.height;
      }
      // calculate new width or height, if on is fixed and the other on is default
      if( element.getBorderWidth() == 4
        || element.getBorderWidth() == 2 ) {
        // In modes 4 and 2, the width actually used is turned back into a factor and stored as
        // base width. Mode 4 also derives the height from the ratio: an area width of 3000 and a
        // 100 by 50 image give factor 2 and height 1500.
        double factor = newWidth / ( imageWidth * 15 * 1.0 );
        element.setBaseWidth( factor );
        if( element.getBorderWidth() == 4 ) {
          newHeight = (int)( newWidth / ratio );
          element.setBaseHeight( factor );
        }
      }
      if( element.getBorderWidth() == 5
        || element.getBorderWidth() == 3 ) {
        // Modes 5 and 3 mirror this for the height; mode 5 also derives the width from the ratio.
        double factor = newHeight / ( imageHeight * 15 * 1.0 );
        element.setBaseHeight( factor );
        if( element.getBorderWidth() == 5 ) {
          newWidth = (int)( newHeight * ratio );
          element.setBaseWidth( factor );
        }
      }
    }

    // A wrapped element lets the area grow to the image size, and a stretched one lets it shrink
    // to it; otherwise the area keeps its size.
    if( ( area.width < newWidth && ElementAttributes.isWrapped( element ) )
      || ( area.width > newWidth && isStretched( element ) ) ) {
      area.width = newWidth;
    }
    if( ( area.height < newHeight && ElementAttributes.isWrapped( element ) )
      || ( area.height > newHeight && isStretched( element ) ) ) {
      area.height = newHeight;
    }

    // The image is shifted by a fraction of the space left over. With ry 0.5, an area width of
    // 3000 and newWidth 2000, x = area.x + 500. The horizontal shift uses ry from the alignment,
    // and the vertical shift uses rx from getOffsetX.
    int x = (int)( area.x + ( ry * area.width ) - ( ry * newWidth ) );
    int y = (int)( area.y + ( rx * area.height ) - ( rx * newHeight ) );
    return new Rectangle( x, y, newWidth, newHeight );
  }

  /**
   * Crops an image left, right, top, bottom and returns the cropped image.
   * This method uses {@link #cropImage(Image, int, int, int, int)}.
   *
   * @param image The image to crop
   * @param element the picture element with the crop margins in twips
   * @return the cropped image
   */
  public static Image cropImageByMargins( Image image, PictureElement element ) {
    // Margins are divided by 15 to get pixels, with integer division: 20 gives 1, and 14 gives 0.
    return cropImage( image, element.getPaddingLeft() / 15, element.getPaddingTop()
      / 15, element.getPaddingRight() / 15, element.getPaddingBottom()
          / 15 );
  }

  /**
   * Crops an image if the given limits are smaller than the image size.
   *
   * @param image          The image to crop.
   * @param viewportWidth  The new width of the image.
   * @param viewportHeight The new height of the image.
   * @param alignX         The alignment on the x-Axis. Center=2, Rightside=3, else leftside
   * @param alignY         The alignment on the y-Axis. CENTER=2, BOTTOM=3, else top
   * @return the cropped image
   */
  public static Image getViewportImage( Image image, int viewportWidth, int viewportHeight, int alignX, int alignY )
    throws IllegalArgumentException {

    if( image == null ) {
      return null;
    }

    int height = image.getHeight( ImageUtils.trackerHost );
    int width = image.getWidth( ImageUtils.trackerHost );

    if( !( image instanceof BufferedImage ) ) {
      ImageUtils.waitForImage( image );
    }

    // When no cropping is needed, the same instance is returned, so the size checks below apply
    // only when cropping is needed.
    if( viewportWidth >= width && viewportHeight >= height ) {
      return image;
    }

    if( viewportWidth <= 0 ) {
      throw new IllegalArgumentException( "ViewportWidth must be greater than 0. viewportWidth: " + viewportWidth );
    }
    if( viewportHeight <= 0 ) {
      throw new IllegalArgumentException( "ViewportHeight must be greater than 0. viewportHeight: "
        + viewportHeight );
    }

    double rx = 0, ry = 0;
    switch( alignY ) {
      case 2:
        ry = 0.5;
        break;
      case 3:
        ry = 1;
        break;
    }
    switch( alignX ) {
      case 2:
        rx = 0.5;
        break;
      case 3:
        rx = 1;
        break;
    }
    // Negative dimensions are rejected only after the alignment fractions are set, but before any
    // drawing.
    if( width < 0 || height < 0 ) {
      throw new IllegalArgumentException( "Illegal image dimension. " + "Width: " + width + ", Height: " + height );
    }
    int newWidth = Math.min( viewportWidth, width );
    int newHeight = Math.min( viewportHeight, height );
    // For a 200 by 100 image, a 100 by 100 viewport and alignX 2, x = 100 - 50 = 50. Drawing at
    // -50 keeps the middle 100 columns, while alignX 3 keeps the right half.
    int x = (int)( rx * image.getWidth( null ) - rx * newWidth );
    int y = (int)( ry * image.getHeight( null ) - ry * newHeight );

    // The target is transparent, so any part the source does not cover stays transparent.
    Image result = ImageUtils.createTransparentImage( newWidth, newHeight );
    result.getGraphics().drawImage( image, -x, -y, ImageUtils.trackerHost );
    return result;
  }

  /**
   * Loads an image using the given URL.
   *
   * @param imageUrl the url to load the image from
   * @param targetW  the target width
   * @param targetH  the target height
   * @return the image or null, if any error occurred
   */
  public static Image loadImageFromUrl( URL imageUrl, int targetW, int targetH ) {
    byte[] data = readUrl( imageUrl );
    if( data != null ) {
      return decodeImage( data, targetW, targetH, imageUrl.toString() );
    }
    return null;
  }

  /**
   * Shared by loadScaledImage and loadImageFromUrl; location is used only in the warning.
   */
  private static Image decodeImage( byte[] data, int targetW, int targetH, String location ) {
    final ImageData id = DecoderFactory.decodeBytes( data, 0, data.length );
    if( id == null ) {
      if( ReportHelper.isWarning() ) {
        ReportHelper.warn( "Could not create decoder for image (" + location + ")." );
      }
      return null;
    }
    return extractImage( id, targetW, targetH );
  }

  /**
   * return an Image from a decoder
   *
   * @param de the decoder
   * @param targetW width in twips. Can be 0
   * @param targetH height in twips. Can be 0
   * @return a valid image or null
   */
  public static Image extractImage( ImageData de, final int targetW, final int targetH ) {
    // Target sizes are divided by 15 for getImage, so a 0 target passes 0. Any wait status other
    // than 8 returns null instead of a partly loaded image.
    Image image = de.getImage( targetW / 15, targetH / 15 );
    if( ImageUtils.waitForImage( image ) != 8 ) {
      return null;
    }
    return image;
  }

  /**
   * Returns imagedata read from the given URL.
   *
   * @param url the url to read
   * @return imagedata or null if image could not be read
   */
  @Nullable
  public static byte[] readUrl( URL url ) {
    if( url != null ) {
      try {
        // The whole stream is read into memory. It is closed in the finally block, and errors from
        // closing are ignored.
        InputStream is = url.openStream();
        try {
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          new StreamCopier( is, os ).copyAll();
          return os.toByteArray();
        } finally {
          try {
            is.close();
          } catch( Throwable e ) {
            //
          }
        }
      } catch( IOException e ) {
        // Read failures are logged only when error logging is enabled, and then null is returned.
        if( ReportHelper.isError() ) {
          ReportHelper.warn( "Could not open connection to image url (" + url + "). Caused by: " + e );
        }
      }
    }
    return null;
  }

  /**
   * Crops an image left, right, top, bottom and returns the cropped image.
   *
   * @param image Image
   * @param left left side crop size in pixels
   * @param top top crop size in pixels
   * @param right right side crop size in pixels
   * @param bottom bottom crop size in pixels
   * @return the cropped image or null
   */
  public static Image cropImage( Image image, int left, int top, int right, int bottom )
    throws IllegalArgumentException {

    // All-zero margins return the image unchanged, even when it is null, before the null check.
    if( left == 0 && top == 0 && right == 0 && bottom == 0 ) {
      return image;
    }
    if( image == null ) {
      return null;
    }

    int width = image.getWidth( ImageUtils.trackerHost );
    int height = image.getHeight( ImageUtils.trackerHost );

    if( !( image instanceof BufferedImage ) ) {
      ImageUtils.waitForImage( image );
    }
    // A 100 by 80 image with left 10, right 20, top 5 and bottom 0 yields 70 by 75, drawn at (-10,
    // -5).
    if( width > 0 && height > 0 ) {
      int newWidth = width - left - right;
      int newHeight = height - top - bottom;

      // Null is returned when the margins consume the whole width or height.
      if( newWidth <= 0 || newHeight <= 0 ) {
        return null;
      } else {
        Image result = ImageUtils.createTransparentImage( newWidth, newHeight );
        Graphics g = result.getGraphics();
        g.drawImage( image, -left, -top, ImageUtils.trackerHost );
        g.dispose();
        return result;
      }
    } else {
      // Thrown when either reported dimension is not positive.
      throw new IllegalArgumentException( "Image Dimension < 0." );
    }
  }
}
