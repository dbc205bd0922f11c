package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.font.SerializableDerivedFont;
import com.inet.cache.font.SerializableDerivedFontData;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.cache.font.SerializableSystemFont;
import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.AbstractMap;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.FilteredGraphics;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is a cache for specific framework-related entities.
 */
@InternalApi
public class PdfcRenderCache implements HardDiskPageImageCache, SerializableImageCache {

    /**
     * A replacement font used when something went wrong while caching, e.g. an attempt to store something different
     * than a {@link Font}.
     */
    public static final Font REPLACEMENT_FOR_MISSING_FONTS = new Font("Sansserif", Font.PLAIN, 12);

    /**
     * All generated keys share this counter regardless of type, so each number is handed out once
     * until clear resets it. It is seeded from the largest number of the numeric or type-prefixed
     * keys in the store. With none, it starts at 0 and the first key gets 1.
     */
    private AtomicInteger keyCounter = new AtomicInteger(0);

    /**
     * The cache owns this store: clear empties it, and clearForFinalize may close it. The {@link DocumentCache}s of
     * this cache share it.
     */
    protected final AbstractMap<PersistenceKey, InetSerializable> storeMap;

    /**
     * Prefix of the keys of the comparison result, see {@link #putResult(PersistenceKey, InetSerializable)}.
     */
    private static final String RESULT_PREFIX = "result:";

    /**
     * True for a store of an older layout that is only read, see {@link #isReadOnly()}.
     */
    private boolean readOnly;

    /**
     * The document that {@link #get()} returns outside of a scope.
     */
    private boolean defaultFirst = true;

    private DocumentCache firstCache;

    private DocumentCache secondCache;

    /**
     * The document of the current scope of each thread, see {@link #setScope(Boolean)}.
     */
    private final ThreadLocal<Boolean> scope = new ThreadLocal<>();

    /**
     * Maps each font instance to its key, and several fonts may map to the same key. putFont and
     * getFont read and write it under synchronized(fontKeys).
     */
    private Map<Font, PersistenceKey> fontKeys = new HashMap<>();
    /**
     * This is true when the store already held entries at construction. The first putFont then
     * scans them through initFontMap.
     */
    private boolean fontMapPending = false;

    /**
     * The different types of cache entries that are dealt with here.
     */
    @InternalApi
    public enum CONTENT_TYPE {

        /**
         * The first page.
         */
        first,
        /**
         * The second page.
         */
        second,
        /**
         * Serializable {@link RenderCacheBufferedGraphicsWithSize}
         */
        graphics,

        /**
         * Serializable {@link Font} instance.
         */
        font,

        /**
         * Serializable {@link SerializableImage} instance.
         */
        image,

        /**
         * Serializable object.
         */
        any

    }

    /**
     * Create a new instance.
     */
    public PdfcRenderCache() {
        // Without an argument, the cache swaps through a HardDiskStoreMap.
        this(new HardDiskStoreMap());
    }

    /**
     * @param storeMap backing map
     */
    public PdfcRenderCache( @Nonnull AbstractMap<PersistenceKey, InetSerializable> storeMap ) {
        this.storeMap = storeMap;
        if (!storeMap.isEmpty()) {
            fontMapPending = true;
        }
        initKeyCounter();
        // a store that lives in a folder and is given to this constructor has the older layout
        readOnly = (Object)storeMap instanceof PersistenceStoreMap;
    }

    /**
     * Create a cache whose entries stay in the given folder, so that they are there again when the folder is opened
     * later.
     *
     * @param path the folder
     */
    public PdfcRenderCache( @Nonnull String path ) {
        this(new PersistenceStoreMap(path));
        readOnly = false;
    }

    /**
     * Create a temporary cache.
     *
     * @param swap true to swap entries into a temporary folder if memory gets short, false to hold all in memory
     */
    public PdfcRenderCache( boolean swap ) {
        this(new DocumentCache.TempStorageProvider(swap).createStore("comparison"));
    }

    /**
     * Create a cache that shares the store of a document cache; {@link #get()} returns it outside of a scope.
     *
     * @param documentCache the cache of the document
     * @param first true if it is the cache of the first document
     */
    public PdfcRenderCache( @Nonnull DocumentCache documentCache, boolean first ) {
        this(documentCache, documentCache.storeMap);
        defaultFirst = first;
        if (first) {
            firstCache = documentCache;
        } else {
            secondCache = documentCache;
        }
    }

