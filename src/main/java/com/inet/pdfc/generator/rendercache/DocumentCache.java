/*
 * Keeps one document's share of a comparison's render cache by prefixing its data keys. putData,
 * getCacheContent and hasKey turn a key like "metadata" into "doc1:metadata" for the first
 * document or "doc2:metadata" for the second, and getCacheContent falls back to the plain key so
 * entries under unprefixed keys, like pages, are still found. Filter data get a second level, the
 * prefix plus filter name plus '/', so one filter's entries can be dropped at once. Page methods
 * translate document page indexes to comparison indexes through the page mapper, which must be set
 * before pages are handled by document index. DocumentMetaData and its serializer write a file's
 * name, size and time to the store.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.AbstractMap;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cache of one document of a comparison: its pages, text selections, images and the data that analyzers and
 * filters keep for the document. The data keys are kept apart from those of the other document, so both documents
 * can use the same key. The page indexes are those of the comparison; the {@link #getPageMapper() page mapper} gives
 * the page indexes in the document.
 */
@InternalApi
public class DocumentCache extends PdfcRenderCache {

    /**
     * The key of the {@link DocumentMetaData} of the document.
     */
    public static final PersistenceKey KEY_META_DATA = PersistenceKey.create( "metadata" );

    /**
     * Selects both the key prefix and which document's page keys getKeyForPage builds.
     */
    private final boolean first;

    /**
     * "doc1:" or "doc2:", fixed at construction; every data and filter key of this cache starts
     * with it.
     */
    private final String keyPrefix;

    /**
     * volatile so a mapper set by setPageMapper is seen by threads that store or read pages; until
     * then a mapper built from null is used.
     */
    private volatile MultiEnumerationProgress.PageMapper pageMapper = new MultiEnumerationProgress.PageMapper( null );

    /**
     * Creates the stores of a cache.
     */
    @FunctionalInterface
    public interface StorageProvider {

        /**
         * @param name the name of the store, e.g. "first" for the store of the first document
         * @return a new store
         */
        AbstractMap<PersistenceKey, InetSerializable> createStore( String name );
    }

    /**
     * Creates temporary stores that are removed with the cache.
     */
    public static class TempStorageProvider implements StorageProvider {

        private final boolean swap;

        /**
         * @param swap true to swap entries into a temporary folder if memory gets short, false to hold all in memory
         */
        public TempStorageProvider( boolean swap ) {
            this.swap = swap;
        }

        @SuppressWarnings( { "unchecked", "rawtypes" } )
        @Override
        public AbstractMap<PersistenceKey, InetSerializable> createStore( String name ) {
            // The name is not used; swap selects a store that can move entries to disk over one
            // held in memory only.
            return swap ? new HardDiskStoreMap() : new MemoryStoreMap( 0, false );
        }
    }

    /**
     * Create the cache of a document with an own store.
     *
     * @param provider creates the store
     * @param first true for the first document
     */
    public DocumentCache( @Nonnull StorageProvider provider, boolean first ) {
        // Each document gets its own store, named "first" or "second".
        super( provider.createStore( first ? "first" : "second" ) );
        this.first = first;
        this.keyPrefix = getKeyPrefix( first );
    }

    /**
     * Create the cache of a document that uses the store, key counter and fonts of the comparison's cache.
     *
     * @param shared the cache of the comparison
     * @param first true for the first document
     */
    DocumentCache( @Nonnull PdfcRenderCache shared, boolean first ) {
        // Uses the comparison cache's own store, so both documents write to one store and only the
        // key prefix keeps their data apart.
        this( shared, shared.storeMap, first );
    }

    /**
     * Create the cache of a document that shares the key counter and fonts of another cache.
     *
     * @param shared the other cache
     * @param storeMap the store
     * @param first true for the first document
     */
    DocumentCache( @Nonnull PdfcRenderCache shared, @Nonnull AbstractMap<PersistenceKey, InetSerializable> storeMap, boolean first ) {
        super( shared, storeMap );
        this.first = first;
        this.keyPrefix = getKeyPrefix( first );
    }

    /**
     * @param first true for the first document
     * @return the prefix of the data keys of the document
     */
    static String getKeyPrefix( boolean first ) {
        // The two prefixes differ, which lets both documents store data under the same key in one
        // shared store.
        return first ? "doc1:" : "doc2:";
    }

    /**
     * @return true if this is the cache of the first document
     */
    boolean isFirst() {
        return first;
    }

    private PersistenceKey getDataKey( PersistenceKey pKey ) {
        return PersistenceKey.create( keyPrefix + pKey.keyValue() );
    }

    private PersistenceKey getFilterKey( String filter, PersistenceKey pKey ) {
        // E.g. filter "f" and key "k" of the first document give "doc1:f/k", which clearFilterData
        // matches with the prefix "doc1:f/".
        return PersistenceKey.create( keyPrefix + filter + '/' + pKey.keyValue() );
    }

