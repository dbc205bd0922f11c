package com.inet.report.pdf.image;

import com.inet.report.ReportHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads required informations from PNG images. TODO read color profile informations
 */
public class PngReader extends ImageReader {

  // image file must begin with these 8 bytes
  private static final int[] PNG_SIGNATURE = { 137, 80, 78, 71, 13, 10, 26, 10 };

  /**
   * Order matters: readChunks addresses these by index, from 0 for IHDR to 4 for IEND.
   */
  private static final String[] CHUNK_TYPES = { "IHDR", "PLTE", "tRNS", "IDAT", "IEND" }; // critical chunk types

  private static final int CHUNK_TYPE_LENGTH = 4;

  /**
   * Values of the IHDR color type byte; types 4 and 6, gray and RGB with alpha, are checked as
   * literals in isSupported.
   */
  public static final int COLOR_GRAY = 0;
  public static final int COLOR_RGB = 2;
  public static final int COLOR_INDEXED = 3;

  private static final int BYTE_MASK = 0xFF;

  /**
   * Reused for every chunk type, so one reader must not be used by several threads at once.
   */
  private StringBuilder chunkTypeBuilder = new StringBuilder();

  /**
   * Constructor
   *
   * @param data
   *          the image content.
   * @param width
   *          of the image.
   * @param height
   *          of the image.
   */
  public PngReader( final byte[] data, int width, int height ) {
    super( data, width, height );
  }

  /**
   * Returns null when the signature does not match, when reading fails or when isSupported rejects
   * the found properties.
   */
  public PngInfo read() {
    final InputStream stream = getInputStream();

    // read PNG signature
    if( !checkSignature( stream ) ) {
      ReportHelper.error( "image file is not a valid png file" );
      return null;
    }

    PngInfo info = new PngInfo( getData(), getWidth(), getHeight() );
    if( readChunks( stream, info ) ) {
      return info;
    }

    return null;
  }

  /**
   * Check the PNG signature
   *
   * @param stream
   *          to read the signature from.
   * @return true if the signature fits to a PNG.
   */
  private boolean checkSignature( final InputStream stream ) {
    try {
      for( int i = 0; i < PNG_SIGNATURE.length; i++ ) {
        // At the end of the stream read returns -1, which never matches, so short data is
        // rejected.
        if( PNG_SIGNATURE[i] != stream.read() ) {
          return false;
        }
      }
      return true;
    } catch( Exception e ) {
      ReportHelper.error( e.getMessage() );
    }

    return false;
  }

  /**
   * Read the chunk informations into PngInfo.
   *
   * @param stream
   *          to read from.
   * @param info
   *          to store the reas informations to.
   * @return true, if the PNG can be stored, otherwise not supported.
   */
  private boolean readChunks( final InputStream stream, final PngInfo info ) {
    int chunkLength;
    String chunkType;
    try {
      // The loop ends at IEND or when no full length is left. A length of 0xFFFFFFFF reads as -1
      // and also ends it.
      while( ( chunkLength = readInt32( stream, "" ) ) != -1 ) {
        chunkType = readChunkType( stream );
        // The type is read first, so available() counts only the chunk data and CRC. A length
        // above 2^31-1 is negative and is reported unsigned, e.g. 0x80000000 as 2147483648. A null
        // type from a truncated read falls through to the skip branch.
        if( chunkLength < 0 || chunkLength > stream.available() ) {
          // the chunk can not be longer than the remaining image data
          throw new IllegalStateException( "corrupt chunk length: " + ( chunkLength & 0xFFFFFFFFL ) );
        }
        if( CHUNK_TYPES[0].equals( chunkType ) ) {
          readHeader( stream, chunkLength, info );
        } else if( CHUNK_TYPES[1].equals( chunkType ) ) {
          readPalette( stream, chunkLength, info );
        } else if( CHUNK_TYPES[2].equals( chunkType ) ) {
          readTransparency( stream, chunkLength, info );
        } else if( CHUNK_TYPES[3].equals( chunkType ) ) {
          readImageData( stream, chunkLength, info );
        } else if( CHUNK_TYPES[4].equals( chunkType ) ) {
          break;
        } else {
          // ignore all other chunk types
          stream.skip( chunkLength );
        }
        // This lands on the next length only if the branches above stopped exactly at the end of
        // the chunk data.
        stream.skip( 4 ); // missing CRC: CRC should be checked
      }
      // Reached after IEND or at the end of the data; the collected properties decide the result.
      return isSupported( info );
    } catch( Exception e ) {
      ReportHelper.error( "read png image failed: " + e.getMessage() );
    }
    return false;
  }

