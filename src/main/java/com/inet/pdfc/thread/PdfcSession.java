package com.inet.pdfc.thread;

import com.inet.annotations.InternalApi;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.id.GUID;
import com.inet.logging.LogId;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.DocumentCacheWithImageReuse;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * A session object holding one document. Currently only the image cache so numerous conversions can re-use scaled images.
 */
@InternalApi
public class PdfcSession extends BaseRunnableSession {

  public static final String KEY_LANGUAGE_FIRST = "document.first.language";

  public static final String KEY_LANGUAGE_SECOND = "document.second.language";

  /**
   * Tesseract specific language name
   */
  public static final String KEY_LANGUAGE_FIRST_OCR = "document.first.tess";

  /**
   * Tesseract specific language name
   */
  public static final String KEY_LANGUAGE_SECOND_OCR = "document.second.tess";

  public static final String KEY_OCR_IN_USE = "ocr.active";

  // Load the session font cache class early. If that fails it is simply not used.
  static {
    // Instantiating the font cache here forces its class to load when this class does. Throwable
    // is caught so that a missing or failing font cache class never stops this class from
    // initializing.
    try {
      new SessionFontFactoryCache();
    } catch (Throwable e) {
      // ok, not used. Then nothing to do.
    }
  }

  /**
   * The store map of this session, lazy created from the {@link #storeMapProvider}.
   */
  private PdfcRenderCache storeMap;

  private Properties sessionProperties;

  private boolean fontCacheStarted = false;

  private Supplier<PdfcRenderCache> storeMapProvider;

  /**
   * The CPU time of the threads while this session was set to them, in nanoseconds.
   */
  private final AtomicLong consumedCpuTime = new AtomicLong();

  /**
   * The CPU time of the current thread when this session was set to it.
   */
  private final ThreadLocal<Long> cpuTimeAtStart = new ThreadLocal<>();

  /**
   * Create a session object with the given store map supplier.
   */
  private PdfcSession( Supplier<PdfcRenderCache> storeMapProvider, final GUID userAccount ) {
    this.storeMapProvider = storeMapProvider;
  }

  /**
   * Create a session object with the given store map supplier.
   */
  private PdfcSession( Supplier<PdfcRenderCache> storeMapProvider ) {
    this.storeMapProvider = storeMapProvider;
  }

  /**
   * Create a session with existing storeMap.
   * 
   * @param storeMap
   *          with which the session should be created
   */
  public static PdfcSession createSession( final PdfcRenderCache storeMap ) {
    return createSession( () -> storeMap );
  }

