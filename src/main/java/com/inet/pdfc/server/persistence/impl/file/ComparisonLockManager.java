/*
 * Coordinates the cluster-wide locks for one comparison, all named from its GUID. "_PRE" marks
 * preparation, the bare GUID is the run lock, "_DOC" is held while consumers use the documents,
 * and "_SER" guards serialization. A comparison calls tryBeginPreparation, then
 * awaitComparisonStart, which polls for the run lock and can be cancelled, and later releases its
 * locks through releasePreparation, releaseSerialLock or resetState. Consumers share the "_DOC"
 * lock through tryAddConsumer and removeConsumer, and startConsumer hands out a read lock on the
 * run name. All state changes synchronize on this instance.
 */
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

class ComparisonLockManager
{

    private ServerLock prepareLock;

    private ServerLock runLock;

    private ServerLock consumerLock;

    private ServerLock serialLock;

    private String lockPrefix;

    private boolean cancelled = false;

    private int consumers;

    private CoreComparePersistence owner;

    public ComparisonLockManager( CoreComparePersistence owner )
    {
        this.owner = owner;
        lockPrefix = owner.getGUID().toString();
    }

    /**
     * A cancel left over from an earlier wait first drops that wait's locks. Preparation is
     * refused while this node already prepares or runs, while consumers are active, or while
     * another holder blocks the locks.
     */
    public synchronized boolean tryBeginPreparation()
    {
        if( cancelled )
        {
            releaseRunLock();
            releasePrepareLock();
            cancelled = false;
        }
        if( ( this.prepareLock != null ) || ( runLock != null ) || ( consumers > 0 ) || !tryAcquirePrepareLock() )
        {
            return false;
        }
        return true;
    }

    /**
     * Waits until the comparison lock can be acquired, unless the preparation is cancelled.
     *
     * @return true if the comparison lock and the serialization lock were acquired, false if not prepared,
     *         interrupted, cancelled or the serialization lock is not available
     */
    public synchronized boolean awaitComparisonStart()
    {
        // Only a prepared comparison that is not yet running may wait.
        if( prepareLock == null || runLock != null )
        {
            return false;
        }
        boolean queuedNotified = false;
        try
        {
            while( !cancelled )
            {
                if( tryRunLock() )
                {
                    break;
                }
                // let other node know about our waiting state
                if( !queuedNotified )
                {
                    // The QUEUED state is sent only once per wait, not on every poll.
                    dispatchChunk( new ProgressState( State.QUEUED ) );
                    queuedNotified = true;
                }
                // The timed wait releases this object's monitor so requestCancel can set the flag;
                // the loop checks again after at most about a second.
                wait( 1000 );
            }
        }
        catch( InterruptedException e )
        {
            releasePrepareLock();
            return false;
        }
        if( cancelled )
        {
            dispatchChunk( new ProgressState( State.CANCELED ) );
            releaseRunLock();
            cancelled = false;
            return false;
        }
        cancelled = false;
        // Getting the run lock is not enough; the result also depends on getting the serialization
        // lock.
        return tryAcquireSerialLock();
    }

    /**
     * Merges the chunk into the owner's state and sends the combined state instead. If that update
     * fails with IOException, the original chunk is sent, and the finally block makes sure
     * observers are notified either way. Error chunks go out as ERROR and all others as PROGRESS.
     */
    private void dispatchChunk( Chunk chunk )
    {
        try
        {
            try
            {
                owner.updateFromChunk( chunk );
                chunk = owner.getCompareState().toChunk();
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_CORE.warn( e );
            }
        }
        finally
        {
            if( chunk.getType() == Chunk.ChunkType.error )
            {
                owner.notifyEvent( PersistenceObserver.EventType.ERROR, (ErrorData)chunk );
            }
            else
            {
                owner.notifyEvent( PersistenceObserver.EventType.PROGRESS, (ProgressState)chunk );
            }
        }
    }

