/*
 * Coordinates the parser threads with the one comparison thread. The parsers call setTotalPages,
 * addPage and setFinished, which update the counters under lock and wake the waiting thread.
 * runComparison waits at most POLL_INTERVAL per round and collects the differences found so far
 * from the PageDataGenerator. It sends them as PartialDiffs until both documents are done or the
 * run is stopped. Only the counters are serialized, so a restored object needs reconnect before
 * use.
 */
package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.Page;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Runs the comparison of the pages that the two {@link PDFParserTask}s read: it passes the pages to the
 * {@link PageDataGenerator} and sends the differences found to the listener as {@link PartialDiffs}, until both
 * documents are read.
 */
@InternalApi
public class ComparisonGenerator implements Serializable
{
    /**
     * How long the comparison waits for new pages before it collects the results anyway, in ms.
     */
    private static final long POLL_INTERVAL = 200;

    private transient InfoData info;

    private transient PageDataGenerator generator;

    private transient DataGeneratorListener listener;

    private transient ProgressTracker progress;

    /**
     * reconnect makes a fresh lock, since this transient field is null after deserialization.
     */
    private transient Object lock = new Object();

    /**
     * volatile so that the comparison thread sees the flag set by sendStopSignal even outside the
     * lock.
     */
    private transient volatile boolean stopped;

    private boolean firstDone;

    private boolean secondDone;

    /**
     * -1 means the page count is not known yet; setTotalPages checks both totals against 0 to tell
     * when both are known.
     */
    private int firstTotal = -1;

    private int secondTotal = -1;

    private int firstRead;

    private int secondRead;

    /**
     * Create a new comparison.
     * @param info the sources and the profile of the comparison
     * @param generator compares the pages
     * @param listener receives the results
     * @param progress receives the progress
     */
    public ComparisonGenerator( InfoData info, PageDataGenerator generator, DataGeneratorListener listener, ProgressTracker progress )
    {
        reconnect( info, generator, listener, progress );
    }

    /**
     * Connects a comparison that was restored after a pause.
     * @param info the sources and the profile of the comparison
     * @param generator compares the pages
     * @param listener receives the results
     * @param progress receives the progress
     */
    public void reconnect( InfoData info, PageDataGenerator generator, DataGeneratorListener listener, ProgressTracker progress )
    {
        this.info = info;
        this.generator = generator;
        this.listener = listener;
        this.progress = progress;
        this.lock = new Object();
        // Clearing stopped lets a restored comparison run again after an earlier stop.
        this.stopped = false;
    }

    /**
     * Sets the number of pages of a document and hands it to the filters at once, before the first page of the
     * document is filtered. When both are known, the comparison info with the page counts is sent.
     * @param first true for the first document
     * @param total the number of pages
     */
    void setTotalPages( boolean first, int total )
    {
        synchronized( lock )
        {
            if( first )
            {
                firstTotal = total;
            }
            else
            {
                secondTotal = total;
            }
            generator.setTotalPages( first ? total : -1, first ? -1 : total );
            // The info is sent whenever both totals are known, so a second call for the same
            // document sends it again.
            if( firstTotal >= 0 && secondTotal >= 0 )
            {
                progress.setTotals( firstTotal, secondTotal );
                listener.addData( new InfoData( info.getFirstFile(), info.getSecondFile(), firstTotal, secondTotal, info.getProfile() ) );
            }
        }
    }

    /**
     * Adds a read page to the comparison. This can wait until the comparison has caught up with the other document.
     * @param page the page
     * @param first true for a page of the first document
     */
    void addPage( Page page, boolean first )
    {
        // The page is queued outside the lock, so an enqueue that waits does not hold up
        // setFinished or the stop signal.
        generator.enqueuePage( page, first );
        synchronized( lock )
        {
            if( first )
            {
                firstRead++;
            }
            else
            {
                secondRead++;
            }
            // Waking runComparison lets the new page be compared without waiting out the poll
            // interval.
            lock.notifyAll();
        }
    }

    /**
     * Marks a document as read completely.
     * @param first true for the first document
     */
    void setFinished( boolean first )
    {
        synchronized( lock )
        {
            generator.setFinished( first );
            if( first )
            {
                firstDone = true;
            }
            else
            {
                secondDone = true;
            }
            lock.notifyAll();
        }
    }

    /**
     * Stops the comparison.
     */
    public void sendStopSignal()
    {
        // The flag is set before the lock is taken, so it is visible at once; notifyAll then ends
        // any pending wait.
        stopped = true;
        synchronized( lock )
        {
            lock.notifyAll();
        }
    }

    /**
     * Compares the pages until both documents are read and sends the differences to the listener. This blocks until
     * the comparison is finished.
     * @throws InterruptedException if the thread is interrupted
     * @throws CancellationException if the comparison was stopped
     */
    public void runComparison() throws InterruptedException
    {
        while( true )
        {
            boolean finish;
            synchronized( lock )
            {
                // Once stopped or done there is no wait, so the last round runs at once. Otherwise
                // the timed wait returns after POLL_INTERVAL at the latest, even without a notify.
                if( !stopped && !( firstDone && secondDone ) )
                {
                    lock.wait( POLL_INTERVAL );
                }
                // finish is read under the lock, together with the done flags set by setFinished.
                finish = firstDone && secondDone;
            }
            if( stopped || Thread.currentThread().isInterrupted() )
            {
                // The state of the generator is cleared before the unchecked CancellationException
                // leaves the loop.
                generator.clearState();
                throw new CancellationException( "The comparison was stopped" );
            }
            List<CompareDiffGroup> groups = generator.collectResults( finish );
            if( finish )
            {
                // E.g. a page limit of 5 on a 10-page first document gives firstRead 5 against
                // firstTotal 10, so the info is sent again with the counts actually read.
                if( firstRead != firstTotal || secondRead != secondTotal )
                {
                    // the page ranges or limits of the sources can read fewer pages than the documents have
                    listener.addData( new InfoData( info.getFirstFile(), info.getSecondFile(), firstRead, secondRead, info.getProfile() ) );
                }
                // The last PartialDiffs is sent even when empty, marked as final, and then the
                // loop ends.
                listener.addData( new PartialDiffs( groups, true ) );
                return;
            }
            if( !groups.isEmpty() )
            {
                listener.addData( new PartialDiffs( groups, false ) );
            }
        }
    }
}
