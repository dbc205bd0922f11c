package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * Reads and writes images together with their resolution (DPI) and meta data.
 * <p>
 * Reading collects all meta data trees of the image and takes the DPI from the pixel sizes of the standard meta data
 * tree. Writing stores the DPI in the standard tree for PNG and in the 'app0JFIF' node for other formats.
 */
@InternalApi
public class PdfcImageIO
{
  /**
   * Key of the standard metadata node read and written for the vertical size; only its first
   * attribute is read.
   */
  public static final String VERTICAL_PIXEL_SIZE = "VerticalPixelSize";

  public static final String HORIZONTAL_PIXEL_SIZE = "HorizontalPixelSize";

  /**
   * 1 Inch = 25,4 mm.
   */
  public static final float DPI_TO_DPMM = 25.4f;

  /**
   * Read the image at <code>imageFile</code> into a buffered image. The DPI is the rounded average of the horizontal
   * and vertical resolution, or -1 if unknown.
   *
   * @param imageFile to read from
   * @return buffered image with DPI and all available meta data, or null if no reader supports the data
   * @throws IOException if the file is not readable
   */
  public static ImageWithMeta readImage( File imageFile ) throws IOException
  {
    // Only the first image and the metadata of that same image are read.
    try( ImageInputStream stream = ImageIO.createImageInputStream( imageFile ) )
    {
      return readImageWithMeta( stream );
    }
  }

  /**
   * @see #readImage(File)
   */
  public static ImageWithMeta readImage( InputStream input ) throws IOException
  {
    try( ImageInputStream stream = ImageIO.createImageInputStream( input ) )
    {
      return readImageWithMeta( stream );
    }
  }

  /**
   * @see #readImage(File)
   */
  private static ImageWithMeta readImageWithMeta( ImageInputStream input ) throws IOException
  {
    // Only the first reader that recognizes the data is used; with none, null is returned rather
    // than an exception.
    Iterator<ImageReader> imageReaderIt = ImageIO.getImageReaders( input );
    if( !imageReaderIt.hasNext() )
    {
      return null;
    }
    ImageReader imageReader = imageReaderIt.next();
    imageReader.setInput( input );
    BufferedImage image;
    IIOMetadata data;
    try
    {
      image = imageReader.read( 0 );
      data = imageReader.getImageMetadata( 0 );
    }
    finally
    {
      imageReader.dispose();
    }
    int horizontalDPI = -1;
    int verticalDPI = -1;

    Properties metaData = new Properties();
    if( data != null )
    {
      String[] metaDataFormats = data.getMetadataFormatNames();
      // Every metadata format the reader offers is flattened into one Properties. Each key starts
      // with that tree's root name.
      for( String format : metaDataFormats )
      {
        collectMetadata( (IIOMetadataNode)data.getAsTree( format ), metaData, "" );
      }

      /**
       * Retrieve information about the image DPI from the standard meta data tree.
       */
      IIOMetadataNode tree = (IIOMetadataNode)data.getAsTree( "javax_imageio_1.0" );
      // The standard tree gives millimetres per pixel, so DPI = 25.4 / size; e.g. size 0.3528
      // gives round(72.0) = 72.
      NodeList lengthNodes = tree.getElementsByTagName( HORIZONTAL_PIXEL_SIZE );
      if( lengthNodes.getLength() > 0 )
      {
        // Only the first matching node and its first attribute are read.
        String size = lengthNodes.item( 0 ).getAttributes().item( 0 ).getNodeValue();
        horizontalDPI = Math.round( DPI_TO_DPMM / Float.parseFloat( size ) );
      }
      lengthNodes = tree.getElementsByTagName( VERTICAL_PIXEL_SIZE );
      if( lengthNodes.getLength() > 0 )
      {
        String size = lengthNodes.item( 0 ).getAttributes().item( 0 ).getNodeValue();
        verticalDPI = Math.round( DPI_TO_DPMM / Float.parseFloat( size ) );
      }
    }

    // Both axes known gives their integer average, e.g. 72 and 96 give 84. One known gives that
    // one, none gives -1. Values of 0 or less count as unknown.
    int dpi;
    if( horizontalDPI > 0 )
    {
      if( verticalDPI > 0 )
      {
        dpi = ( horizontalDPI + verticalDPI ) / 2;
      }
      else
      {
        dpi = horizontalDPI;
      }
    }
    else
    {
      if( verticalDPI > 0 )
      {
        dpi = verticalDPI;
      }
      else
      {
        dpi = -1;
      }
    }

    return new ImageWithMeta( image, dpi, metaData );
  }