    /**
     * When this node holds no serial lock, "_SER" is only probed and released at once, to confirm
     * no other node is serializing. The read lock on the run name fails while a run holds it for
     * writing, and the caller must close the returned lock.
     */
    public synchronized ServerLock startConsumer()
    {
        if( serialLock == null )
        {
            try (ServerLock lock = Persistence.getInstance().tryWriteLock( lockPrefix + "_SER" ))
            {
                if( lock == null )
                {
                    throw new IllegalStateException(
                        "Cannot start a new consumer since a comparison is running on another node" );
                }
            }
        }
        ServerLock readLock = tryReadComparisonLock();
        if( readLock == null )
        {
            throw new IllegalStateException( "Cannot start a new consumer since a comparison is about to start" );
        }
        return readLock;
    }

    public synchronized void releasePreparation()
    {
        releasePrepareLock();
        releaseRunLock();
    }

    public synchronized void releaseSerialLock()
    {
        closeSerialLock();
    }

    /**
     * Only takes effect while waiting for the run lock, that is, prepared but not yet running.
     */
    public synchronized void requestCancel()
    {
        if( prepareLock != null && runLock == null )
        {
            cancelled = true;
        }
    }

    public synchronized void resetState()
    {
        releasePrepareLock();
        releaseRunLock();
        closeSerialLock();
        cancelled = false;
    }

    /**
     * The first consumer takes "_DOC" and later ones reuse it, counted by consumers.
     */
    public synchronized boolean tryAddConsumer()
    {
        if( runLock != null || prepareLock != null )
        {
            return false;
        }
        if( !tryAcquireConsumerLock() )
        {
            return false;
        }
        consumers++;
        return true;
    }

    /**
     * The lock is released once the count reaches zero or below.
     */
    public synchronized void removeConsumer()
    {
        consumers--;
        if( consumers <= 0 )
        {
            releaseConsumerLock();
        }
    }

    private synchronized boolean tryRunLock()
    {
        if( runLock != null )
        {
            return false;
        }
        runLock = Persistence.getInstance().tryWriteLock( lockPrefix );
        return runLock != null;
    }

    private synchronized void releaseRunLock()
    {
        if( runLock != null )
        {
            runLock.close();
        }
        runLock = null;
    }

    private synchronized void releasePrepareLock()
    {
        if( prepareLock != null )
        {
            prepareLock.close();
        }
        prepareLock = null;
    }

    private synchronized void closeSerialLock()
    {
        if( serialLock != null )
        {
            serialLock.close();
        }
        serialLock = null;
    }

    /**
     * "_DOC" is only probed and closed again to confirm no consumer holds it; then "_PRE" is taken
     * and kept.
     */
    private synchronized boolean tryAcquirePrepareLock()
    {
        if( this.prepareLock != null )
        {
            return false;
        }
        try (ServerLock lock = Persistence.getInstance().tryWriteLock( lockPrefix + "_DOC" ))
        {
            if( lock == null )
            {
                return false;
            }
            prepareLock = Persistence.getInstance().tryWriteLock( lockPrefix + "_PRE" );
        }
        return prepareLock != null;
    }

    private synchronized boolean tryAcquireSerialLock()
    {
        if( serialLock != null )
        {
            return true;
        }
        ServerLock lock = Persistence.getInstance().tryWriteLock( lockPrefix + "_SER" );
        if( lock == null )
        {
            return false;
        }
        serialLock = lock;
        return true;
    }

    private synchronized void releaseConsumerLock()
    {
        if( consumerLock != null )
        {
            try
            {
                consumerLock.close();
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        consumerLock = null;
    }

    private synchronized boolean tryAcquireConsumerLock()
    {
        if( consumerLock != null )
        {
            return true;
        }
        // Succeeds only if preparation is possible right now. The "_PRE" lock taken by the check
        // is dropped at once, and "_DOC" is then taken for real; if another holder takes it in
        // between, the result is false.
        if( tryAcquirePrepareLock() )
        {
            releasePrepareLock();
            consumerLock = Persistence.getInstance().tryWriteLock( lockPrefix + "_DOC" );
            return consumerLock != null;
        }
        return false;
    }

    private synchronized ServerLock tryReadComparisonLock()
    {
        return Persistence.getInstance().tryReadLock( lockPrefix );
    }

}