  /**
   * Read four bytes from the stream and interpret them as the ASCII representation of the chunk type
   *
   * @param stream
   *          to read the chunk type from.
   * @return the read chunk type, can be <code>null</code> if the chunk type is invalid.
   */
  private String readChunkType( final InputStream stream ) {
    chunkTypeBuilder.setLength( 0 );
    try {
      for( int i = 0; i < CHUNK_TYPE_LENGTH; i++ ) {
        int c = stream.read();
        if( c == -1 ) {
          ReportHelper.error( "invalid chunk type " + chunkTypeBuilder.toString() );
          return null;
        }
        // Each byte maps to one char, so the type compares directly with the ASCII names.
        chunkTypeBuilder.append( (char)c );
      }

      return chunkTypeBuilder.toString();
    } catch( Exception e ) {
      ReportHelper.error( e.getMessage() );
    }

    return null;
  }

  /**
   * Stores informations stored in a IHDR chunk.
   *
   * @param stream
   *          to read from.
   * @param length
   *          of the chunk.
   * @param info
   *          to set the informations.
   * @throws IOException
   *           if an I/O error occurs
   */
  private void readHeader( InputStream stream, int length, PngInfo info ) throws IOException {
    // stores the definitive informations
    int width = readInt32( stream, "invalid width of the png image" );
    // IHDR holds width and height as 32-bit values, then one byte each for bit depth, color type,
    // compression, filter and interlace, 13 bytes in all.
    int height = readInt32( stream, "invalid height of the png image" );
    // Differences are only logged; neither size is stored in info.
    if( width != getWidth() ) {
      ReportHelper.warn( "png image width is changed: " + width + "<>" + getWidth() );
    }

    if( height != getHeight() ) {
      ReportHelper.warn( "png image height is changed: " + height + "<>" + getHeight() );
    }

    int value;
    info.setBitDepth( stream.read() );
    value = stream.read();
    info.setColorType( value );

    if( ( value = stream.read() ) != 0 ) {
      if( ReportHelper.isWarning() ) {
        ReportHelper.warn( "Unexpected value of compression in PNG: " + value );
      }
    }

    if( ( value = stream.read() ) != 0 ) {
      if( ReportHelper.isWarning() ) {
        ReportHelper.warn( "Unexpected value of filter in PNG: " + value );
      }
    }

    value = stream.read();
    // Interlace 1 is accepted and stored here, but isSupported rejects it later.
    if( value != 0 && value != 1 ) {
      if( ReportHelper.isWarning() ) {
        ReportHelper.warn( "Unexpected value of interlace in PNG: " + value );
      }
    }
    info.setInterlace( value );
  }

  /**
   * Reads informations from the PLTE and store the color values.
   *
   * @param stream
   *          to reader from.
   * @param length
   *          of the chunk.
   * @param info
   *          to store the read informations.
   * @throws IOException
   *           if an I/O error occurs
   */
  private void readPalette( InputStream stream, int length, PngInfo info ) throws IOException {
    // palette count can be determine by length = 3 * count
    if( info.getColorType() == COLOR_INDEXED ) {
      // Each entry has one byte each for red, green and blue. Example: 12 bytes give 4 entries.
      if( length % 3 != 0 ) {
        // the length of the color table is corrupt
        throw new IllegalStateException( "corrupt color table length: " + length );
      }

      // read palette
      byte[] palette = new byte[length];
      for( int i = 0; i < length; ++i ) {
        palette[i] = (byte)stream.read();
      }

      info.setPalette( palette );
    } else {
      stream.skip( length );
    }
  }