    /**
     * Create a cache that shares the key counter and the fonts of another cache but uses the given store.
     *
     * @param shared the other cache
     * @param storeMap the store, e.g. the one of the other cache
     */
    protected PdfcRenderCache( @Nonnull PdfcRenderCache shared, @Nonnull AbstractMap<PersistenceKey, InetSerializable> storeMap ) {
        this.storeMap = storeMap;
        this.keyCounter = shared.keyCounter;
        this.fontKeys = shared.fontKeys;
        this.fontMapPending = shared.fontMapPending;
        this.readOnly = shared.readOnly;
    }

    /**
     * Get the cache of one document. It shares the store of this cache.
     *
     * @param first true for the first document
     * @return the document cache
     */
    @Nonnull
    public synchronized DocumentCache get( boolean first ) {
        DocumentCache cache = first ? firstCache : secondCache;
        if (cache == null) {
            cache = new DocumentCache(this, first);
            if (first) {
                firstCache = cache;
            } else {
                secondCache = cache;
            }
        }
        return cache;
    }

    /**
     * Get the cache of the document of the current thread's scope, see {@link PdfcSession#createScope(boolean)}. Outside
     * of a scope this is the first document, or the document this cache was created for.
     *
     * @return the document cache
     */
    @Nonnull
    public DocumentCache get() {
        Boolean first = scope.get();
        return get(first != null ? first.booleanValue() : defaultFirst);
    }

    /**
     * Set the document of the current thread's scope.
     *
     * @param first true for the first document, false for the second, null to leave the scope
     * @return the document of the scope before
     */
    @Nullable
    public Boolean setScope( @Nullable Boolean first ) {
        Boolean previous = scope.get();
        if (first == null) {
            scope.remove();
        } else {
            scope.set(first);
        }
        return previous;
    }

    /**
     * Set the mapping between the page indexes of the documents and the pages that the page ranges of the profile
     * select for the comparison.
     *
     * @param profile the profile, null for all pages
     */
    public void setPageMapping( @Nullable IProfile profile ) {
        get(true).setPageMapper(new MultiEnumerationProgress.PageMapper(FilterUtils.getPageRange(profile, true)));
        get(false).setPageMapper(new MultiEnumerationProgress.PageMapper(FilterUtils.getPageRange(profile, false)));
    }

    /**
     * A store of an older layout is only read: its documents can not be cleared one by one and its result not be
     * replaced. Such a store has to be replaced by a new one before it is changed.
     *
     * @return true if the store should not be written
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Store an entry of the comparison result, e.g. the result model. It is kept until {@link #clearResult()}.
     *
     * @param pKey the key
     * @param pData the entry
     */
    public void putResult( @Nonnull PersistenceKey pKey, @Nonnull InetSerializable<?, ?> pData ) {
        storeMap.put(getResultKey(pKey), pData);
    }

    /**
     * Get an entry of the comparison result.
     *
     * @param pKey the key given to {@link #putResult(PersistenceKey, InetSerializable)}
     * @return the entry, or null if there is none
     */
    @Nullable
    public InetSerializable<?, ?> getResultContent( @Nonnull PersistenceKey pKey ) {
        InetSerializable<?, ?> content = fetchCacheContent(getResultKey(pKey));
        // the older layout stored the result under the plain key
        return content != null || !readOnly ? content : fetchCacheContent(pKey);
    }

    /**
     * Remove the entries of the comparison result; the entries of the documents stay.
     */
    public void clearResult() {
        removeKeys(key -> key.startsWith(RESULT_PREFIX));
    }

    /**
     * Remove the pages, text selections and data of one document, e.g. because the document was replaced.
     *
     * @param first true for the first document
     */
    public void clearDocument( boolean first ) {
        String pagePrefix = first ? "first" : "second";
        String textPrefix = "text-" + first;
        String dataPrefix = DocumentCache.getKeyPrefix(first);
        removeKeys(key -> key.startsWith(dataPrefix) || (key.startsWith(pagePrefix) && key.substring(pagePrefix.length()).matches("\\d+"))
                        || (key.startsWith(textPrefix) && key.substring(textPrefix.length()).matches("\\d+")));
    }

