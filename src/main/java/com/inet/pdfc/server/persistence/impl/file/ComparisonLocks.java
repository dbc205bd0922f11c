package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.persistence.Persistence;
import com.inet.thread.ServerLock;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Collection of locks for a comparison.
 */
class ComparisonLocks {

    /**
     * Each ServerLock is keyed on guidString plus a suffix: none for comparison, "_DOC", "_PRE"
     * and "_SER". Other nodes see the same keys.
     */
    private ServerLock documentLock;

    private ServerLock preparationLock;

    private ServerLock comparisonLock;

    private ServerLock serializationLock;

    private CoreComparePersistence persistence;

    /**
     * Set only while a preparation is held without a comparison lock. awaitStart and tryStart act
     * on it; awaitStart and the release of the preparation lock clear it.
     */
    private boolean cancelRequested = false;

    @Nonnull
    private String guidString;

    /**
     * Number of successful tryAcquireUse calls not yet matched by releaseUse. While it is
     * positive, tryStart refuses to start.
     */
    private int consumerCount;

    /**
     * @param persistence the persistence
     */
    public ComparisonLocks( CoreComparePersistence persistence )
    {
        this.persistence = persistence;
        this.guidString = persistence.getGUID().toString();
    }

    /**
     * Server call: Tries to acquire a preparation lock without waiting for a comparison.
     *
     * @return true if successful
     */
    public synchronized boolean tryStart()
    {
        // A cancel that no awaitStart consumed leaves the preparation lock held, so it is dropped
        // here before trying again.
        if( cancelRequested )
        {
            // release all remaining locks to clean up
            releaseComparisonLock();
            releaseDocumentLockInternal();
        }
        // A start is only allowed when this instance holds no preparation or comparison lock and
        // no consumer uses the documents.
        if( preparationLock == null && comparisonLock == null && consumerCount <= 0 )
        {
            if( tryLockPreparation() )
            {
                persistence.getPreviewManager().pausePageCaching();
                return true;
            }
        }
        return false;
    }

    /**
     * Server call: Tries to wait for a running preparation and acquire a lock to run the actual comparison and
     * acquire a lock for output serialization.
     *
     * @return true if successful
     */
    public synchronized boolean awaitStart()
    {
        // Only meaningful after tryStart succeeded. A second call while the comparison lock is
        // held returns false.
        if( preparationLock != null && comparisonLock == null )
        {
            boolean queuedSent = false;
            try
            {
                // Polls once per second. wait releases the monitor so requestCancel can set the
                // flag in between.
                while( !cancelRequested )
                {
                    if( tryLockComparison() )
                    {
                        break;
                    }
                    // QUEUED is reported once per wait, not on every poll.
                    if( !queuedSent )
                    {
                        dispatchChunk( new ProgressState( State.QUEUED ) );
                        queuedSent = true;
                    }
                    wait( 1000 );
                }
            }
            catch( InterruptedException e )
            {
                // On interrupt the preparation lock is released. No comparison lock has been taken
                // at this point.
                releaseDocumentLockInternal();
                return false;
            }
            // The preparation lock stays held here. The next tryStart releases it.
            if( cancelRequested )
            {
                dispatchChunk( new ProgressState( State.CANCELED ) );
                releaseComparisonLock();
                cancelRequested = false;
                return false;
            }
            cancelRequested = false;
            // The comparison lock stays held even if the serialization lock cannot be taken.
            return tryLockSerialization();
        }
        return false;
    }

    /**
     * Persists the chunk state first. Observers then get the stored compare state, or the original
     * chunk if persisting failed.
     */
    private void dispatchChunk( Chunk chunk )
    {
        try
        {
            persistence.handleChunkState( chunk );
            chunk = persistence.getCompareState().toChunk();
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.warn( e );
        }
        finally
        {
            // Runs even on IOException. Anything that is not an error chunk is cast to
            // ProgressState.
            if( chunk.getType() == Chunk.ChunkType.error )
            {
                persistence.fireEvent( PersistenceObserver.EventType.ERROR, (ErrorData)chunk );
            }
            else
            {
                persistence.fireEvent( PersistenceObserver.EventType.PROGRESS, (ProgressState)chunk );
            }
        }
    }

    /**
     * Server call: Tries to acquire a consumer lock during a running comparison. The lock - if acquired - should be
     * closed by the caller.
     *
     * @return the acquired lock if successful
     */
    public synchronized ServerLock acquireConsumerLock()
    {
        // Without our own serialization lock, a free "_SER" key is probed. The probe lock closes
        // at once, so nothing stays held.
        if( serializationLock == null )
        {
            try (ServerLock lock = Persistence.getInstance().tryWriteLock( guidString + "_SER" ))
            {
                if( lock == null )
                {
                    throw new IllegalStateException( "Cannot start a new consumer since a comparison is running on another node" );
                }
            }
        }
        // The read lock fails while any node holds the comparison write lock. The caller owns and
        // must close the returned lock.
        ServerLock lock = tryReadLockComparison();
        if( lock == null )
        {
            throw new IllegalStateException( "Cannot start a new consumer since a comparison is about to start" );
        }
        return lock;
    }

