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

/**
 * Handles locking of server and cloud locks considering parallelism of cloud nodes
 *
 */
class ComparePersistenceLocks
{
    /**
     * Only set while queued (pre lock held, no write lock). Every path through waitForWriteLock
     * clears it again.
     */
    private boolean cancelRequested = false;

    private CoreComparePersistence persistence;

    private String persistenceKey;

    private ServerLock preLock;

    private ServerLock writeLock;

    /**
     * Holds the "_DOC" lock for as long as at least one observer is registered.
     */
    private ServerLock observerLock;

    private int observerCount;

    public ComparePersistenceLocks( CoreComparePersistence coreComparePersistence )
    {
        this.persistence = coreComparePersistence;
        this.persistenceKey = coreComparePersistence.getGUID().toString();
    }

    /**
     * lock for queueing the compare
     * 
     * @return true if queueing is allowed
     */
    public synchronized boolean tryAcquireFinalLock()
    {
        // A pending cancel drops both locks first, so a new pre lock can be taken.
        if( cancelRequested )
        {
            releaseWriteLock();
            releasePreLock();
        }
        // Succeeds only with no pre lock, no write lock and no registered observers. The pre lock
        // then marks the compare as queued.
        return preLock == null && writeLock == null && observerCount <= 0 && tryAcquirePreLock();
    }


    /**
     * Request the write lock for the persistence. Waits for the write lock if queued.
     * 
     * @return false if the queue was canceled. True if we got the write lock
     */
    public synchronized boolean waitForWriteLock()
    {
        // Only a queued compare waits. Any other state returns false right away.
        if( preLock != null && writeLock == null )
        {
            boolean queueChunkSent = false;
            try
            {
                // tryWriteLock does not block, so this polls. The QUEUED progress is sent only
                // once, however long the wait.
                while( !cancelRequested && !tryLockWrite() )
                {
                    if( !queueChunkSent )
                    {
                        queueChunkSent = true;
                        dispatchChunk( new ProgressState( State.QUEUED ) );
                    }
                    // wait releases this monitor, so requestCancel can set the flag while this
                    // thread waits. It is checked again after each wake-up.
                    wait( 1000 );

                    if( cancelRequested )
                    {
                        break;
                    }
                }
            }
            catch( InterruptedException e )
            {
                // Interruption gives up the queue position. Any write lock taken is kept.
                releasePreLock();
                return false;
            }
            // On cancel the write lock is released if it was taken. The pre lock stays held until
            // releaseLocks or reset.
            if( cancelRequested )
            {
                dispatchChunk( new ProgressState( State.CANCELED ) );
                releaseWriteLock();
                cancelRequested = false;
                return false;
            }

            cancelRequested = false;
            return true;
        }
        // no pre lock or write lock already acquired
        return false;

    }