    /**
     * Store data of the document under the given key.
     *
     * @param pKey optional key of the data to store
     * @param pData a non-{@code null} plain instance of {@link InetSerializable}
     * @return the key under which the data is stored
     */
    @Override
    public PersistenceKey putData( @Nullable PersistenceKey pKey, @Nonnull InetSerializable<?, ?> pData ) {
        // A null key is passed on unchanged, leaving the choice of key to the superclass; only a
        // given key is prefixed.
        return super.putData( pKey != null ? getDataKey( pKey ) : null, pData );
    }

    /**
     * Store an image if it is not already stored.
     *
     * @param img the image
     * @return the key of the image, or null if img is null
     */
    @Override
    public PersistenceKey putImage( SerializableImage img ) {
        // Overridden only to narrow the return type to PersistenceKey; this class adds no document
        // prefix to image keys.
        return (PersistenceKey)super.putImage( img );
    }

    /**
     * Get data of the document, or an entry stored under the plain key, like a page.
     *
     * @param pKey the key
     * @return the entry, or null if there is none
     */
    @Override
    public InetSerializable<?, ?> getCacheContent( PersistenceKey pKey ) {
        // The prefixed key is tried first, so a document's own data wins over an entry under the
        // same plain key.
        InetSerializable<?, ?> content = super.getCacheContent( getDataKey( pKey ) );
        return content != null ? content : super.getCacheContent( pKey );
    }

    /**
     * @param pKey the key
     * @return true if the document has data or an entry under the key
     */
    public boolean hasKey( @Nonnull PersistenceKey pKey ) {
        // Checks the store directly, in the same order as getCacheContent.
        return storeMap.containsKey( getDataKey( pKey ) ) || storeMap.containsKey( pKey );
    }

    /**
     * Get data that a filter keeps for the document.
     *
     * @param filter the name of the filter
     * @param pKey the key within the data of the filter
     * @return the data, or null if there is none
     */
    @Nullable
    public Object getFilterContent( @Nonnull String filter, @Nonnull PersistenceKey pKey ) {
        // Filter data is only looked up under the filter key, with no fallback to a plain key.
        return super.getCacheContent( getFilterKey( filter, pKey ) );
    }

    /**
     * Store data that a filter keeps for the document.
     *
     * @param filter the name of the filter
     * @param pKey the key within the data of the filter
     * @param pData the data
     */
    public void putFilterData( @Nonnull String filter, @Nonnull PersistenceKey pKey, @Nonnull InetSerializable<?, ?> pData ) {
        // Written straight to the store, without the key handling of putData.
        storeMap.put( getFilterKey( filter, pKey ), pData );
    }

    /**
     * Remove all data that a filter keeps for the document.
     *
     * @param filter the name of the filter
     */
    public void clearFilterData( @Nonnull String filter ) {
        String prefix = keyPrefix + filter + '/';
        // Removes every key of this document under the filter and none of the other document,
        // whose keys begin with the other prefix.
        removeKeys( key -> key.startsWith( prefix ) );
    }

    /**
     * @return the mapping between the page indexes of the comparison and of the document
     */
    @Nonnull
    public MultiEnumerationProgress.PageMapper getPageMapper() {
        return pageMapper;
    }

    /**
     * @param pageMapper the mapping between the page indexes of the comparison and of the document
     */
    void setPageMapper( @Nonnull MultiEnumerationProgress.PageMapper pageMapper ) {
        this.pageMapper = pageMapper;
    }

    /**
     * @return the page index in the comparison, -1 if the comparison doesn't use the page
     */
    private int toComparisonIndex( int pageIndex, boolean comparisonIndex ) {
        // A comparison index is used as it is; a document index is mapped, and a negative result
        // means the comparison doesn't use the page.
        return comparisonIndex ? pageIndex : pageMapper.originalToMapped( pageIndex );
    }

    /**
     * @param pageIndex the page index
     * @return the size of the cached page, null if the page is not cached
     * @throws IOException if the page can not be read from the cache
     */
    @Nullable
    public Dimension getPageSize( int pageIndex ) throws IOException {
        try {
            // The index is used as a comparison index without mapping.
            InetSerializable<?, ?> page = super.getCacheContent( getKeyForPage( first, pageIndex ) );
            // Only page entries of this type carry a size; a missing page or another type gives
            // null.
            if( page instanceof RenderCacheBufferedGraphicsWithSize ) {
                RenderCacheBufferedGraphicsWithSize data = (RenderCacheBufferedGraphicsWithSize)page;
                return new Dimension( data.getWidth(), data.getHeight() );
            }
            return null;
        } catch( UncheckedIOException e ) {
            // A read failure of the store arrives as UncheckedIOException and is rethrown as its
            // IOException cause, as the throws clause declares.
            throw e.getCause();
        }
    }

