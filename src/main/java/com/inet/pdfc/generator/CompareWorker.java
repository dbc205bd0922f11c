/*
 * Runs the compare loop on its own thread while two reader threads feed pages in through addPage
 * and report the end of each file through finish. Before each page, readers call awaitReader,
 * which holds them while the comparer still has pending pages. The loop wakes them through
 * readLock and meanwhile flushes finished results to the listener as ModelListData. firstDone and
 * secondDone are set under lock. An error in call() releases waiting readers with an
 * InterruptedException.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.message.ModelListData;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.sun.pdfview.PDFPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The worker that starts the compare of the pages. The comparer waits until new pages are
 * put via {@link #addPage(PDFPage, boolean)}.
 */
public class CompareWorker implements Callable<Void> {
    public static final boolean DEBUG = false;

    private boolean firstDone;
    private boolean secondDone;
    private PageComparer<PDFPage> comparer;
    private Object readLock = new Object();
    private boolean error;
    private DataGeneratorListener listener;
    private Object lock = new Object();

    /**
     * Ctor
     * 
     * @param config the configuration
     * @param comparer comparer to use
     * @param listener listener for MessageData.
     * @param imageCache - cache with rendered images.
     */
    public CompareWorker( IConfiguration config, PageComparer<PDFPage> comparer, DataGeneratorListener listener, RenderCache imageCache ) {
        this.comparer = comparer;
        this.listener = listener;
    }

    /**
     * Waits on lock only while neither file has finished and nothing is pending; addPage and
     * finish notify it. An interrupt returns at once, skipping the final flush.
     */
    private void runLoop() {
        while( !firstDone || !secondDone ) {
            synchronized( lock ) {
                if( firstDone && secondDone ) {
                    break;
                }
                if( !comparer.hasPendingPages() && !firstDone && !secondDone ) {
                    try {
                        lock.wait();
                    } catch( InterruptedException e ) {
                        return;
                    }
                }
                if( !comparer.hasPendingPages() ) {
                    continue;
                }
                // Pages are pending, so readers blocked in awaitReader are woken to check again.
                synchronized( readLock ) {
                    readLock.notifyAll();
                }
            }
            // Partial flushes run outside lock, so addPage and finish are not held up while
            // results are collected.
            if( !firstDone || !secondDone ) {
                flush( false ); // flush all pages that have been processed completely
            }
        }
        flush( true ); // flush the remaining pages
    }

    private void flush( boolean lastFlush ) {
        List<DiffGroupImpl> diffGroups = comparer.collectResults( lastFlush );
        if( diffGroups != null ) {
            for( DiffGroupImpl dg : diffGroups ) {
                dg.minifyElements();
            }
            listener.addData( new ModelListData( diffGroups, lastFlush ) );
        } else if( lastFlush ) {
            listener.addData( new ModelListData( new ArrayList<DiffGroupImpl>( 1 ), lastFlush ) );
        }
    }

    @Override
    public Void call() throws Exception {
        Thread.currentThread().setName( "Compare Thread" );
        try {
            runLoop();
        } catch( Exception e ) {
            // Marking the error releases readers waiting in awaitReader, which then throw instead
            // of reading more pages.
            setError( true );
            throw e;
        }
        return null;
    }

    public void setPageCounts( int pageCount1, int pageCount2 ) {
        comparer.setPageCounts( pageCount1, pageCount2 );
    }

    public void addPage( PDFPage pdfPage, boolean firstFile ) {
        comparer.addPage( pdfPage, firstFile );
        synchronized( lock ) {
            lock.notify();
        }
    }

    public void finish( boolean firstFile ) {
        synchronized( lock ) {
            if( firstFile ) {
                firstDone = true;
            } else {
                secondDone = true;
            }
            comparer.markFinished( firstFile );
            lock.notify();
        }
    }

    /**
     * Holds a reader while the comparer has pending pages and the two files are not both done. It
     * checks again every 80 ms, or sooner when runLoop or setError notifies readLock. It throws
     * InterruptedException when an error is set, either before or after waiting.
     */
    public void awaitReader( int i ) throws InterruptedException {
        if( error ) {
            throw new InterruptedException( "Stopped due to an error in the comparison" );
        }
        synchronized( readLock ) {
            while( !error && ( !firstDone || !secondDone ) && comparer.hasPendingPages() ) { // have some pages to go
                try {
                    readLock.wait( 80 ); // check again after at most 80ms
                } catch( InterruptedException e ) {
                    // ignore interruption
                }
            }
        }
        if( error ) {
            throw new InterruptedException( "Stopped due to an error in the comparison" );
        }
    }

    public void setError( boolean error ) {
        this.error = error;
        synchronized( readLock ) {
            readLock.notifyAll();
        }
    }
}