  private void readTransparency( InputStream stream, int length, PngInfo info ) throws IOException {
    int value;
    // The color type, and for indexed images the palette, must already be known, so this relies on
    // IHDR and PLTE coming before tRNS.
    switch( info.getColorType() ) {
    case COLOR_GRAY:
      // Gray and RGB values are 16 bits each: 2 bytes for gray, 6 for RGB.
      value = readUnsignedShort( stream, "invalid transparent grayscale value" );
      info.setTransparentGray( value );
      break;
    case COLOR_RGB:
      int r = readUnsignedShort( stream, "invalid transparent red color component" );
      int g = readUnsignedShort( stream, "invalid transparent green color component" );
      int b = readUnsignedShort( stream, "invalid transparent blue color component" );

      info.setTransparentRgb( r, g, b );
      break;
    case COLOR_INDEXED:
      byte[] mask = info.getPalette();
      if( mask != null && mask.length != 0 ) {
        // One entry per palette byte, three per color; entries beyond the chunk data are set to
        // 0xFF, which is opaque in PNG.
        value = mask.length;
        int maskLength = value;

        int[] transparency = new int[value];
        for( int i = 0; i < maskLength; i++ ) {
          if( i < length ) {
            value = stream.read();
          } else {
            value = 0xFF;
          }
          transparency[i] = value;
        }
        info.setTransparency( transparency );
      }
      break;
    default:
      // Color types 4 and 6 already carry alpha. A tRNS chunk that comes before IHDR also lands
      // here with color type -1.
      ReportHelper.error( "transparent table is not allowed for the color type " + info.getColorType() );
      break;
    }
  }

  private void readImageData( InputStream stream, int length, PngInfo info ) throws IOException {
    // The data comes from a ByteArrayInputStream and length was checked against available(), so
    // one read fills the whole array.
    byte[] data = new byte[length];
    stream.read( data );

    byte[] old = info.getData();
    // Several IDAT chunks are joined into one compressed stream. Example: chunks of 8192 and 100
    // bytes give 8292 bytes.
    if( old == null || old.length == 0 ) {
      info.setData( data );
    } else {
      byte[] newData = new byte[old.length + data.length];
      System.arraycopy( old, 0, newData, 0, old.length );
      System.arraycopy( data, 0, newData, old.length, data.length );
      info.setData( newData );
    }
  }

  /**
   * Is encoding for the PNG file with the found image properties supported by PDF.
   *
   * @param info
   *          containing the decoded informations.
   * @return true, is the PNG file is supported.
   */
  private boolean isSupported( PngInfo info ) {
    int value;
    // Only non-interlaced images with 8 bits per component and no transparency pass.
    if( ( value = info.getBitDepth() ) != 8 ) {
      ReportHelper.warn( "PNG image with " + value + " bits per component has not been implemented" );
      return false;
    }

    if( ( value = info.getInterlace() ) != 0 ) {
      ReportHelper.warn( "PNG image with interlace = " + value + " has not been implemented" );
      return false;
    }

    switch( info.getColorType() ) {

    case COLOR_GRAY:
      if( info.getTransparentGray() != -1 ) {
        ReportHelper.warn( "Transparent grayscale png has not been implemented" );
        return false;
      }
      break;
    case COLOR_RGB:
      if( info.getTransparentRgb() != null ) {
        ReportHelper.warn( "Single transparent color in rgb png has not been implemented" );
        return false;
      }
      break;
    case COLOR_INDEXED:
      if( info.getTransparency() != null ) {
        ReportHelper.warn( "Transparent mask array color in indesed png has not been implemented" );
        return false;
      }
      break;
    case 4:
      ReportHelper.warn( "Transparent grayscaled png has not been implemented" );
      return false;
    case 6:
      ReportHelper.warn( "Transparent rgb png has not been implemented" );
      return false;
    default:
      break;
    }

    // OK
    return true;
  }

}