    /**
     * Clean up failed comparisons.
     */
    public synchronized void abort()
    {
        releaseDocumentLockInternal();
        releaseComparisonLock();
        persistence.getPreviewManager().resumePageCaching();
    }

    /**
     * Unlock the serialization lock that was held and cleanup.
     */
    public synchronized void unlockSerialization()
    {
        releaseSerializationLock();
    }

    /**
     * Cancel a future awaitStart
     */
    public synchronized void requestCancel()
    {
        if( preparationLock != null && comparisonLock == null )
        {
            cancelRequested = true;
        }
    }

    /**
     * Release all locks.
     */
    public synchronized void reset()
    {
        releaseDocumentLockInternal();
        releaseComparisonLock();
        releaseSerializationLock();
        persistence.getPreviewManager().resumePageCaching();
    }

    /**
     * Acquires a lock to let files be locked in the document lock
     *
     * @return true if locked successfully
     */
    public synchronized boolean tryAcquireUse()
    {
        // try to acquire the optional document lock.
        if( comparisonLock != null || preparationLock != null )
        {
            // any comparison lock should override document lock
            return false;
        }
        // consumerCount only grows on success, so each true result needs exactly one releaseUse.
        if( tryLockDocument() )
        {
            consumerCount++;
            return true;
        }
        return false;
    }

    /**
     * Release an file use lock
     */
    public synchronized void releaseUse()
    {
        consumerCount--;
        // The document lock is shared by all consumers and is only dropped when the last one
        // leaves.
        if( consumerCount <= 0 )
        {
            releaseDocumentLock();
        }
    }

    /**
     * Internal: Tries to acquire a comparison lock during a running preparation.
     *
     * @return true if successful
     */
    private synchronized boolean tryLockComparison()
    {
        if( comparisonLock != null )
        {
            return false;
        }

        comparisonLock = Persistence.getInstance().tryWriteLock( guidString );
        return comparisonLock != null;
    }

    /**
     * Internal: Releases the comparison lock.
     */
    private synchronized void releaseComparisonLock()
    {
        if( comparisonLock != null )
        {
            comparisonLock.close();
        }
        comparisonLock = null;
    }

    /**
     * Releases preparationLock, not documentLock, and clears a pending cancel request with it.
     */
    private synchronized void releaseDocumentLockInternal()
    {
        if( preparationLock != null )
        {
            preparationLock.close();
        }
        preparationLock = null;
        cancelRequested = false;
    }

    /**
     * Internal: Releases the serialization lock.
     */
    private synchronized void releaseSerializationLock()
    {
        if( serializationLock != null )
        {
            serializationLock.close();
        }
        serializationLock = null;
    }

    /**
     * Internal: Acquire a prepare-only lock to read from all files that are input in this comparison. CAUTION: Tries to
     * lock the document lock, but won't obtain the document lock automatically to be able to start an exclusive
     * operation after the preparation would start.
     *
     * @return true if successfully acquired.
     */
    private synchronized boolean tryLockPreparation()
    {
        if( preparationLock != null )
        {
            // already locked
            return false;
        }
        // test if document-lock is available.
        try (ServerLock lock = Persistence.getInstance().tryWriteLock( guidString + "_DOC" ))
        {
            if( lock == null )
            {
                // already locked
                return false;
            }
            // document lock is available, lock the preparation
            preparationLock = Persistence.getInstance().tryWriteLock( guidString + "_PRE" );
        }
        return preparationLock != null;
    }

    /**
     * Internal: Tries to acquire the serialization lock after preparation is complete.
     *
     * @return true if successful
     */
    private synchronized boolean tryLockSerialization()
    {
        if( serializationLock != null )
        {
            return true;
        }
        ServerLock lock = Persistence.getInstance().tryWriteLock( guidString + "_SER" );
        if( lock == null )
        {
            return false;
        }
        serializationLock = lock;
        return true;
    }

    /**
     * Release the document file lock.
     */
    private synchronized void releaseDocumentLock()
    {
        if( documentLock != null )
        {
            try
            {
                documentLock.close();
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        documentLock = null;
    }

    /**
     * Lock a lock to access input files of this comparison.
     *
     * @return true if successful
     */
    private synchronized boolean tryLockDocument()
    {
        // Already held by an earlier consumer: reentrant for later consumers.
        if( documentLock != null )
        {
            return true;
        }
        // Taking the preparation lock proves no preparation runs. It is released again before
        // "_DOC" is taken.
        if( tryLockPreparation() )
        {
            releaseDocumentLockInternal();
            documentLock = Persistence.getInstance().tryWriteLock( guidString + "_DOC" );
            return documentLock != null;
        }
        return false;
    }

    private synchronized ServerLock tryReadLockComparison()
    {
        return Persistence.getInstance().tryReadLock( guidString );
    }
}
