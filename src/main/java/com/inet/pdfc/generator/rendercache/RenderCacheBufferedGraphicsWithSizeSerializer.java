/*
 * Writes and reads RenderCacheBufferedGraphicsWithSize in the same layout as its Externalizable
 * methods: two ints for width and height, then the graphics' own data. Reading needs an active
 * PdfcSession, whose store map is used to create the rebuilt graphics.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.pdfc.thread.PdfcSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializer implementation for {@link RenderCacheBufferedGraphicsWithSize}
 */
@JsonData
public class RenderCacheBufferedGraphicsWithSizeSerializer
    implements
      InetSerializer<RenderCacheBufferedGraphicsWithSize, RenderCacheBufferedGraphicsWithSizeSerializer>
{

  @Override
  public void write( OutputStream outputStream, RenderCacheBufferedGraphicsWithSize serializable ) throws IOException
  {
    // The wrapper is not closed, so the caller's stream stays open; DataOutputStream writes
    // straight through to it.
    DataOutputStream dos = new DataOutputStream( outputStream );
    dos.writeInt( serializable.getWidth() );
    dos.writeInt( serializable.getHeight() );
    serializable.getGraphics().writeTo( dos );
  }

  @Override
  public RenderCacheBufferedGraphicsWithSize read( InputStream is ) throws IOException
  {
    // Closing the wrapper at the end of the try also closes the caller's input stream.
    try( DataInputStream dis = new DataInputStream( is ) )
    {
      int width = dis.readInt();
      int height = dis.readInt();
      PdfcRenderCache storeMap = PdfcSession.getSession().getStoreMap();
      RenderCacheBufferedGraphics graphics = new RenderCacheBufferedGraphics( storeMap );
      graphics.readFrom( new DataInputStream( dis ) );
      return new RenderCacheBufferedGraphicsWithSize( graphics, width, height );
    }
  }

}
