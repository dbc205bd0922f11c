/*
 * Wraps a document's cache in OverlayStore so a temporary user reads everything the document holds
 * but, while not writable, puts new entries into a private memory store. The constructor shares
 * the document cache's key counter and fonts, and the inherited key prefixing sits on top of the
 * overlay, so keys match those of the document cache. putImage and getImage record image-to-key
 * pairs in imageKeys, so putting an image object again returns the earlier key instead of storing
 * it twice.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.AbstractMap;

import java.awt.Image;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The cache of a document for a temporary use, e.g. drawing a page with highlights. It reads the entries of the
 * document's cache. While it is not writable, new entries are kept in memory only and go away with this cache; while
 * it is writable, they are stored in the document's cache. An image is stored only once: putting an image that was
 * stored or read before gives its key again.
 */
@InternalApi
public class DocumentCacheWithImageReuse extends DocumentCache {

    /**
     * Maps each image that was stored or read to its key. The same image object gets the same key.
     */
    private final Map<Image, PersistenceKey> imageKeys = new WeakHashMap<>();

    /**
     * Create a cache on the cache of a document; it starts writable.
     *
     * @param documentCache the cache of the document
     */
    public DocumentCacheWithImageReuse( @Nonnull DocumentCache documentCache ) {
        // isFirst gives the same key prefix and page keys as the document cache, so both see the
        // same entries.
        super( documentCache, new OverlayStore( documentCache.storeMap ), documentCache.isFirst() );
        // The current mapper is copied once; a later setPageMapper on the document cache is not
        // seen here.
        setPageMapper( documentCache.getPageMapper() );
    }

    /**
     * @param writable true to store new entries in the document's cache, false to keep them in memory only
     */
    public void setWritable( boolean writable ) {
        ((OverlayStore)storeMap).writable = writable;
    }

    @Override
    public PersistenceKey putImage( SerializableImage serializableImage ) {
        Image img = serializableImage != null ? serializableImage.getImage() : null;
        // WeakHashMap is not synchronized, so every access holds its lock; the lock is released
        // while the image is stored.
        synchronized( imageKeys ) {
            PersistenceKey key = img != null ? imageKeys.get( img ) : null;
            if( key != null ) {
                return key;
            }
        }
        PersistenceKey key = super.putImage( serializableImage );
        // A null key means nothing was stored, so nothing is recorded.
        if( img != null && key != null ) {
            synchronized( imageKeys ) {
                imageKeys.put( img, key );
            }
        }
        return key;
    }

    @Override
    public SerializableImage getImage( Object pKey ) {
        SerializableImage img = super.getImage( pKey );
        if( img != null && img.getImage() != null ) {
            synchronized( imageKeys ) {
                if( pKey instanceof PersistenceKey ) {
                    // Only keys of type PersistenceKey are recorded, and putIfAbsent keeps a key
                    // already known for the image.
                    imageKeys.putIfAbsent( img.getImage(), (PersistenceKey)pKey );
                }
            }
        }
        return img;
    }

    /**
     * A store that reads its own entries and those of a base store and writes to the base store only while writable.
     */
    private static class OverlayStore extends AbstractMap<PersistenceKey, InetSerializable> {

        private final AbstractMap<PersistenceKey, InetSerializable> base;

        @SuppressWarnings( "unchecked" )
        private final AbstractMap<PersistenceKey, InetSerializable> own = new MemoryStoreMap<>( 0, false );

        /**
         * volatile so a change by setWritable is seen by threads already using the store.
         */
        private volatile boolean writable = true;

        private OverlayStore( AbstractMap<PersistenceKey, InetSerializable> base ) {
            this.base = base;
        }

        @Override
        public InetSerializable get( Object key ) {
            // Own entries shadow base entries with the same key.
            InetSerializable value = own.get( key );
            return value != null ? value : base.get( key );
        }

        @Override
        public InetSerializable getIfInMemory( Object key ) {
            InetSerializable value = own.getIfInMemory( key );
            return value != null ? value : base.getIfInMemory( key );
        }

        @Override
        public boolean containsKey( Object key ) {
            return own.containsKey( key ) || base.containsKey( key );
        }

        @Override
        public InetSerializable put( PersistenceKey key, InetSerializable value ) {
            // While writable nothing goes into own, but entries put there earlier stay readable
            // and keep shadowing the base.
            return writable ? base.put( key, value ) : own.put( key, value );
        }

        @Override
        public InetSerializable remove( Object key ) {
            // The own entry is always removed; the base entry only while writable, and then the
            // base's old value is returned.
            InetSerializable value = own.remove( key );
            return writable ? base.remove( key ) : value;
        }

        @Override
        public void clear() {
            // While writable this also empties the document cache's store, not only the temporary
            // entries.
            own.clear();
            if( writable ) {
                base.clear();
            }
        }

        @Override
        public Set<PersistenceKey> keySet() {
            // The union of both key sets, base keys first, each key once; size counts this union.
            Set<PersistenceKey> keys = new LinkedHashSet<>( base.keySet() );
            keys.addAll( own.keySet() );
            return keys;
        }

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public Set<Map.Entry<PersistenceKey, InetSerializable>> entrySet() {
            // A snapshot built on each call, with values read through get so own entries win;
            // changing it does not change the store.
            return keySet().stream().map( key -> new java.util.AbstractMap.SimpleEntry<>( key, get( key ) ) ).collect( Collectors.toSet() );
        }

        @Override
        public long getMemorySize() {
            return own.getMemorySize() + base.getMemorySize();
        }

        @Override
        public long getSwapSize() {
            // own holds memory only, so swapping concerns the base store alone.
            return base.getSwapSize();
        }

        @Override
        public void swapAll() throws IOException {
            base.swapAll();
        }
    }
}