    /**
     * Remove all entries whose key value matches.
     */
    void removeKeys( Predicate<String> keyValue ) {
        for (PersistenceKey key : new ArrayList<>(storeMap.keySet())) {
            if (keyValue.test(key.keyValue())) {
                storeMap.remove(key);
            }
        }
    }

    private static PersistenceKey getResultKey( PersistenceKey pKey ) {
        return PersistenceKey.create(RESULT_PREFIX + pKey.keyValue());
    }

    /**
     * Determine whether an entry of the comparison result is stored in-memory.
     *
     * @param pKey the key given to {@link #putResult(PersistenceKey, InetSerializable)}
     * @return {@code true} if the entry is stored in-memory; {@code false} otherwise.
     */
    public boolean isInMemory( Object pKey ) {
        return ((AbstractMap)storeMap).getIfInMemory(getResultKey((PersistenceKey)pKey)) != null;
    }

    private void initKeyCounter() {
        // For example, keys "3", "17" and "font20" set the counter to 20, so the next key number
        // is 21.
        storeMap.keySet().stream().mapToInt(key -> getKeyNumber(key.keyValue())).filter(x -> x >= 0).max().ifPresent(x -> keyCounter.set(x));
    }

    private static int getKeyNumber( String pKeyValue ) {
        if (pKeyValue == null) {
            return -1;
        }
        for (CONTENT_TYPE type : new CONTENT_TYPE[] { CONTENT_TYPE.graphics, CONTENT_TYPE.font, CONTENT_TYPE.image, CONTENT_TYPE.any }) {
            if (pKeyValue.startsWith(type.name())) {
                pKeyValue = pKeyValue.substring(type.name().length());
                break;
            }
        }
        try {
            return Integer.parseInt(pKeyValue);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Initialize the 'fontKeys' map and make the content available to {@link SessionFontFactoryCache}
     */
    public void initFontMap() {

        // This method is not synchronized itself. putFont calls it while holding the fontKeys
        // lock.
        for (PersistenceKey pKey : storeMap.keySet()) {
            try { // guards against corrupt or foreign cache entries
                // Only "font..." and all-digit keys are inspected. Page, text and image keys are
                // skipped.
                if (!isCacheKey(pKey.keyValue())) {
                    continue;
                }
                InetSerializable content = storeMap.get(pKey);
                //important: make this info available to SessionFontfactoryCache immediately
                if (content instanceof SerializableGeneralFont) {
                    // A failure handing a general font to SessionFontFactoryCache is only logged.
                    // The font still goes into fontKeys below.
                    try {
                        SerializableGeneralFont generalFont = (SerializableGeneralFont)content;
                        SessionFontFactoryCache.addTempFont(generalFont, generalFont.getFontData());
                    } catch (IOException e) {
                        PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileReadingCache, "Unable to cache font '" + ((Font)content).getName() + "' for export: " + e.getMessage()));
                    }
                }
                if (content instanceof Font) {
                    fontKeys.put((Font)content, pKey);
                } else if (content instanceof SerializableDerivedFontData) {
                    // A derived font is rebuilt from its general font, which may itself be read
                    // from the store here.
                    deriveCachedFont(pKey, (SerializableDerivedFontData)content);
                }

            } catch (RuntimeException e) {
                // A failing entry is logged and skipped so the remaining fonts still load.
                PDFCCore.LOGGER_CORE.warn("Found corrupt cache entry " + pKey.keyValue());
                PDFCCore.LOGGER_CORE.debug(e);
            }
        }
    }

    /**
     * Determine whether the given {@link PersistenceKey#keyValue()} matches the naming scheme of font keys or
     * keys that comprise just an integer.
     *
     * @param pKeyValue a key value, may be {@code null}
     * @return {@code true} if the key value matches; {@code false} otherwise.
     */
    private boolean isCacheKey( String pKeyValue ) {
        // For example, "font12" and "42" match, while "first0", "image3" and "text-true1" do not.
        return pKeyValue != null && (pKeyValue.startsWith(CONTENT_TYPE.font.name()) || pKeyValue.matches("\\d+"));
    }

