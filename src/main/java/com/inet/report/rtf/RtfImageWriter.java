package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.image.MetafileEncoder;
import com.inet.report.image.PixelEncoder;
import com.inet.report.image.PngConverter;
import com.inet.report.image.RenderEngine;

import java.awt.Image;
import java.util.HashMap;

/**
 * This class has some methods to write RTF content
 */
public class RtfImageWriter
{

  /** RTF code constants */
  private final static byte[] parEndBytes = ReportHelper.getBytes( "}\\par" );

  /**
   * Ends the picture group and paragraph, then resets paragraph formatting; used when the image
   * was written outside a supplied buffer.
   */
  private final static byte[] parEndPardBytes = ReportHelper.getBytes( "}\\par\\pard" );

  static final byte[] picStartBytes = ReportHelper.getBytes( "{\\pict\\picw" );

  static final byte[] picHeightBytes = ReportHelper.getBytes( "\\pich" );

  private final static byte[] wmetafileBytes = ReportHelper.getBytes( "\\wmetafile8\n" );

  private final static byte[] jpegBlipBytes = ReportHelper.getBytes( "\\jpegblip\n" );

  private final static byte[] pngBlipBytes = ReportHelper.getBytes( "\\pngblip\n" );

  static final byte[] emfBlipBytes = ReportHelper.getBytes( "\\emfblip\n" );

  /**
   * the context
   */
  private RtfDocumentWriter context;

  /**
   * Caches the encoded image bytes by image id
   */
  private HashMap<String, byte[]> imageCache;

  private OutputBuffer pictureBuffer;

  /**
   * When set, a '}' is appended after the hex data, but only when a blip is copied into the
   * picture buffer.
   */
  private boolean needsClosingBrace;

  /**
   * Constructor
   *
   * @param context the context
   */
  RtfImageWriter( RtfDocumentWriter context )
  {
    this.context = context;
    imageCache = new HashMap<String, byte[]>();
    // Starts with no picture buffer and no closing brace, so blips are queued on the context until
    // a caller sets otherwise.
    needsClosingBrace = false;
  }

  /**
   * Sets the picture buffer.
   *
   * @param pictureBuffer the picture buffer.
   */
  void setPictureBuffer( OutputBuffer pictureBuffer )
  {
    this.pictureBuffer = pictureBuffer;
  }

  void setNeedsClosingBrace( boolean needsClosingBrace )
  {
    this.needsClosingBrace = needsClosingBrace;
  }