  /**
   * Flattens a tree into dotted keys such as "root.child.leaf" and keeps only the first attribute
   * of each node. Siblings with the same path overwrite each other, so the last one wins.
   */
  private static void collectMetadata( IIOMetadataNode node, Properties metadata, String path )
  {
    // The path is blank only for the root, so the root name gets no leading dot.
    String modifiedPath = path + ( ( path.isBlank() ? "" : "." ) ) + node.getNodeName();
    if( node.getAttributes().getLength() != 0 )
    {
      metadata.put( modifiedPath, node.getAttributes().item( 0 ).getNodeValue() );
    }
    for( int n = 0; n < node.getLength(); n++ )
    {
      collectMetadata( (IIOMetadataNode)node.item( n ), metadata, modifiedPath );
    }
  }

  /**
   * Write image with DPI information
   *
   * @param image   image to write
   * @param dpi     Pixel per inch
   * @param type    of the image, used as format name
   * @param outFile to write the image to, a File or an OutputStream
   * @throws IOException if there are problems with the file
   */
  public static void writeImage( BufferedImage image, int dpi, String type, Object outFile ) throws IOException
  {
    // A null outFile also enters this branch and fails with a NullPointerException from
    // getClass().
    if( !( outFile instanceof File ) && !( outFile instanceof OutputStream ) )
    {
      throw new IllegalArgumentException( "The parameter 'out' has to be either a File or an OutputStream. A '" + outFile.getClass().getSimpleName() + "' is not allowe here" );
    }

    // Writers are tried in order and the first usable one writes, then the method returns. If none
    // qualifies, nothing is written and no exception is raised.
    Iterator<ImageWriter> iterator = ImageIO.getImageWritersByFormatName( type );
    while( iterator.hasNext() )
    {
      ImageWriter writer = iterator.next();
      ImageWriteParam writeParam = writer.getDefaultWriteParam();

      ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType( image.getType() );

      IIOMetadata metadata = writer.getDefaultImageMetadata( typeSpecifier, writeParam );

      /**
       * skip writers whose meta data can not be modified with the standard format
       */
      if( metadata.isReadOnly() || ! metadata.isStandardMetadataFormatSupported())
      {
        continue;
      }

      /**
       * Setup the DPI
       */
      if( "png".equalsIgnoreCase( type ) )
      {
        // PNG takes the resolution through the standard "Dimension" nodes.
        writePngDpi( metadata, dpi );
      }
      else
      {
        /**
         * images with neither 3 nor 1 color components are converted to RGB
         */
        if( image.getColorModel().getNumComponents() != 3 && image.getColorModel().getNumComponents() != 1 )
        {
          // Images with 2 or 4 components, such as ARGB, are redrawn as opaque RGB. New pixels
          // start black, so transparent areas turn dark.
          BufferedImage bufferedImage = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB );
          Graphics graphics = bufferedImage.getGraphics();
          graphics.drawImage( image, 0, 0, null );
          graphics.dispose();
          image = bufferedImage;
          /**
           * modify the type and then update the meta data too
           */
          typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType( image.getType() );

          // The metadata was built for the old image type and must be recreated for the converted
          // one.
          metadata = writer.getDefaultImageMetadata( typeSpecifier, writeParam );
        }

        // Every format other than PNG gets its DPI through the JFIF marker tree.
        writeJpegDpi( metadata, dpi );
      }

      ImageOutputStream imageOutput = ImageIO.createImageOutputStream( outFile );
      try
      {
        writer.setOutput( imageOutput );

        IIOImage iioImage = new IIOImage( image, null, metadata );

        writer.write( metadata, iioImage, writeParam );
      }
      finally
      {
        // Closed even when writing fails.
        imageOutput.close();
      }
      return;
    }
  }

  private static void writePngDpi( IIOMetadata metadata, int dpi ) throws IOException
  {
    // e.g. dpi 72 gives 72 / 25.4 ≈ 2.835, written to both axes.
    double pixelSize = dpi / DPI_TO_DPMM;

    IIOMetadataNode horizontalPixelSize = new IIOMetadataNode( HORIZONTAL_PIXEL_SIZE );
    horizontalPixelSize.setAttribute( "value", Double.toString( pixelSize ) );

    IIOMetadataNode verticalPixelSize = new IIOMetadataNode( VERTICAL_PIXEL_SIZE );
    verticalPixelSize.setAttribute( "value", Double.toString( pixelSize ) );

    IIOMetadataNode dimensionNode = new IIOMetadataNode( "Dimension" );
    dimensionNode.appendChild( horizontalPixelSize );
    dimensionNode.appendChild( verticalPixelSize );

    IIOMetadataNode standardNode = new IIOMetadataNode( "javax_imageio_1.0" );
    standardNode.appendChild( dimensionNode );

    // Merging keeps the writer's other default entries and only sets the Dimension values.
    metadata.mergeTree( "javax_imageio_1.0", standardNode );
  }

  /**
   * Builds a minimal native JPEG tree holding only an app0JFIF marker with no thumbnail. resUnits
   * 1 marks the densities as dots per inch, and both axes get the same value.
   */
  private static void writeJpegDpi( IIOMetadata metadata, int dpi )
  {
    String metaDataFormatName = "javax_imageio_jpeg_image_1.0";

    IIOMetadataNode root = new IIOMetadataNode( metaDataFormatName );
    IIOMetadataNode vari = new IIOMetadataNode( "JPEGvariety" );
    IIOMetadataNode markerSequence = new IIOMetadataNode( "markerSequence" );

    IIOMetadataNode ff = new IIOMetadataNode( "app0JFIF" );

    ff.setAttribute( "majorVersion", "1" );
    ff.setAttribute( "minorVersion", "2" );
    ff.setAttribute( "thumbWidth", "0" );
    ff.setAttribute( "thumbHeight", "0" );
    ff.setAttribute( "resUnits", "1" ); // 1 = dpi
    ff.setAttribute( "Xdensity", String.valueOf( dpi ) );
    ff.setAttribute( "Ydensity", String.valueOf( dpi ) );

    root.appendChild( vari );
    root.appendChild( markerSequence );

    vari.appendChild( ff );

    try
    {
      metadata.mergeTree( metaDataFormatName, root );
    }
    catch( IIOInvalidTreeException | IllegalArgumentException e )
    {
      /**
       * ignored, the image is written without DPI
       */
    }
  }

  /**
   * Defines a image with its meta data
   */
  @InternalApi
  public static class ImageWithMeta
  {
    /**
     * Set only by the constructor. dpi is -1 when the resolution was not found.
     */
    private BufferedImage image;

    private int dpi;

    private Properties metaInfo;

    private ImageWithMeta( BufferedImage image, int dpi, Properties allMetaInfo )
    {
      this.image = image;
      this.dpi = dpi;
      this.metaInfo = allMetaInfo;
    }

    public BufferedImage getImage()
    {
      return this.image;
    }

    public int getDPI()
    {
      return this.dpi;
    }

    public Properties getMeta()
    {
      // Returns the held Properties itself, so changes made by a caller are seen by every holder.
      return this.metaInfo;
    }
  }
}