    /**
     * @param pageIndex the page index
     * @param comparisonIndex true if the index is one of the comparison, false if it is the index in the document
     * @return true if the page is cached
     */
    public boolean hasPage( int pageIndex, boolean comparisonIndex ) {
        int index = toComparisonIndex( pageIndex, comparisonIndex );
        // A page the comparison doesn't use is reported as not cached without asking the store.
        return index >= 0 && hasPage( first, index );
    }

    /**
     * Store the content of a page of this document. Unlike in {@link PdfcRenderCache#putPage(Page, boolean)} the flag
     * tells the kind of the page's index, since the document is fixed. A page that the comparison doesn't use is not
     * stored.
     *
     * @param pPage the page
     * @param comparisonIndex true if the index of the page is one of the comparison, false if it is the index in the
     *            document
     */
    @Override
    public void putPage( Page pPage, boolean comparisonIndex ) {
        int index = toComparisonIndex( pPage.getPageIndex(), comparisonIndex );
        // A page outside the mapping is dropped without notice.
        if( index >= 0 ) {
            storePage( pPage, getKeyForPage( first, index ) );
        }
    }

    /**
     * Store the content of a page of this document whose index is one of the comparison.
     *
     * @param pPage the page
     */
    public void putPage( Page pPage ) {
        putPage( pPage, true );
    }

    /**
     * Render a cached page into a new image.
     *
     * @param pageIndex the page index in the comparison
     * @param scaleX the horizontal scale factor
     * @param scaleY the vertical scale factor
     * @return the image, or null if the page is not cached or rendering failed
     */
    @Nullable
    public BufferedImage getPageImage( int pageIndex, double scaleX, double scaleY ) {
        return getPageImage( pageIndex, scaleX, scaleY, null, true );
    }

    /**
     * Render a cached page into a new image.
     *
     * @param pageIndex the page index
     * @param scaleX the horizontal scale factor
     * @param scaleY the vertical scale factor
     * @param filter the filter of the drawing, may be null
     * @param comparisonIndex true if the index is one of the comparison, false if it is the index in the document
     * @return the image, or null if the page is not cached or rendering failed
     */
    @Nullable
    public BufferedImage getPageImage( int pageIndex, double scaleX, double scaleY, @Nullable GraphicsFilter filter, boolean comparisonIndex ) {
        int index = toComparisonIndex( pageIndex, comparisonIndex );
        // Index mapping as in hasPage; an unused page gives null.
        return index < 0 ? null : getPageImage( getKeyForPage( first, index ), scaleX, scaleY, filter );
    }

    /**
     * The name, size and modification time of the file of a document.
     */
    public static class DocumentMetaData implements InetSerializable<DocumentMetaData, DocumentMetaDataSerializer> {

        /**
         * The serializer holds no state, so all instances share one.
         */
        private static final DocumentMetaDataSerializer SERIALIZER = new DocumentMetaDataSerializer();

        private final String name;

        private final long size;

        private final long lastModified;

        /**
         * @param name the file name
         * @param size the size in bytes, -1 if unknown
         * @param lastModified the modification time in milliseconds since 1970, -1 if unknown
         */
        public DocumentMetaData( String name, long size, long lastModified ) {
            this.name = name;
            this.size = size;
            this.lastModified = lastModified;
        }

        @Override
        public DocumentMetaDataSerializer getSerializer() {
            return SERIALIZER;
        }
    }

    /**
     * Writes and reads {@link DocumentMetaData}.
     */
    public static class DocumentMetaDataSerializer implements InetSerializer<DocumentMetaData, DocumentMetaDataSerializer> {

        @Override
        public void write( OutputStream out, DocumentMetaData value ) throws IOException {
            DataOutputStream data = new DataOutputStream( out );
            // A flag comes first since writeUTF can't write null; read checks the same flag before
            // reading a name.
            data.writeBoolean( value.name != null );
            if( value.name != null ) {
                // writeUTF stores modified UTF-8 with a two byte length, so a name longer than
                // 65535 encoded bytes fails here.
                data.writeUTF( value.name );
            }
            // The fields follow a fixed order, flag, name, size, time, that read must keep.
            data.writeLong( value.size );
            data.writeLong( value.lastModified );
            // Flushed but not closed, so the caller's stream stays open.
            data.flush();
        }

        @Override
        public DocumentMetaData read( InputStream in ) throws IOException {
            DataInputStream data = new DataInputStream( in );
            String name = data.readBoolean() ? data.readUTF() : null;
            // Java evaluates arguments left to right, so the first readLong is the size and the
            // second the modification time, matching write.
            return new DocumentMetaData( name, data.readLong(), data.readLong() );
        }
    }
}