    /**
     * Obtain a new key prefixed with the name of the entry type indicated by {@code pType}
     *
     * @param pType the type for which a new key should be created.
     * @return a non-{@code null} {@link PersistenceKey}.
     */
    @Nonnull
    public PersistenceKey nextKey( @Nonnull CONTENT_TYPE pType ) {
        // For example, an image key with the counter at 6 becomes "image7".
        return PersistenceKey.create(pType.name() + String.valueOf(keyCounter.incrementAndGet()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPage( boolean pFirst, int pPageIndex ) {
        // Only presence is checked, not that the entry is page graphics.
        PersistenceKey key = getKeyForPage(pFirst, pPageIndex);
        return storeMap.containsKey(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage getPageImage( boolean pFirst, int pPageIndex, double pScaleX, double pScaleY ) {
        return getPageImage(pFirst, pPageIndex, pScaleX, pScaleY, null);
    }

    /**
     * Render the cached page into a new image, optionally using the given filter.
     *
     * @param pFirst     if {@code true} the first page is used; the second one otherwise.
     * @param pPageIndex the zero-based page index.
     * @param pScaleX    the horizontal scale factor.
     * @param pScaleY    the vertical scale factor.
     * @param filter     the filter type, may be {@code null}.
     * @return the rendered image or {@code null} if the page is not cached or rendering failed.
     */
    public BufferedImage getPageImage( boolean pFirst, int pPageIndex, double pScaleX, double pScaleY, FilteredGraphics.FILTERTYPES filter ) {
        return getPageImage(getKeyForPage(pFirst, pPageIndex), pScaleX, pScaleY, FilteredGraphics.getGraphicsFilterForName(filter));
    }

    /**
     * Render the cached page with the given key into a new image, optionally using the given filter.
     *
     * @param pKey       the key of the page
     * @param pScaleX    the horizontal scale factor.
     * @param pScaleY    the vertical scale factor.
     * @param gf         the filter, may be {@code null}.
     * @return the rendered image or {@code null} if the page is not cached or rendering failed.
     */
    protected BufferedImage getPageImage( PersistenceKey pKey, double pScaleX, double pScaleY, GraphicsFilter gf ) {

        // Reading goes through fetchCacheContent, so a PdfcSession bound to this cache is current
        // while the entry is read.
        InetSerializable<?, ?> graphics = fetchCacheContent(pKey);

        if (graphics instanceof RenderCacheBufferedGraphicsWithSize) {
            RenderCacheBufferedGraphicsWithSize data = (RenderCacheBufferedGraphicsWithSize)graphics;

            // The size is rounded up: a 595 x 842 page at scale 1.5 gives 893 x 1263 pixels.
            BufferedImage img = new BufferedImage((int)(Math.ceil(pScaleX * data.getWidth())), (int)(Math.ceil(pScaleY * data.getHeight())), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = (Graphics2D)img.getGraphics();

            // Wichtig für das Abschneiden der zu großen Seiten
            g2d.clipRect(0, 0, img.getWidth(), img.getHeight());
            // This fills an opaque white background beneath the page content.
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, img.getWidth(), img.getHeight());
            g2d.scale(pScaleX, pScaleY);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            try {
                RenderCacheBufferedGraphics renderGraphics = data.getGraphics();

                // Binds the recorded graphics to this cache before drawing.
                renderGraphics.setStoreMap(this);
                // Drawing happens on a child graphics. The finally block disposes whichever g2d is
                // current at that point.
                g2d = (Graphics2D)g2d.create();
                if (gf == null) {
                    renderGraphics.drawTo(g2d);
                } else {
                    renderGraphics.drawTo(g2d, gf);
                }
            } catch (RuntimeException ex) {
                // A drawing failure is logged and then yields null, just like a missing page.
                PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileFetchingPage, ex));
                return null;
            } finally {
                g2d.dispose();
            }
            return img;
        }

        // Returns null for a missing entry or an entry of another type.
        return null;
    }

    private void renderGraphics( RenderCacheBufferedGraphics pGraphics, Graphics2D pTarget ) {
        pGraphics.setStoreMap(this);
        pGraphics.drawTo(pTarget);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderPage( boolean pFirst, int pPageIndex, double pScale, Graphics2D pGraphics ) {
        // The drawing code expects that the scaling has already been done.
        pGraphics.scale(pScale, pScale);
        // The scale is applied to the caller's graphics and is not undone afterwards.
        renderPage(getKeyForPage(pFirst, pPageIndex), pGraphics);
    }

    /**
     * Fetch an entry while making sure a {@link PdfcSession} for this cache is the current session.
     */
    private InetSerializable<?, ?> fetchCacheContent( Object pKey ) {
        // Deserializing entries can call PdfcSession.getSession(), as
        // BufferedGraphicsTexturePaint.readObject does. So a session for this cache is installed
        // unless a PdfcSession is already current. The previous session is restored in finally.
        // When no session existed, a fresh BaseRunnableSession is what stays set.
        RunnableSession session = null;
        RunnableSession oldSession = null;
        if (!SessionLocator.exists()) {
            oldSession = new BaseRunnableSession();
            session = PdfcSession.createSession(this);
            session.setThreadLocal();
        } else {
            oldSession = SessionLocator.getCurrent();
            if (!(oldSession instanceof PdfcSession)) {
                session = PdfcSession.createSession(this);
                session.setThreadLocal();
            }
        }
        try {
            return (InetSerializable<?, ?>)((AbstractMap)storeMap).get(pKey);
        } finally {
            if (session != null) {
                session.resetThreadLocal();
                oldSession.setThreadLocal();
            }
        }
    }

    @Override
    public void renderPage( Object pKey, Graphics2D pGraphics ) {
        // Failures and missing or foreign entries are only logged, and nothing is thrown.
        InetSerializable<?, ?> graphics = fetchCacheContent(pKey);
        if (graphics instanceof RenderCacheBufferedGraphicsWithSize) {
            try {
                RenderCacheBufferedGraphicsWithSize data = (RenderCacheBufferedGraphicsWithSize)graphics;
                RenderCacheBufferedGraphics renderGraphics = data.getGraphics();
                renderGraphics(renderGraphics, pGraphics);
            } catch (RuntimeException ex) {
                PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileFetchingPage, ex));
            }
        } else {
            PDFCCore.LOGGER_CORE.warn(PdfcException.create(PdfcErrorCode.errorWhileReadingCache, "Page '" + pKey + "' will not be rendered since it is " + graphics));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // The counter goes back to 0 and the font map is dropped. Since the store is now empty, no
        // lazy font scan stays pending.
        storeMap.clear();
        keyCounter.set(0);
        fontKeys.clear();
        fontMapPending = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderCacheBufferedGraphics getPageGraphics( int pIndex, boolean pFirst ) throws IOException {
        PersistenceKey pageKey = getKeyForPage(pFirst, pIndex);
        // Reads without installing a PdfcSession, unlike getPageImage and renderPage.
        InetSerializable cacheContent = storeMap.get(pageKey);
        if (cacheContent instanceof RenderCacheBufferedGraphicsWithSize) {
            return ((RenderCacheBufferedGraphicsWithSize)cacheContent).getGraphics();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSerializable<?, ?> getCacheContent( PersistenceKey pKey ) {
        return storeMap.get(pKey);
    }

    /**
     * Store the content of the given page in the cache.
     *
     * @param pPage    The page instance to store.
     * @param pIsFirst If <code>true</code> the first page will be stored; the second one otherwise.
     */
    public void putPage( Page pPage, boolean pIsFirst ) {
        PersistenceKey currentKey = getKeyForPage(pIsFirst, pPage.getPageIndex());
        storePage(pPage, currentKey);
    }

    /**
     * Retrieve the text selection information for the given page from the cache.
     *
     * @param pIsFirst If <code>true</code> the first page will be considered.
     * @param pIndex   The zero based page index of the page whose text selection data should be retrieved.
     * @return the text selection data. May be <code>null</code>.
     */
    @Override
    @Nullable
    public List<TextInfoImpl> getTextSelectionData( boolean pIsFirst, int pIndex ) {
        // Returns null if nothing was stored or the entry has another type.
        Object textSelection = storeMap.get(getTextSelectionKey(pIsFirst, pIndex));
        return textSelection instanceof TextSelectionData ? ((TextSelectionData)textSelection).getData() : null;
    }

    public void putTextSelectionData( @Nullable List<TextInfoImpl> pDataToCache, boolean pIsFirst, int pIndex ) {
        PersistenceKey pKey = getTextSelectionKey(pIsFirst, pIndex);
        // A null list is stored as an empty list, so a stored entry always yields a list.
        storeMap.put(pKey, new TextSelectionData(pDataToCache != null ? pDataToCache : new ArrayList<>()));
    }

    @Nonnull
    private PersistenceKey getTextSelectionKey( boolean pIsFirst, int pIndex ) {
        // For example, index 3 with pIsFirst true gives "text-true3".
        return PersistenceKey.create("text-" + pIsFirst + pIndex);
    }

    /**
     * Bounds are rounded up, so 595.3 x 841.9 becomes 596 x 842. Page resources are released right
     * after recording.
     */
    void storePage( Page page, PersistenceKey pKey ) {
        Rectangle2D rect = page.getBounds();
        Rectangle r = new Rectangle((int)Math.ceil(rect.getWidth()), (int)Math.ceil(rect.getHeight()));
        RenderCacheBufferedGraphics graphics = new RenderCacheBufferedGraphics(this);
        page.renderPage(graphics, r);
        page.releaseResources();

        RenderCacheBufferedGraphicsWithSize data = new RenderCacheBufferedGraphicsWithSize(graphics, r.width, r.height);
        storeMap.put(pKey, data);
    }

    /**
     * Store an image in the PersistenceStoreMap if it is not already in it.
     *
     * @param img the {@link SerializableImage} that should be stored in this cache.
     * @return the {@link PersistenceKey} of the image, or {@code null} if {@code img} is {@code null}.
     */
    @Override
    public Object putImage( SerializableImage img ) {
        if (img == null) {
            return null;
        }

        // Locking on the image lets concurrent puts of the same instance agree on one key.
        synchronized (img) {
            PersistenceKey key = img.getPersistenceKey();
            if (key != null && storeMap.containsKey(key)) {
                // do not overwrite an existing entry
                return key;
            }
            // A missing key gets a new "image" key. A key whose entry is absent is reused, and the
            // image is stored again under it.
            if (key == null) {
                key = nextKey(CONTENT_TYPE.image);
            }
            img.setPersistenceKey(key);
            storeMap.put(key, img);
            return key;
        }
    }

    /**
     * Retrieve an image from the PersistenceStoreMap.
     *
     * @param pKey the key for which to retrieve a {@link SerializableImage} instance.
     */
    @Override
    public SerializableImage getImage( Object pKey ) {
        // The cast fails with ClassCastException if the key holds something other than a
        // SerializableImage.
        SerializableImage img = (SerializableImage)((AbstractMap)storeMap).get(pKey);
        return img != null ? img.getPaintableInstance() : null;
    }

    /**
     * Put a serializable copy of the given font into the backing {@code Map} and return the newly generated
     * {@link PersistenceKey} associated to it.
     *
     * @param pFont the (non-{@code null}}) font to process.
     * @return the newly generated {@link PersistenceKey} for the entry.
     */
    public PersistenceKey putFont( Font pFont ) {
        if (pFont == null) {
            throw new IllegalArgumentException("given font must not be null");
        }
        synchronized (fontKeys) {
            if (fontMapPending) { // lazy initialization of the font map
                initFontMap();
                fontMapPending = false;
            }

            // The lookup uses Font.equals, so an equal font reuses the stored key.
            PersistenceKey existingKey = fontKeys.get(pFont);
            if (existingKey != null) {
                return existingKey;
            }

            PersistenceKey newKey;

            if (pFont instanceof SerializableDerivedFont) { //to reduce storage a SerializableDerivedFont can live in binary persistence as *data*
                SerializableDerivedFontData fontData = ((SerializableDerivedFont)pFont).getDerivedFontData();
                PersistenceKey generalFontKey = fontData.getGeneralFontPersistenceKey();
                Optional<Font> cachedGeneralFont = findCachedFont(generalFontKey);
                // The general font is stored under its own key first, so the data can later be
                // turned back into a font. If building it fails, the data is still stored, and
                // getFont then falls back to the replacement font.
                if (!cachedGeneralFont.isPresent()) {
                    try {
                        SerializableGeneralFont genFont = new SerializableGeneralFont(((SerializableDerivedFont)pFont).getGeneralFontData(), generalFontKey);
                        fontKeys.put(genFont, generalFontKey);
                        storeMap.put(generalFontKey, genFont);
                    } catch (FontFormatException | IOException e) {
                        String message = "Could not create instance of SerializableGeneralFont for key " + generalFontKey.keyValue();
                        PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileWritingCache, e, message));
                    }
                }
                newKey = nextKey(CONTENT_TYPE.font);
                storeMap.put(newKey, fontData);

            } else if (pFont instanceof SerializableGeneralFont) {
                SerializableGeneralFont font = (SerializableGeneralFont)pFont;
                // A general font keeps the key it carries, and the counter is not used.
                newKey = font.getPersistenceKey();
                storeMap.put(newKey, font);
            } else if (pFont instanceof InetSerializable) {
                newKey = nextKey(CONTENT_TYPE.font);
                storeMap.put(newKey, (InetSerializable)pFont);
            } else {
                newKey = nextKey(CONTENT_TYPE.font);
                storeMap.put(newKey, new SerializableSystemFont(pFont));
            }
            // The caller's instance is mapped too, so the next putFont of an equal font returns
            // this key.
            fontKeys.put(pFont, newKey);
            return newKey;
        }
    }

    /**
     * Get a font from the backing {@code Map}.
     *
     * @param pKey the non-{@code null} {@link PersistenceKey} for which a {@link Font} should be returned.
     * @return the retrieved {@link Font} or a default replacement font if the cache state is illegal.
     */
    public Font getFont( PersistenceKey pKey ) {
        // Lookup order is registered fonts first, then the store. Anything that is neither a font
        // nor derived data is logged and yields REPLACEMENT_FOR_MISSING_FONTS.
        synchronized (fontKeys) {
            Optional<Font> font = findCachedFont(pKey);
            if (font.isPresent()) {
                return font.get();
            }
            Object fontFromStore = storeMap.get(pKey);
            if (fontFromStore instanceof SerializableDerivedFontData) {
                SerializableDerivedFontData fontData = (SerializableDerivedFontData)fontFromStore;
                return deriveCachedFont(pKey, fontData);
            }
            if (fontFromStore instanceof Font) {
                fontKeys.put((Font)fontFromStore, pKey);
                return (Font)fontFromStore;
            }
            String message = "Illegal cache state, got '" + (fontFromStore != null ? fontFromStore.getClass().getName() : "null") + "' instead of java.awt.Font for key " + pKey.keyValue();
            PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileReadingCache, message));
            return REPLACEMENT_FOR_MISSING_FONTS;
        }
    }

    /**
     * Rebuilds a derived font from its general font and registers it under pKey. Callers hold the
     * fontKeys lock or run inside initFontMap.
     */
    private Font deriveCachedFont( PersistenceKey pKey, SerializableDerivedFontData fontData ) {
        PersistenceKey generalFontKey = fontData.getGeneralFontPersistenceKey();
        SerializableGeneralFont basefont = null;
        Optional<Font> cachedGeneralFont = findCachedFont(generalFontKey);
        if (cachedGeneralFont.isPresent() && cachedGeneralFont.get() instanceof SerializableGeneralFont) {
            basefont = (SerializableGeneralFont)cachedGeneralFont.get();
        } else {
            InetSerializable<?, ?> generalFont = storeMap.get(generalFontKey);
            if (generalFont instanceof SerializableGeneralFont) {
                basefont = (SerializableGeneralFont)generalFont;
                fontKeys.put(basefont, generalFontKey);
            } else {
                String message = "Illegal cache state, got '" + (generalFont != null ? generalFont.getClass().getName() : "null") + "' instead of SerializableGeneralFont for key " + generalFontKey.keyValue();
                PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.errorWhileReadingCache, message));
                // fontKeys holds one key per font, so the replacement stays registered only under
                // the most recent missing general key. The stored attributes are still applied to
                // it.
                fontKeys.put(PdfcRenderCache.REPLACEMENT_FOR_MISSING_FONTS, generalFontKey);
                Font derivedFont = REPLACEMENT_FOR_MISSING_FONTS.deriveFont(fontData.getFontAttributes());
                fontKeys.put(derivedFont, pKey);
                return derivedFont;
            }
        }
        Font font = basefont.deriveSerializableFont(fontData.getFontAttributes());
        fontKeys.put(font, pKey);
        return font;
    }