  /**
   * Writes a shape.
   *
   * @param img the image to render
   * @param imgData the image bytes
   * @param imgId the id to identify the image, may be null
   * @param bounds the rtf bounds
   * @param goalBounds the goal bounds
   * @param adornment the adornment
   * @param url the link, may be null
   */
  void writeShape( Image img, byte[] imgData, String imgId, int[] bounds, int[] goalBounds, Adornment adornment, String url )
  {

    OutputBuffer textBoxBuffer = new OutputBuffer();
    // The shape buffer is queued on the context before any shape content is written.
    context.addObject( 0, textBoxBuffer );
    ShapeWriter sw = new ShapeWriter( bounds[0], bounds[1], bounds[2], bounds[3], adornment, context, textBoxBuffer );
    sw.writeShape( 75 ); // 75 for a pict shape
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn pibFlags}{\\sv 2}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fRecolorFillAsPicture}{\\sv 0}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fUseShapeAnchor}{\\sv 0}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fBackground}{\\sv 1}}" ) );
    sw.writeButtonLink( url );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn pib}{\\sv " ) );
    // Where the blip lands depends on the picture buffer field: when null, the blip and "}\par"
    // are queued on the context after the shape buffer.
    writePicture( img, imgData, imgId, goalBounds, false );
    // The two closing pairs close the open "pib" property and value groups and the shape groups
    // started by the shape writer.
    context.addObject( 0, ReportHelper.getBytes( "\n}}" ) );
    context.addObject( 0, ReportHelper.getBytes( "\n}}" ) );

  }

  /**
   * Write an image into pseudo shape.
   *
   * @param img image to render
   * @param imgData the image bytes
   * @param bounds the rtf bounds
   * @param goalBounds the goal bounds
   * @param adornment the adornment
   * @param textBoxBuffer the output buffer, may be null
   */
  void writeShapeWithBuffer( Image img, byte[] imgData, int[] bounds, int[] goalBounds, Adornment adornment, OutputBuffer textBoxBuffer )
  {
    if( img == null )
    {
      return;
    }
    if( textBoxBuffer == null )
    {
      textBoxBuffer = new OutputBuffer();
      context.addObject( 0, textBoxBuffer );
    }
    ShapeWriter sw = new ShapeWriter( bounds[0], bounds[1], bounds[2], bounds[3], adornment, context, textBoxBuffer );
    sw.writeTextBox();

    // a first blip block
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fFlipH}{\\sv 0}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fFlipV}{\\sv 0}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fLockCropping}{\\sv 1}}" ) );

    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn pib}{\\sv " ) );
    // Routes the blip into this shape's buffer instead of the context; reset right after so later
    // calls are not redirected.
    pictureBuffer = textBoxBuffer;
    writePicture( img, imgData, null, goalBounds, false );
    pictureBuffer = null;
    textBoxBuffer.write( ReportHelper.getBytes( "\n}}}" ) );

    // further shape properties
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn pibFlags}{\\sv 2}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fLine}{\\sv 0}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn posrelh}{\\sv 0}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fLayoutInCell}{\\sv 1}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fBehindDocument}{\\sv 1}}" ) );
    textBoxBuffer.write( ReportHelper.getBytes( "{\\sp{\\sn fLayoutInCell}{\\sv 1}}}" ) );

    textBoxBuffer.write( ReportHelper.getBytes( "\n}" ) );
  }

  /**
   * Write a picture element
   *
   * @param img the image to render
   * @param imgData the image bytes
   * @param imgId the id to identify the image, may be null
   * @param goalBounds the goal bounds
   * @param withCellPosition whether a paragraph reset and the cell position are written first
   */
  void writePicture( Image img, byte[] imgData, String imgId, int[] goalBounds, boolean withCellPosition )
  {
    // Shadows the field; writePictureBlip uses the field to decide whether this local buffer is
    // copied or queued.
    OutputBuffer pictureBuffer = new OutputBuffer();
    if( img != null )
    {
      if( withCellPosition )
      {
        pictureBuffer.write( TextRunWriter.PARAGRAPH_RESET );
        ((RtfDocumentWriter2)context.getRenderMode()).getShapeProperties().writeCellPosition( pictureBuffer, goalBounds[0], goalBounds[1], goalBounds[2], goalBounds[3], true, false );
        // Font size is written only below 48; e.g. a height of 600 gives 40 and is written, 720
        // gives 48 and is skipped.
        if( goalBounds[3] / 15 < 48 )
        {
          pictureBuffer.write( TextRunWriter.FONT_SIZE );
          pictureBuffer.writeIntAsString( goalBounds[3] / 15 );
        }
        pictureBuffer.write( 10 );
      }
      boolean needToWrite = true;
      byte[] encodedBytes = null;
      int origWidth = img.getWidth( ImageUtils.trackerHost );
      int origHeight = img.getHeight( ImageUtils.trackerHost );
      if( imgId != null )
      {
        encodedBytes = imageCache.get( imgId );
      }
      // Supplied bytes take precedence over a cached entry for the same id.
      if( imgData != null )
      {
        encodedBytes = imgData;
      }
      if( encodedBytes != null )
      {
        if( isJpeg( encodedBytes ) )
        {
          writePictureBlip( jpegBlipBytes, origWidth, origHeight, goalBounds[2], goalBounds[3], encodedBytes, pictureBuffer );
          needToWrite = false;
        }
        else if( isPng( encodedBytes ) )
        {
          writePictureBlip( pngBlipBytes, origWidth, origHeight, goalBounds[2], goalBounds[3], encodedBytes, pictureBuffer );
          needToWrite = false;
        }
      }
      if( needToWrite )
      {
        // Converted to PNG when neither the cache nor the caller supplied JPEG or PNG bytes.
        encodedBytes = PngConverter.toPngBytes( img );
        if( encodedBytes != null )
        {
          writePictureBlip( pngBlipBytes, origWidth, origHeight, goalBounds[2], goalBounds[3], encodedBytes, pictureBuffer );
        }
      }
      // The first bytes stored for an id are kept; later calls never replace them.
      if( imgId != null && encodedBytes != null && !imageCache.containsKey( imgId ) )
      {
        imageCache.put( imgId, encodedBytes );
      }
    }
  }

  /**
   * This method checks if the JPEG signatur is found.
   *
   * @param data the input data
   * @return true, if the JPEG signature was found, otherwise false.
   */
  private static boolean isJpeg( byte[] data )
  {
    // Needs at least three bytes and the leading FF D8 pair.
    if( data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 )
    {
      return true;
    }
    return false;
  }

  /**
   * This method checks if the PNG signatur is found.
   *
   * @param data the input data
   * @return true, if the PNG signature was found, otherwise false.
   */
  private static boolean isPng( byte[] data )
  {
    // Needs at least four bytes: 0x89 followed by the ASCII codes of 'P', 'N' and 'G'.
    if( data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 80 && data[2] == 78 && data[3] == 71 )
    {
      return true;
    }
    return false;
  }

  /**
   * Writes a picture blip. JPG and PNG only
   */
  private void writePictureBlip( byte[] typeBytes, int originalWidth, int originalHeight, int goalWidth, int goalHeight, byte[] encodedBytes,
                                 OutputBuffer pictureBuffer )
  {
    pictureBuffer.write( picStartBytes );
    pictureBuffer.writeIntAsString( originalWidth );
    pictureBuffer.write( picHeightBytes );
    pictureBuffer.writeIntAsString( originalHeight );
    // Goal size is written only when both dimensions are non-zero; otherwise only the original
    // size is written.
    if( goalWidth != 0 && goalHeight != 0 )
    {
      pictureBuffer.writeString( "\\picwgoal" );
      pictureBuffer.writeIntAsString( goalWidth );
      pictureBuffer.writeString( "\\pichgoal" );
      pictureBuffer.writeIntAsString( goalHeight );
    }
    pictureBuffer.write( typeBytes );
    pictureBuffer.write( toHex( encodedBytes ) );
    // With a picture buffer set, the blip is appended to it; otherwise it is queued on the context
    // followed by "}\par".
    if( this.pictureBuffer != null )
    {
      if( needsClosingBrace )
      {
        pictureBuffer.write( '}' );
      }
      pictureBuffer.writeTo( this.pictureBuffer );
    }
    else
    {
      context.addObject( 0, pictureBuffer );
      context.addObject( 0, parEndBytes );
    }
  }

  /**
   * Converts the array of bytes to hex data
   */
  static byte[] toHex( byte[] imageData )
  {
    if( imageData == null )
    {
      return null;
    }
    return toHexBytes( imageData, imageData.length );
  }

  /**
   * Converts the array of bytes to hex data
   */
  private static byte[] toHexBytes( byte[] imageData, int length )
  {
    // Returns null when asked to convert more bytes than the array holds.
    if( length > imageData.length )
    {
      return null;
    }

    byte[] hex = new byte[length * 2];
    byte tmp0, tmp1;
    int pos = 0;
    for( int i = 0; i < length; i++ )
    {
      // The mask removes sign extension, so a negative byte such as 0xC4 still yields 'C' and '4'.
      tmp0 = (byte)((imageData[i] >> 4) & 0xF);
      tmp1 = (byte)(imageData[i] & 0xF);
      // Uppercase digits, two per input byte, so the result is twice the input length.
      hex[pos++] = (byte)(tmp0 > 9 ? 'A' - 10 + tmp0 : '0' + tmp0);
      hex[pos++] = (byte)(tmp1 > 9 ? 'A' - 10 + tmp1 : '0' + tmp1);
    }
    return hex;
  }

  /**
   *
   * Writes a image into TextRun
   *
   * @param img image to render
   * @param bounds the rtf bounds
   * @param emfEncoding true for EMF, otherwise a WMF picture is written
   * @param acceptWholeCell whether the image will be used for whole cell
   * @param pictureBuffer the target buffer, may be null
   */
  void writeImage( Image img, int[] bounds, boolean emfEncoding, boolean acceptWholeCell, OutputBuffer pictureBuffer )
  {
    if( img == null )
    {
      ReportHelper.error( "RTF Image: image == null" );
      return;
    }
    // A supplied buffer means the picture is written into an open cell; otherwise a new buffer is
    // queued on the context.
    boolean startInCell = true;
    if( pictureBuffer == null )
    {
      startInCell = false;
      pictureBuffer = new OutputBuffer();
    }
    if( acceptWholeCell )
    {
      // The encoded bytes are already hex, ready to follow the blip keyword.
      byte[] bytes = encodeImage( img, emfEncoding, bounds[2], bounds[3], false );
      if( bytes == null )
      {
        ReportHelper.error( "RTF: Image can not be proceeded" );
        return;
      }
      if( !startInCell )
      {
        TextRunWriter.writeText( pictureBuffer, context.getPageWriter() );
        pictureBuffer.write( TextRunWriter.PARAGRAPH_END );
        pictureBuffer.write( 10 );

        pictureBuffer.write( TextRunWriter.PARAGRAPH_RESET );
        ((RtfDocumentWriter2)context.getRenderMode()).getShapeProperties().writeCellPosition( pictureBuffer, bounds[0], bounds[1], bounds[2], bounds[3], false, true );
        pictureBuffer.write( 10 );
      }

      int originalWidth = img.getWidth( ImageUtils.trackerHost );
      int originalHeight = img.getHeight( ImageUtils.trackerHost );
      pictureBuffer.write( RtfImageWriter.picStartBytes );
      // Multiplying before dividing keeps precision: a width of 100 gives 100 * 127 / 72 = 176.
      pictureBuffer.writeIntAsString( originalWidth * 127 / 72 );
      pictureBuffer.write( RtfImageWriter.picHeightBytes );
      pictureBuffer.writeIntAsString( originalHeight * 127 / 72 );
      pictureBuffer.write( ReportHelper.getBytes( "\\picwgoal" ) );
      pictureBuffer.writeIntAsString( bounds[2] );
      pictureBuffer.write( ReportHelper.getBytes( "\\pichgoal" ) );
      pictureBuffer.writeIntAsString( bounds[3] );
      if( emfEncoding )
      {
        pictureBuffer.write( RtfImageWriter.emfBlipBytes );
      }
      else
      {
        pictureBuffer.write( RtfImageWriter.wmetafileBytes );
      }
      // Inside a cell the hex data and the closing brace go straight into the supplied buffer;
      // otherwise buffer, data and end codes are queued in that order.
      if( startInCell )
      {
        pictureBuffer.write( bytes );
        pictureBuffer.write( '}' );
      }
      else
      {
        context.addObject( 0, pictureBuffer );
        context.addObject( 0, bytes );
        context.addObject( 0, parEndPardBytes );
      }
    }
    else
    {
      byte[] bytes = null;
      if( bytes == null )
      {
        bytes = encodeImage( img, emfEncoding, bounds[2], bounds[3], false );
        if( bytes == null )
        {
          ReportHelper.error( "RTF: Image can not be proceeded" );
          return;
        }
      }

      // Same scaling as the original size above, e.g. 72 becomes 127.
      int goalWidth = bounds[2] * 127 / 72;
      int goalHeight = bounds[3] * 127 / 72;
      pictureBuffer.write( 10 );

      pictureBuffer.write( TextRunWriter.PARAGRAPH_RESET );
      TextRunWriter.writeText( pictureBuffer, context.getPageWriter() );
      ((RtfDocumentWriter2)context.getRenderMode()).getShapeProperties().writeCellPosition( pictureBuffer, bounds[0], bounds[1], bounds[2], bounds[3], false, true );

      // Example: a height of 150 gives 150 / 15 * 2 = 20, written as \afs20; 180 gives 24 and is
      // not written.
      int fontSize = Math.abs( bounds[3] ) / 15 * 2;
      if( fontSize < 24 )
      {
        pictureBuffer.write( ReportHelper.getBytes( "\\afs" ) );
        pictureBuffer.writeIntAsString( fontSize );
      }
      pictureBuffer.write( 10 );

      pictureBuffer.write( RtfImageWriter.picStartBytes );
      pictureBuffer.writeIntAsString( goalWidth );
      pictureBuffer.write( RtfImageWriter.picHeightBytes );
      pictureBuffer.writeIntAsString( goalHeight );

      pictureBuffer.write( ReportHelper.getBytes( "\\picwgoal" ) );
      pictureBuffer.writeIntAsString( bounds[2] );
      pictureBuffer.write( ReportHelper.getBytes( "\\pichgoal" ) );
      pictureBuffer.writeIntAsString( bounds[3] );
      if( emfEncoding )
      {
        pictureBuffer.write( RtfImageWriter.emfBlipBytes );
      }
      else
      {
        pictureBuffer.write( RtfImageWriter.wmetafileBytes );
      }

      // The picture header, the hex data and the closing "}\par" must be queued in this order to
      // form one picture group.
      context.addObject( 0, pictureBuffer );
      context.addObject( 0, bytes );
      context.addObject( 0, parEndBytes );
    }
  }

  /**
   * Encodes the image
   *
   * @param img image to render
   * @param emfEncoding true for EMF, otherwise the pixel encoder is used
   * @param width the width
   * @param height the height
   * @param smallFont TRUE if a small font must be used
   * @return the encoded image as hex data
   */
  private static byte[] encodeImage( Image img, boolean emfEncoding, int width, int height, boolean smallFont )
  {
    if( img == null )
    {
      ReportHelper.error( "RendererRTF writeImage: img == null" );
      return null;
    }
    byte[] b = null;
    if( emfEncoding )
    {

      try
      {
        MetafileEncoder ie = new RenderEngine( width, height, smallFont );
        // The target rectangle is width and height divided by 15; e.g. 1500 by 750 gives 100 by
        // 50.
        ie.drawImage( img, 0, 0, 0 + width / 15, 0 + height / 15, 0, 0, 0 + (-1), 0 + (-1), null, ImageUtils.trackerHost, false, false );
        b = ie.encode();
      }
      catch( Throwable e )
      {
        ReportHelper.printStackTrace( e );
        return null;
      }
    }
    else
    {
      PixelEncoder ie = new PixelEncoder();
      try
      {
        ie.drawImage( img, 0, 0 );
        b = ie.encode();
        ie.close();
      }
      catch( Throwable e )
      {
        ReportHelper.printStackTrace( e );
        return null;
      }
    }
    // Passes null through unchanged when the encoder returned null.
    b = RtfImageWriter.toHex( b );
    return b;
  }
}
