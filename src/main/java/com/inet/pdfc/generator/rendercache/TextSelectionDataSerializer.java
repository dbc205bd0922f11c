package com.inet.pdfc.generator.rendercache;

import com.inet.cache.InetSerializer;
import com.inet.lib.json.Bon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializes TextSelectionData
 *
 */
public class TextSelectionDataSerializer implements InetSerializer<TextSelectionData, TextSelectionDataSerializer>
{

  /**
   * Writes the data in binary form to the stream
   * @param target the target stream
   * @param serializable the data to write
   * @throws IOException if writing fails
   */
  public void writeData( OutputStream target, TextSelectionData serializable ) throws IOException
  {
    // Writes through Bon's binary format. readData must read with the same TextSelectionData
    // class.
    new Bon().toBinary( serializable, target );
  }

  /**
   * Reads the data in binary form from the stream
   * @param source the source stream
   * @return the read data
   * @throws IOException if reading fails
   */
  public TextSelectionData readData( InputStream source ) throws IOException
  {
    return new Bon().fromBinary( source, TextSelectionData.class );
  }

  /**
   * Interface method that delegates to readData.
   */
  @Override
  public TextSelectionData read( InputStream is ) throws IOException
  {
    return readData( is );
  }

  /**
   * Interface method that delegates to writeData.
   */
  @Override
  public void write( OutputStream out, TextSelectionData serializable ) throws IOException
  {
    writeData( out, serializable );
  }

}