    /**
     * Look up the font already registered for the given key.
     *
     * @param pKey key of font to look for
     * @return the font, or an empty {@link Optional} if not found
     */
    private Optional<Font> findCachedFont( PersistenceKey pKey ) {
        // This is a linear scan over all fonts. If several fonts share the key, which one is
        // returned depends on HashMap order.
        return fontKeys.entrySet().stream().filter(pEntry -> pKey.equals(pEntry.getValue())).findFirst().map(Map.Entry::getKey);
    }

    /**
     * Render the given page and store it in the backing map under a newly generated key.
     *
     * @param page a non-{@code null} {@link Page}
     * @return an automatically generated {@link PersistenceKey} for the given {@code page}.
     */
    public PersistenceKey putCustomPage( Page page ) {
        // Custom pages get "graphics" keys, so they never collide with "first" or "second" page
        // keys.
        PersistenceKey key = nextKey(CONTENT_TYPE.graphics);
        storePage(page, key);
        return key;
    }

    /**
     * Store some data in this cache.
     * <p>
     * If the {@code pKey} is {@code null} an automatically created {@link PersistenceKey} is used.
     * Otherwise the given {@code pKey} is used.
     *
     * @param pKey optional key of the data to store
     * @param pData a non-{@code null} plain instance of {@link InetSerializable}
     * @return the {@link PersistenceKey} associated with the {@code data}.
     */
    public PersistenceKey putData( @Nullable PersistenceKey pKey, @Nonnull InetSerializable<?, ?> pData ) {
        // A given key replaces any existing entry.
        PersistenceKey key = pKey != null ? pKey : nextKey(CONTENT_TYPE.any);
        storeMap.put(key, pData);
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableImage getImageIfInMemory( Object pKey ) {
        // The cast fails with ClassCastException if the key holds something other than a
        // SerializableImage.
        return (SerializableImage)((AbstractMap)storeMap).getIfInMemory(pKey);
    }

    /**
     * @return the current amount of content if the underlying storage is used entirely in-memory
     */
    public long getMemorySize() {
        return storeMap.getMemorySize();
    }

    /**
     * @return the current amount of used disk space used to swap if the underlying storage keeps a "in memory" part and
     *         a part that gets swapped to disk
     */
    public long getSwapSize() {
        return storeMap.getSwapSize();
    }

    /**
     * Get the amount of entries currently held inside this nstance.
     *
     * @return the number of entires held inside this nstance
     */
    public long size() {
        return storeMap.size();
    }

    /**
     * Get the key for the page with the given index.
     *
     * @param pFirst     if {@code true} the key for the first page will be generated; the key for the second one if
     *                   {@code false}
     * @param pPageIndex the zero-based page index of the page for which the key should be generated. The given number
     *                   will be the core part of the key for easier access.
     * @return a non-{@code null} {@link PersistenceKey}.
     */
    public PersistenceKey getKeyForPage( boolean pFirst, int pPageIndex ) {
        // Produces keys such as "first0" or "second12". initFontMap skips these keys.
        return PersistenceKey.create((pFirst ? "first" : "second") + pPageIndex);
    }

    /**
     * Let eventual in-memory data be flushed to disk.
     *
     * @throws IOException an {@link IOException} will be thrown in case a write-related problem occurs.
     */
    public void swapAll() throws IOException {
        // Non-IO failures are wrapped, so callers only handle IOException.
        try {
            storeMap.swapAll();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Clears the backing store unless it should be kept, and closes it.
     *
     * @param pSwapFirst if {@code true} the content is not cleared before closing.
     */
    public void clearForFinalize( boolean pSwapFirst ) {
        // With pSwapFirst true, the content is kept. In both cases the store is closed if it is a
        // PersistenceStoreMap.
        if (!pSwapFirst) {
            storeMap.clear();
        }
        // always close the instance.
        if ((Object)storeMap instanceof PersistenceStoreMap) {
            ((PersistenceStoreMap)(Object)storeMap).close();
        }
    }
}