  /**
   * Lazy way to create an session, the given {@link #storeMapProvider} will invoked for first exact one call of the {@link #getStoreMap()}
   * method by any thread.
   * 
   * @param storeMapProvider
   *          used to create the store map
   * @return the session
   */
  public static PdfcSession createSession( Supplier<PdfcRenderCache> storeMapProvider ) {
    // When the thread already runs a PdfcSession, the Log-ID is cleared only while the new session
    // is built. The finally block restores it, even if construction throws, so the caller keeps
    // its own ID.
    if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession ) {
      // a new session for a thread with an existing session; the Log-ID is reset while creating it
      PDFCCore.LOGGER_CORE.debug( "Created new session object in thread with existing session." );
      String id = LogId.getID();
      try {
        LogId.reset();
        return new PdfcSession( storeMapProvider, UserManager.getInstance().getCurrentUserAccountID() );
      } finally {
        LogId.setID( id );
      }
    }
    return new PdfcSession( storeMapProvider );
  }

  /**
   * @return the PDFC session. If missing an exception will be thrown
   */
  public static PdfcSession getSession() {
    if( hasSession() ) {
      return (PdfcSession)SessionLocator.getCurrent();
    } else {
      throw new IllegalStateException( "Missing session in current thread" );
    }
  }

  @Override
  public void setThreadLocal() {
    super.setThreadLocal();
    long cpuTime = getThreadCpuTime();
    if( cpuTime >= 0 ) {
      cpuTimeAtStart.set( cpuTime );
    }
    // The font cache is started only on the first setThreadLocal of this session. Later installs,
    // on any thread, reuse it.
    if( !fontCacheStarted ) {
      SessionFontFactoryCache.startForCurrentSession();
      fontCacheStarted = true;
    }
  }

  @Override
  public void resetThreadLocal() {
    Long start = cpuTimeAtStart.get();
    long cpuTime = getThreadCpuTime();
    if( start != null && cpuTime >= 0 ) {
      consumedCpuTime.addAndGet( cpuTime - start );
    }
    cpuTimeAtStart.remove();
    super.resetThreadLocal();
  }

  /**
   * @return the CPU time of the current thread in nanoseconds, -1 if it is not measured
   */
  private static long getThreadCpuTime() {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    return bean.isCurrentThreadCpuTimeSupported() ? bean.getCurrentThreadCpuTime() : -1;
  }

  /**
   * @return the CPU time that threads consumed while this session was set to them, in nanoseconds
   */
  public long getConsumedCpuTime() {
    Long start = cpuTimeAtStart.get();
    long cpuTime = getThreadCpuTime();
    return consumedCpuTime.get() + (start != null && cpuTime >= 0 ? cpuTime - start : 0);
  }

  /**
   * @return the cache of the document of the current scope, see {@link PdfcRenderCache#get()}
   */
  public DocumentCache getDocumentCache() {
    return getStoreMap().get();
  }

  /**
   * @param first true for the first document
   * @return the cache of the document
   */
  public DocumentCache getDocumentCache( boolean first ) {
    return getStoreMap().get( first );
  }

  /**
   * Set the document that the current thread works on, until the scope is closed.
   *
   * @param first true for the first document
   * @return the scope, to close
   */
  public DocumentScope createScope( boolean first ) {
    return new DocumentScope( getStoreMap(), first );
  }

  /**
   * Set the document that the current thread works on, with a temporary cache of it, until the scope is closed.
   *
   * @param first true for the first document
   * @return the scope, to close
   */
  public TempDocumentScope createTempScope( boolean first ) {
    return new TempDocumentScope( getStoreMap(), first );
  }

  /**
   * The document that the current thread works on, e.g. while it reads the document.
   */
  public static class DocumentScope implements AutoCloseable {

    private final PdfcRenderCache storeMap;

    private final Boolean previous;

    private DocumentScope( PdfcRenderCache storeMap, boolean first ) {
      this.storeMap = storeMap;
      this.previous = storeMap.setScope( first );
    }

    /**
     * Returns to the document of the scope before.
     */
    @Override
    public void close() {
      storeMap.setScope( previous );
    }
  }

  /**
   * A scope with a temporary cache of the document.
   */
  public static class TempDocumentScope extends DocumentScope {

    private final DocumentCacheWithImageReuse cache;

    private TempDocumentScope( PdfcRenderCache storeMap, boolean first ) {
      super( storeMap, first );
      cache = new DocumentCacheWithImageReuse( storeMap.get( first ) );
    }

    /**
     * @return the temporary cache of the document
     */
    public DocumentCacheWithImageReuse getCache() {
      return cache;
    }
  }

  /**
   * @return true if an PDFC #getSession() is stored in current thread.
   */
  public static boolean hasSession() {
    return SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession;
  }

  /**
   * @return pdfc store map, lazy loaded from the map provider. If no map is set and no provider was created an exception will be thrown.
   */
  public PdfcRenderCache getStoreMap() {
    // The null check is repeated inside the lock so that concurrent first callers invoke the
    // provider only once. If the provider returns null, the field stays null and the provider is
    // asked again on the next call.
    if( storeMap == null ) {
      synchronized( this ) {
        if( storeMap == null ) {
          this.storeMap = storeMapProvider.get();
        }
      }
    }
    return storeMap;
  }

  /**
   * Hard replace of the field {@link #storeMap}
   * 
   * @param storeMap
   *          new map
   */
  public void replaceStoreMap( PdfcRenderCache storeMap ) {
    // This bypasses the provider. If null is passed, the next getStoreMap call asks the provider
    // again.
    this.storeMap = storeMap;
  }

  @Override
  public String toString() {
    // Uses identity, not the store map, so two sessions that are equal still print differently.
    return "PDFC Session #" + System.identityHashCode( this );
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    PdfcSession other = (PdfcSession)obj;
    // Equality depends only on the identity of the loaded store map. Two sessions whose maps are
    // not loaded yet compare equal.
    return storeMap == null ? other.storeMap == null : other.storeMap == storeMap;
  }

  /**
   * @return the total amount of memory, the caches in this session might use
   */
  public long memorySize() {
    // These size queries never trigger lazy loading; they report 0 until getStoreMap has run.
    return storeMap != null ? storeMap.getMemorySize() : 0;
  }

  /**
   * @return the total amount of memory moved to swap yet, the caches in this session might use
   */
  public long swapSize() {
    return storeMap != null ? storeMap.getSwapSize() : 0;
  }

  /**
   * @return the number of object handles in the cache of this session
   */
  public long objectHandles() {
    return storeMap != null ? storeMap.size() : 0;
  }

  /**
   * @return properties, that can used to store temporary information such as GUIDs and in changes for the session
   */
  public Properties getSessionProperties() {
    if( sessionProperties == null ) {
      sessionProperties = new Properties();
    }
    return sessionProperties;
  }

  /**
   * Overwrites all existing properties
   * 
   * @param sessionProperties
   *          to set
   */
  public void setSessionProperties( Properties sessionProperties ) {
    // Null is replaced by an empty Properties so getSessionProperties never returns null.
    this.sessionProperties = sessionProperties != null ? sessionProperties : new Properties();
  }

  /**
   * Cleanup all initialized factories for this session.
   */
  public void cleanUp() {
    // The font cache is cleaned up for the current session, so this session is installed for the
    // call and the previous one reinstalled afterwards. If no session existed, a new
    // BaseRunnableSession is created and installed when done.
    RunnableSession orgSession = SessionLocator.exists() ? SessionLocator.getCurrent() : new BaseRunnableSession();
    if( orgSession != this ) {
      setThreadLocal();
    }
    try {
      SessionFontFactoryCache.cleanupForCurrentSession();
    } finally {
      if( orgSession != this ) {
        resetThreadLocal(); // It's allowed to set the threadlocal for null, as long as finally sets back a valid state
        if( orgSession != null ) {
          orgSession.setThreadLocal();
        }
      }
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() throws Throwable {
    // Runs on the finalizer thread, which therefore briefly gets this session as its thread-local.
    cleanUp();
  }

  /**
   * Looks for a PdfcSession in the current threads runnable session, and returns a store map if available
   * 
   * @return the store map, or null if none is used
   */
  public static SerializableImageCache getStoreMapFromSession() {
    // Unlike getSession, this returns null instead of throwing, but it does trigger lazy loading
    // of the store map.
    if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession ) {
      return ((PdfcSession)SessionLocator.getCurrent()).getStoreMap();
    }
    return null;
  }
}
