package com.inet.report.pdf.image;

import com.inet.report.ReportHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * Reads required informations from JPG images.
 */
public class JpegReader extends ImageReader {

  private static final int MARKER_PREFIX = 0xFF;

  // JPEG Marker
  private static final byte[] JFIF_ID = { 'J', 'F', 'I', 'F' };
  private static final int SOI = 0xD8; // start marker
  private static final int EOI = 0xD9; // end marker
  private static final int APP0 = 0xE0; // JFIF app segment
  private static final int APP1 = 0xE1; // EXIF app segment
  private static final int APP2 = 0xE2;
  private static final int SOF0 = 0xC0; // start of frame - baseline DCT
  private static final int SOF2 = 0xC2; // start of frame - progressive DCT
  private static final int SOS = 0xDA; // start of scan
  /**
   * Markers without a length field; every other marker is followed by a two-byte big-endian length
   * that counts its own two bytes.
   */
  private static final int[] STANDALONE_MARKERS = { 0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, SOI, EOI, SOS };

  /**
   * Set only when an APP0 segment starts with the JFIF identifier; without it the image is
   * rejected even when a frame header follows.
   */
  private boolean foundJfif;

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
  public JpegReader( final byte[] data, int width, int height ) {
    super( data, width, height );
  }

  /**
   * Returns null unless the data starts with SOI and has a JFIF APP0 segment, with no APP1 or APP2
   * segment, before the frame header or EOI.
   */
  @Nullable
  public JpegInfo readInfo() {
    JpegInfo info = new JpegInfo();
    info.setWidth( getWidth() );
    info.setHeight( getHeight() );
    if( scanMarkers( info ) ) {
      return info;
    }
    return null;
  }

  private boolean scanMarkers( JpegInfo info ) {
    InputStream stream = getInputStream();

    // read JPEG segments
    int c = 0;
    // Counts only the bytes read in this loop, so it equals 2 at a marker only when the data
    // starts with 0xFF.
    int count = 0;
    int marker = 0;
    try {
      while( c != -1 ) {
        c = stream.read();
        count++;
        // Any other byte is passed over, so scanning picks up again at the next 0xFF prefix.
        if( c == MARKER_PREFIX ) {
          marker = stream.read();
          count++;
          if( marker == -1 ) {
            return false;
          }

          // the first marker of the image must be the SOI
          if( count == 2 ) {
            if( marker != SOI ) {
              ReportHelper.warn( "JPEG image: not JFIF" );
              return false;
            }
          } else if( hasLength( marker ) ) {
            int segmentLength = readUnsignedShort( stream, "invalid length of marker " + marker );
            if( segmentLength == EOF ) {
              // The next read then returns -1 and ends the loop with false.
              continue;
            }

            switch( marker ) {
            case APP0:
              if( checkJfifHeader( stream ) ) {
                foundJfif = true;
                // The length counts its own two bytes and the four identifier bytes are already
                // read, hence minus 6. Example: length 16 skips 10 more bytes.
                stream.skip( segmentLength - 6 );
              } else {
                return false;
              }
              break;
            case APP1: // Exif format support is not implemented yet.
            case APP2:
              ReportHelper.warn( "JPEG Exif format not supported" );
              return false;
            case SOF0:
            case 0xC1:
            case SOF2:
              // The frame header gives all needed values, so scanning stops here and succeeds only
              // if JFIF was seen before.
              readFrameHeader( stream, info );
              return foundJfif;
              // baseline DCT SOF, extended sequential DCT SOF, progressive DCT SOF#
            default:
              // The two length bytes are already consumed, hence minus 2.
              stream.skip( segmentLength - 2 ); // See if we can skip over unknown or unused markers
              break;
            }
          } else if( marker == EOI ) {
            // Reaching EOI without a frame header still returns the info when JFIF was seen, with
            // components and precision left at 0.
            return foundJfif;
          }
        }
      }
    } catch( IOException e ) {
      ReportHelper.error( "read of JPEG segments failed" );
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Check the whether the given input stream has a valid JFIF header.
   *
   * @param stream
   *          to check.
   * @return true, if the given stream has a valid header. On an I/O error also false will be returned.
   */
  private static boolean checkJfifHeader( final InputStream stream ) {
    try {
      for( int i = 0; i < JFIF_ID.length; i++ ) {
        // At the end of the stream read returns -1, which never matches, so short data is
        // rejected.
        if( stream.read() != JFIF_ID[i] ) {
          ReportHelper.warn( "Jpeg image file is not a JFIF" );
          return false;
        }
      }
      return true;
    } catch( IOException e ) {
      ReportHelper.warn( "Check JFIF failed: " + e.getMessage() );
    }

    return false;
  }

  /**
   * Read the frame header values.
   *
   * @param stream
   *          of the JPG file.
   * @param imageInfo
   *          to store the informations to.
   * @return the number of bytes read.
   * @throws IOException
   *           if an I/O error occurs
   */
  private static int readFrameHeader( InputStream stream, JpegInfo imageInfo ) throws IOException {
    // Reads precision (1 byte), height and width (2 bytes each) and components (1 byte), so the
    // result is 6.
    int count = 0;
    int value;
    int height;
    int width;
    final int components;

    // read sample precision
    value = stream.read();
    count++;
    imageInfo.setPrecision( value );
    // read height
    height = readUnsignedShort( stream, "reading SOF component failed: height is invalid" );
    // The frame header stores height before width, each as a big-endian 16-bit value.
    count += 2;
    if( imageInfo.getHeight() != height ) {
      // the value of the frame header is used
      ReportHelper.error( "different values for jpeg image height found" );
      imageInfo.setHeight( height );
    }

    // read width
    width = readUnsignedShort( stream, "reading SOF component failed: width is invalid" );
    count += 2;
    if( imageInfo.getWidth() != width ) {
      // the value of the frame header is used
      ReportHelper.error( "different values for jpeg image width found" );
      imageInfo.setWidth( width );
    }

    // number of components
    components = stream.read();
    count++;
    imageInfo.setComponents( components );

    return count;
  }

  /**
   * SOS is in the standalone list, so its header and the scan data after it are passed over byte
   * by byte.
   */
  private static boolean hasLength( int marker ) {
    for( int i = 0; i < STANDALONE_MARKERS.length; i++ ) {
      if( marker == STANDALONE_MARKERS[i] ) {
        return false;
      }
    }
    return true;
  }
}
