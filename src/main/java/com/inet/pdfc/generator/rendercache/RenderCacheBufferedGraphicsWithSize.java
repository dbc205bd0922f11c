/*
 * Pairs a recorded command list (RenderCacheBufferedGraphics) with a page width and height,
 * estimates how much heap it uses, and writes or reads it as width, then height, then the
 * graphics' own data. getSizeInMemory walks the provider's command list and adds up fixed per-type
 * byte estimates. It keeps that total until the list length changes. Reading happens either
 * through readExternal or through the shared serializer, and both rebuild the graphics against the
 * current PdfcSession's store map, so a session must be active when reading.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.image.SerializableImage;
import com.inet.graphics.buffered.BufferedGraphicsCommand;
import com.inet.graphics.buffered.GraphicsObjectID;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.shared.utils.BlendComposite;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Wrapper for {@link RenderCacheBufferedGraphics} that also contains the page size
 */
@JsonData
@InternalApi
public class RenderCacheBufferedGraphicsWithSize
    implements
      InetSerializable<RenderCacheBufferedGraphicsWithSize, RenderCacheBufferedGraphicsWithSizeSerializer>,
      MemorySize,
      Externalizable
{

  /**No local transformation, used to iterate paths*/
  private static final AffineTransform IDENTITY = new AffineTransform();

  /**
   * A single serializer instance, shared by every object and returned by getSerializer.
   */
  private static final RenderCacheBufferedGraphicsWithSizeSerializer SERIALIZER =
      new RenderCacheBufferedGraphicsWithSizeSerializer();

  private RenderCacheBufferedGraphics graphics;

  private int width;

  private int height;

  /**
   * Number of commands that cachedSize was computed for; because both start at zero, an empty
   * command list returns 0 without any calculation.
   */
  private int commandsForSize = 0;

  private long cachedSize;

  /**
   * Serialization constructor
   */
  public RenderCacheBufferedGraphicsWithSize()
  {
    // serialization
  }

  /**
   * Constructor with BufferedGraphics that can contain dependencies from {@link RenderCacheBufferedGraphicsProvider}
   * @param graphics the graphics to render
   * @param width width of this page
   * @param height height of this page
   */
  public RenderCacheBufferedGraphicsWithSize( RenderCacheBufferedGraphics graphics, int width, int height )
  {
    this.graphics = graphics;
    this.width = width;
    this.height = height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSizeInMemory()
  {
    List<BufferedGraphicsCommand> list = graphics.getGraphicsProvider().getList();
    // The cache is keyed only on the list length, so replacing commands without changing how many
    // there are returns the earlier estimate.
    if( commandsForSize == list.size() )
    {
      return cachedSize;
    }
    // calculate from scratch
    // memory for RenderCacheBufferedGraphics
    long size = (long)24 + (8 + 8 * list.size());
    for( int i = 0; i < list.size(); i++ )
    {
      BufferedGraphicsCommand c = list.get( i );
      size += 16; // memory for entry in list
      // Only commands whose exact class is RenderCacheCommand are measured from getRawParameters;
      // every other command, subclasses included, is measured from getParameters.
      Object[] params = c.getClass() == RenderCacheBufferedGraphicsProvider.RenderCacheCommand.class
          ? ((RenderCacheBufferedGraphicsProvider.RenderCacheCommand)c).getRawParameters()
          : c.getParameters();
      for( Object o : params )
      {
        // Every parameter slot costs 8 bytes even when it is null; only non-null values add their
        // own estimate on top.
        size += 8; // pointer
        if( o != null )
        {
          size += getSizeOfObject( o );
        }
      }
    }
    commandsForSize = list.size();
    this.cachedSize = size;
    return size;
  }

  /**
   * Branches are tested in order and the first match wins, so more specific types must stay ahead
   * of broader ones; anything that matches no branch falls back to MemorySize.getSizeOfObject.
   */
  private long getSizeOfObject( Object o )
  {
    if( o instanceof Color )
    {
      return 24;
    }
    else if( o instanceof Rectangle2D.Double )
    {
      return 64;
    }
    else if( o instanceof Rectangle2D.Float )
    {
      return 32;
    }
    else if( o instanceof Rectangle )
    {
      return 32;
    }
    else if( o instanceof AffineTransform )
    {
      return 112;
    }
    else if( o instanceof GraphicsObjectID )
    {
      return 8;
    }
    else if( o instanceof BlendComposite )
    {
      BlendComposite blendComposite = (BlendComposite)o;
      long size = 16;
      if( blendComposite.getBackdrop() != null )
      {
        size += getImageSize( blendComposite.getBackdrop() );
      }
      if( blendComposite.getMask() != null )
      {
        size += getImageSize( blendComposite.getMask() );
      }
      return size;
    }
    else if( o instanceof RenderCacheBufferedGraphicsProvider.PersistentImage )
    {
      return 60;
    }
    else if( o instanceof RenderCacheBufferedGraphicsProvider.PersistentFont )
    {
      return 44;
    }
    else if( o instanceof Font )
    {
      // A font name of "Arial" gives 144 + 5 * 2 = 154 bytes.
      return 144 + ((Font)o).getName().length() * 2;
    }
    else if( o instanceof GeneralPath )
    {
      GeneralPath path = (GeneralPath)o;
      // memory for border points
      long size = 24;
      // Six floats hold the largest segment, a cubic with three points; only the segment type
      // returned affects the estimate.
      float[] points = new float[6];
      PathIterator path2 = path.getPathIterator( IDENTITY );
      while( !path2.isDone() )
      {
        int pathPointType = path2.currentSegment( points );
        // A closed triangle (MOVETO, two LINETO, CLOSE) adds 3 * 19 = 57 to the base 24, giving
        // 81; SEG_CLOSE lands in default and adds nothing.
        switch( pathPointType )
        {
          case PathIterator.SEG_MOVETO :
          case PathIterator.SEG_LINETO :
            size += 19; // float values + reference to path
            break;
          case PathIterator.SEG_QUADTO :
            size += 35; // float values + reference to path
            break;
          case PathIterator.SEG_CUBICTO :
            size += 51; // float values + reference to path
            break;
          default :
            break;
        }
        path2.next();
      }
      return size;
    }
    else if( o.getClass() == BufferedImage.class )
    {
      return new SerializableImage( (BufferedImage)o, null ).getSizeInMemory();
    }
    else if( o.getClass().getName().startsWith( "sun.awt.SunHints" ) )
    {
      return 8;
    }
    else
    {
      return MemorySize.getSizeOfObject( o );
    }
  }

  private long getImageSize( BufferedImage img )
  {
    // An image that already is a SerializableImage reports its own size; any other image is
    // wrapped in a temporary SerializableImage only so it can be measured.
    if( (Object)img instanceof SerializableImage )
    {
      return ((SerializableImage)(Object)img).getSizeInMemory();
    }
    return new SerializableImage( img, null ).getSizeInMemory();
  }

  /**
   * Graphics that should be rendered
   * @return the graphics
   */
  public RenderCacheBufferedGraphics getGraphics()
  {
    return graphics;
  }

  /**
   * Width of page
   * @return the width
   */
  public int getWidth()
  {
    return width;
  }

  /**
   * Height of page
   * @return the height
   */
  public int getHeight()
  {
    return height;
  }

  @Override
  public RenderCacheBufferedGraphicsWithSizeSerializer getSerializer()
  {
    return SERIALIZER;
  }

  @Override
  public void writeExternal( ObjectOutput out ) throws IOException
  {
    out.writeInt( getWidth() );
    out.writeInt( getHeight() );
    // Width, height and then graphics: readExternal and the serializer's read expect exactly this
    // order.
    getGraphics().writeTo( out );
    out.flush();
  }

  @Override
  public void readExternal( ObjectInput dis ) throws IOException, ClassNotFoundException
  {
    width = dis.readInt();
    height = dis.readInt();
    // Throws unless a PdfcSession is current; commandsForSize and cachedSize are not restored, so
    // the size is computed again on first use.
    PdfcRenderCache imageCache = PdfcSession.getSession().getStoreMap();
    graphics = new RenderCacheBufferedGraphics( imageCache );
    graphics.readFrom( dis );
  }
}
