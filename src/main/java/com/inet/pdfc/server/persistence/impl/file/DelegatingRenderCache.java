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
 * Delegates to another render cache. Assure that an Image only exists once in this cache.
 */
public class DelegatingRenderCache extends PdfcRenderCache
{

    /**
     * Every call except putImage and getImage is forwarded unchanged; only images are deduplicated
     * here.
     */
    private PdfcRenderCache delegate;

    /**
     * Maps each Image object that was stored or read back to the key the delegate gave it. Weak
     * keys let an entry vanish once nothing else references the image. AWT images do not override
     * equals, so lookups match the same object, not equal pixels.
     */
    private WeakHashMap<Image, Object> imageKeys = new WeakHashMap<>();

    /**
     * Creates a new RenderCache.
     *
     * @param delegate the render cache to delegate to
     */
    public DelegatingRenderCache(PdfcRenderCache delegate)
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
     * Determines if the given page is stored in the given state. CAN return <code>true</code> although the contents of the page are swapped.
     *
     * @param doc1 if <code>true</code> determines page state of document1 if <code>false</code> for document2.
     * @param pageIndex 0 based index of the page to check
     * @return <code>true</code> if the page is stored in this RenderCache
     * @see PdfcRenderCache#hasPage(boolean, int)
     */
    @Override
    public boolean hasPage( boolean doc1, int pageIndex )
    {
        return delegate.hasPage( doc1, pageIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage getPageImage( boolean displayDoc1, int pageIndex, double pageWidth, double pageHeight )
    {
        return delegate.getPageImage( displayDoc1, pageIndex, pageWidth, pageHeight );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage getPageImage( boolean displayDoc1, int pageIndex, double pageWidth, double pageHeight, FilteredGraphics.FILTERTYPES persistentMode )
    {
        return delegate.getPageImage( displayDoc1, pageIndex, pageWidth, pageHeight, persistentMode );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderPage( boolean displayDoc1, int pageIndex, double targetWidth, Graphics2D graphics )
    {
        delegate.renderPage( displayDoc1, pageIndex, targetWidth, graphics );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderPage( Object key, Graphics2D graphics )
    {
        delegate.renderPage( key, graphics );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        delegate.clear();
        imageKeys.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderCacheBufferedGraphics getPageGraphics( int pageIndex, boolean doc1 ) throws IOException
    {
        return delegate.getPageGraphics( pageIndex, doc1 );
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
     * Puts a new Page in the RenderCache if this page not already exist.
     *
     * @param page The page to add.
     * @param doc1 if the page belongs to docuent1 of the session.
     * @see PdfcRenderCache#putPage(Page, boolean)
     */
    @Override
    public void putPage( Page page, boolean doc1 )
    {
        delegate.putPage( page, doc1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object putImage( SerializableImage serializableImage )
    {
        // If this very Image was stored or fetched before, its earlier key is returned and the
        // delegate is not asked to store it again. A null image is never looked up or recorded, so
        // each such put reaches the delegate.
        Image img = serializableImage.getImage();
        if( img != null )
        {
            Object key = imageKeys.get( img );
            if( key != null )
            {
                return key;
            }
        }
        Object key = delegate.putImage( serializableImage );
        if( img != null )
        {
            // Recorded only after the delegate returns a key, so the next put of the same object
            // gets this key.
            imageKeys.put( img, key );
        }
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableImage getImage( Object key )
    {
        // Remembers images read back from the delegate too. A later putImage of the same object
        // then returns this key instead of storing a second copy.
        SerializableImage img = delegate.getImage( key );
        if( img != null )
        {
            Image i = img.getImage();
            // The first key known for an image is kept and never overwritten.
            if( i != null && !imageKeys.containsKey( i ) )
            {
                imageKeys.put( i, key );
            }
        }
        return img;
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
    public PersistenceKey putCustomPage( Page page )
    {
        return delegate.putCustomPage( page );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceKey putData( PersistenceKey key, InetSerializable data )
    {
        return delegate.putData( key, data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableImage getImageIfInMemory( Object key )
    {
        return delegate.getImageIfInMemory( key );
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
    public PersistenceKey getKeyForPage( boolean doc1, int index )
    {
        return delegate.getKeyForPage( doc1, index );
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
    public void clearForFinalize( boolean onSessionDestroy )
    {
        delegate.clearForFinalize( onSessionDestroy );
    }

}
