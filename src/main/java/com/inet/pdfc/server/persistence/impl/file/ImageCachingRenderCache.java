/*
 * Wraps another render cache and forwards every call to it, except that putImage, getImage and
 * clear also keep a weak map from image objects to the keys the wrapped cache returned. When the
 * same BufferedImage object is put again, or is put after being loaded through getImage, the
 * existing key is returned without storing the image a second time. clear empties both the wrapped
 * cache and the map.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.util.FilteredGraphics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * 
 * <br>
 * <b>Functions</b>
 * <ul>
 * <li>Cache {@link SerializableImage} calls so the {@link #putImage(SerializableImage)} has always the same or a
 * new {@link PersistenceKey}.</li>
 * </ul>
 */
public class ImageCachingRenderCache extends PdfcRenderCache {

  private PdfcRenderCache delegate;

  /**
   * Weak keys let an entry disappear once nothing else refers to its image; the values are
   * whatever the wrapped cache returned as the key.
   */
  private WeakHashMap<Image, Object> imageKeys = new WeakHashMap<>();

  /**
   * @param delegate {@link PdfcRenderCache} is called delegated to.
   *
   */
  public ImageCachingRenderCache( PdfcRenderCache delegate )
  {
    this.delegate = delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInMemory( Object key )
  {
    return delegate.isInMemory( key );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initFontMap()
  {
    delegate.initFontMap();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistenceKey nextKey( CONTENT_TYPE type )
  {
    return delegate.nextKey( type );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPage( boolean firstFile, int pageIndex )
  {
    return delegate.hasPage( firstFile, pageIndex );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BufferedImage getPageImage( boolean firstFile, int pageIndex, double contextZoom, double netZoom )
  {
    return delegate.getPageImage( firstFile, pageIndex, contextZoom, netZoom );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BufferedImage getPageImage( boolean firstFile, int pageIndex, double contextZoom, double netZoom, FilteredGraphics.FILTERTYPES filter )
  {
    return delegate.getPageImage( firstFile, pageIndex, contextZoom, netZoom, filter );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void renderPage( boolean isNewFile, int indexInArray, double contextZoom, Graphics2D g )
  {
    delegate.renderPage( isNewFile, indexInArray, contextZoom, g );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void renderPage( Object content, Graphics2D g )
  {
    delegate.renderPage( content, g );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear()
  {
    delegate.clear();
    // Dropped together with the wrapped cache, so no remembered key points into storage that was
    // just cleared.
    imageKeys.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RenderCacheBufferedGraphics getPageGraphics( int pageIndex, boolean isBase ) throws IOException
  {
    return delegate.getPageGraphics( pageIndex, isBase );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InetSerializable getCacheContent( PersistenceKey key )
  {
    return delegate.getCacheContent( key );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void putPage( Page page, boolean isBase )
  {
    delegate.putPage( page, isBase );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object putImage( SerializableImage serializableImage )
  {
    // A wrapper with no buffered image is always passed to the wrapped cache and is not
    // remembered. On a hit, the cached key is returned, and if it is a PersistenceKey it is also
    // set on the new wrapper, so two wrappers around one image share a key.
    BufferedImage img = serializableImage.getBufferedImage();
    if( img != null )
    {
      Object ex = imageKeys.get( img );
      if( ex != null )
      {
        if( ex instanceof PersistenceKey )
        {
          serializableImage.setPersistenceKey( (PersistenceKey)ex );
        }
        return ex;
      }
    }
    // On a miss the wrapped cache stores the image, and the key it returns is remembered for this
    // image object.
    Object key = delegate.putImage( serializableImage );
    if( img != null )
    {
      imageKeys.put( img, key );
    }
    return key;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SerializableImage getImage( Object persistenceKey )
  {
    // Images loaded here are remembered under the key used to load them, so putting the same
    // object back returns that key. An existing mapping is never overwritten.
    SerializableImage bi = delegate.getImage( persistenceKey );
    if( bi != null )
    {
      BufferedImage img = bi.getBufferedImage();
      if( img != null && !imageKeys.containsKey( img ) )
      {
        imageKeys.put( img, persistenceKey );
      }
    }
    return bi;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistenceKey putFont( Font font )
  {
    return delegate.putFont( font );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Font getFont( PersistenceKey fontKey )
  {
    return delegate.getFont( fontKey );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistenceKey putCustomPage( Page content )
  {
    return delegate.putCustomPage( content );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistenceKey putData( PersistenceKey key, InetSerializable content )
  {
    return delegate.putData( key, content );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SerializableImage getImageIfInMemory( Object persistenceKey )
  {
    return delegate.getImageIfInMemory( persistenceKey );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getMemorySize()
  {
    return delegate.getMemorySize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getSwapSize()
  {
    return delegate.getSwapSize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long size()
  {
    return delegate.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PersistenceKey getKeyForPage( boolean isFirstFile, int index )
  {
    return delegate.getKeyForPage( isFirstFile, index );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void swapAll() throws IOException
  {
    delegate.swapAll();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearForFinalize( boolean clear )
  {
    delegate.clearForFinalize( clear );
  }

}