    /**
     * dispatches this progress to the persistence and all the observer
     * 
     * @param chunk the chunk to send
     */
    private void dispatchChunk( Chunk chunk )
    {
        try
        {
            // persist the chunk to the CompareState
            persistence.handleChunk( chunk );
            // create it again to get the persisted CompareState
            chunk = persistence.getCompareState().toChunk();
        }
        catch( IOException ex )
        {
            PDFCCore.LOGGER_CORE.warn( ex );
        }
        finally
        {
            // This runs even if persisting failed, and then sends the original chunk. Chunks that
            // are not errors must be ProgressState, or the cast throws.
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
     * Request a read lock for the server files
     * 
     * @return the lock
     * @throws IllegalStateException if the read lock could not be acquired because a comparison is about to start
     */
    public synchronized ServerLock acquireObserverLock()
    {
        // A null read lock is turned into an exception, so callers never get a null lock.
        ServerLock newLock = acquireReadLock();
        if( newLock == null )
        {
            throw new IllegalStateException( "Cannot start a new observer since a comparison is about to start" );
        }
        return newLock;
    }

    /**
     * release the pre lock and the write lock
     */
    public synchronized void releaseLocks()
    {
        releasePreLock();
        releaseWriteLock();
    }

    /**
     * Causes the next call to {@link #waitForWriteLock()} to return false.
     * 
     * @see #waitForWriteLock()
     */
    public synchronized void requestCancel()
    {
        // Ignored unless the compare is still waiting for its write lock.
        if( preLock != null && writeLock == null )
        {
            cancelRequested = true;
        }
    }

    /**
     * Reset clears all locks leading to a fresh state. This should only be called if the ComparePersistence that owns
     * this locks is returned to the state "candidate".
     */
    public synchronized void reset()
    {
        releasePreLock();
        releaseWriteLock();
    }

    /**
     * Tries to register a new observer while the compare is not running.
     * 
     * @return true if the observer was successfully added. False if locking would be necessary which indicates that a
     *         compare thread is currently trying to start.
     */
    public synchronized boolean tryRegisterObserver()
    {
        // Observers can join only while no compare holds or waits for a lock.
        if( writeLock == null && preLock == null )
        {
            if( tryAcquireObserverLock() )
            {
                observerCount++;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Unregister an active observer. Releases the lock if this was the last observer.
     */
    public synchronized void unregisterObserver()
    {
        // Unbalanced calls drive the count below zero. The observer lock is then released, and
        // tryAcquireFinalLock still treats the count as no observers.
        observerCount--;
        if( observerCount <= 0 )
        {
            releaseObserverLock();
        }
    }

    /**
     * Tries to lock the write lock for the persistence without waiting. If it fails then ignore it
     * 
     * @return true, if the write lock could be acquired
     */
    private synchronized boolean tryLockWrite()
    {
        // Returns false when the lock is already held, so waitForWriteLock never takes a second
        // one.
        if( writeLock != null )
        {
            return false;
        }
        writeLock = Persistence.getInstance().tryWriteLock( persistenceKey );
        return writeLock != null;
    }

    /**
     * releases the write lock
     */
    private synchronized void releaseWriteLock()
    {
        if( writeLock != null )
        {
            writeLock.close();
        }
        writeLock = null;
    }

    /**
     * release the preLock and clear a pending cancel request with it
     */
    private synchronized void releasePreLock()
    {
        if( preLock != null )
        {
            preLock.close();
        }
        preLock = null;
        cancelRequested = false;
    }

    /**
     * Request the preLock while holding the document lock.
     * 
     * @return true if lock was aquired
     */
    private synchronized boolean tryAcquirePreLock()
    {
        if( preLock != null )
        {
            // we already own the lock:
            return false;
        }
        // The "_DOC" lock is held only while taking the pre lock and is closed right after. This
        // fails while observers hold "_DOC", so a compare cannot queue under them.
        try (ServerLock docLock = Persistence.getInstance().tryWriteLock( persistenceKey + "_DOC" ))
        {
            if( docLock == null )
            {
                return false;
            }
            preLock = Persistence.getInstance().tryWriteLock( persistenceKey + "_PRE" );
        }
        return preLock != null;
    }

    /**
     * Release the lock on the files held for the observers
     */
    private synchronized void releaseObserverLock()
    {
        if( observerLock != null )
        {
            try
            {
                observerLock.close();
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        observerLock = null;
    }

    /**
     * acquire the document lock for the observers
     * @return true if you already have the lock or aquired the lock
     */
    private synchronized boolean tryAcquireObserverLock()
    {
        if( observerLock != null )
        {
            return true;
        }
        // Taking and dropping the pre lock proves no compare is queued. Only then is "_DOC" taken
        // for the observers.
        if( tryAcquirePreLock() )
        {
            releasePreLock();
            observerLock = Persistence.getInstance().tryWriteLock( persistenceKey + "_DOC" );
            return observerLock != null;
        }
        return false;
    }

    private synchronized ServerLock acquireReadLock()
    {
        return Persistence.getInstance().tryReadLock( persistenceKey );
    }
}
