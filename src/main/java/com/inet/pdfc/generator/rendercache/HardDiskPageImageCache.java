package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

import java.io.IOException;

/**
 * An interface for a {@link PageImageCache} that contains {@link RenderCacheBufferedGraphics}.
 *
 * @see PageImageCache
 */
@InternalApi
public interface HardDiskPageImageCache extends PageImageCache {

    /**
     * Get the {@link RenderCacheBufferedGraphics} stored for the given page.
     *
     * @param pIndex the zero-based number of the page.
     * @param first  if <code>true</code> the first page will be returned; the second one otherwise.
     * @return the {@link RenderCacheBufferedGraphics} stored for the page or <code>null</code> if no entry exists.
     * @throws IOException in case the page could not be read.
     */
    RenderCacheBufferedGraphics getPageGraphics( int pIndex, boolean first ) throws IOException;

    /**
     * Get an {@link InetSerializable} for a given {@code key}.
     *
     * @param pKey the non-{@code null} {@link PersistenceKey} for which an {@link InetSerializable} should be returned.
     * @return an {@link InetSerializable} for the given {@code key} or {@code null} if there is no entry associated to
     *         {@code key}.
     * @throws IOException An {@link IOException} is thrown if the {@link InetSerializable} could not be retrieved.
     */
    InetSerializable<?, ?> getCacheContent( PersistenceKey pKey ) throws IOException;

}
